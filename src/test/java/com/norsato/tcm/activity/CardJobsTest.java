package com.norsato.tcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.Ui;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.service.impl.BindServiceImpl;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.util.MD5Utils;

/** My-cards jobs J16-J20, as seed user 13800000001 (cards ...0001 咖啡小馆 active, ...0002 悦读书店 not active). */
@RunWith(TcmTestRunner.class)
public class CardJobsTest {
	private static final String FREE_CARD = "6225000000000003"; // 悦读书店, code 888888, bound to nobody in the seed

	private MyApplication app;

	@Before
	public void setUp() throws Throwable {
		Ui.backend();
		MyApplication.user = new User();
		app = (MyApplication) RuntimeEnvironment.getApplication();
		User u = new User();
		u.setTel("13800000001");
		u.setPsw(MD5Utils.getMD5("123456"));
		new UserServiceImpl(app).login(u);
	}

	/** J16: my cards list the bound cards; a search keeps the matching ones, and a search without a match says so. */
	@Test
	public void listsMyCardsAndSearchesThem() {
		Activity cards = myCards();
		assertTrue(cards instanceof MyCardsActivity);
		assertTrue(Ui.waitFor(() -> shown(cards, "咖啡小馆") && shown(cards, "悦读书店")));

		search(cards, "咖啡");
		assertTrue(Ui.waitFor(() -> !shown(cards, "悦读书店")));
		assertTrue(shown(cards, "咖啡小馆"));

		search(cards, "没有这张卡");
		assertTrue(Ui.waitFor(() -> shown(cards, app.getString(R.string.no_data_search))));
		assertFalse(shown(cards, "咖啡小馆"));
	}

	/** J17: a wrong card number is refused on the spot and a wrong code by the server; number + code bind the card, which then shows in my cards. */
	@Test
	public void bindsACardByNumberAndCode() throws Throwable {
		try {
			Activity cards = myCards();
			Ui.waitFor(() -> shown(cards, "咖啡小馆"));
			Ui.tap(Ui.find(cards, R.top.btn2));
			Activity bind = Ui.page(Ui.group(app.getActivity(), 2));
			assertTrue(bind instanceof BindActivity);

			type(bind, R.bind.card, "62250000");
			type(bind, R.bind.code, "888888");
			Ui.tap(Ui.find(bind, R.bind.bind));
			assertEquals(app.getString(R.string.validate_notcard), ShadowToast.getTextOfLatestToast());

			type(bind, R.bind.card, FREE_CARD);
			type(bind, R.bind.code, "000000");
			Ui.tap(Ui.find(bind, R.bind.bind));
			assertTrue(Ui.waitFor(() -> "卡号或验证码错误".equals(ShadowToast.getTextOfLatestToast())));

			type(bind, R.bind.code, "888888");
			Ui.tap(Ui.find(bind, R.bind.bind));
			assertTrue(Ui.waitFor(() -> dialogSays(app.getString(R.string.bind_success))));
			Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.pos));

			Activity back = Ui.page(Ui.group(app.getActivity(), 2));
			assertTrue(back instanceof MyCardsActivity);
			assertTrue(Ui.waitFor(() -> rowOf(back, FREE_CARD) >= 0 && count(back, "悦读书店") == 2));
		} finally {
			new BindServiceImpl(app).unbind(new Card(FREE_CARD));
		}
	}

	/** J18: the detail shows the card's random part followed by the user's current code (not the "00" placeholder), the merchant and the hotline tips. */
	@Test
	public void cardDetailShowsTheDynamicNumber() {
		Activity cards = myCards();
		Activity detail = openCard(cards, "6225000000000001");
		assertTrue(detail instanceof CardDetailActivity);
		TextView number = Ui.find(detail, R.mycard.card_number);
		assertTrue(Ui.waitFor(() -> shown(detail, "400-000-0000") && number.getText().toString().startsWith("A7 ")));
		assertEquals("A7 " + MyApplication.user.getCipher(), number.getText().toString());
		assertFalse(number.getText().toString().endsWith(" 00"));
		assertTrue(shown(detail, "咖啡小馆"));
	}

	/** J18: a card not yet activated shows that instead of a number. */
	@Test
	public void inactiveCardShowsNotActivatedInsteadOfANumber() {
		Activity detail = openCard(myCards(), "6225000000000002");
		TextView number = Ui.find(detail, R.mycard.card_number);
		assertEquals(app.getString(R.string.card_status_nonactivate), number.getText().toString());
	}

	/** J19: delete on the detail, continue, confirm: the card is unbound and gone from my cards. */
	@Test
	public void unbindsACardFromItsDetail() throws Throwable {
		Card free = new Card(FREE_CARD);
		free.setValidCode("888888");
		new BindServiceImpl(app).bind(free);
		Activity cards = myCards();
		Activity detail = openCard(cards, FREE_CARD);

		Ui.tap(Ui.find(detail, R.top.btn2));
		assertTrue(dialogSays(app.getString(R.string.dialog_msg_unbind)));
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.pos));
		assertTrue(dialogSays(app.getString(R.string.mycard_unbind_prompt)));
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.unbind_pos));

		assertTrue(Ui.waitFor(() -> Ui.page(Ui.group(app.getActivity(), 2)) instanceof MyCardsActivity));
		Activity back = Ui.page(Ui.group(app.getActivity(), 2));
		assertTrue(Ui.waitFor(() -> rowOf(back, FREE_CARD) < 0 && shown(back, "咖啡小馆")));
	}

	/** J20: balance, validity, points and the coupon, gift and discount sections; a tapped coupon shows its details. */
	@Test
	public void showsBalancePointsAndCouponsAndACouponsDetail() {
		Activity detail = openCard(myCards(), "6225000000000001");
		Ui.tap(Ui.find(detail, R.mycard.card_balance));
		Activity balance = Ui.page(Ui.group(app.getActivity(), 2));
		assertTrue(balance instanceof CardBalanceActivity);
		assertTrue(Ui.waitFor(() -> shown(balance, "10元代金券")));
		assertEquals("123.45", text(balance, R.account.item_balance));
		assertEquals("2013-05-01", text(balance, R.account.item_balance_validity));
		assertEquals("150\n200", text(balance, R.account.item_points)); // last year's, then this year's
		assertTrue(Ui.texts(Ui.find(balance, R.account.item_card_coupon)).startsWith("10元代金券 2 "));
		assertTrue(Ui.texts(Ui.find(balance, R.account.item_card_gift)).startsWith("赠饮券 1 "));
		assertTrue(Ui.texts(Ui.find(balance, R.account.item_card_discount)).startsWith("8折券 1 "));

		Ui.tap(textView(balance, "10元代金券"));
		Activity coupon = Ui.page(Ui.group(app.getActivity(), 2));
		assertTrue(coupon instanceof CouponActivity);
		assertTrue(Ui.waitFor(() -> shown(coupon, "满50元可用")));
		assertEquals("10元代金券", text(coupon, R.account.coupon_name));
		assertEquals("10.0", text(coupon, R.account.coupon_cost));
		assertEquals("50.0", text(coupon, R.account.coupon_limit_money));
		assertEquals("领取后30天内有效", text(coupon, R.account.coupon_time));
		assertEquals("2012-05-01至2013-05-01", text(coupon, R.account.coupon_validity));
		assertEquals("每次限用一张", text(coupon, R.account.coupon_instruction));
		assertEquals(app.getString(R.string.label_show_stores), text(coupon, R.account.coupon_store));
	}

	// ---------------------------------------------------------------- helpers

	/** The tab screen with the my-cards tab tapped; returns its top page. */
	private Activity myCards() {
		TabActivity tab = Ui.tabs();
		GridView bar = Ui.find(tab, R.tab.gridview);
		bar.performItemClick(null, 2, 2);
		Ui.settle();
		return Ui.page(Ui.group(tab, 2));
	}

	private Activity openCard(Activity cards, String cardId) {
		assertTrue(Ui.waitFor(() -> rowOf(cards, cardId) >= 0));
		GridView grid = Ui.find(cards, R.account.gridview);
		grid.performItemClick(null, rowOf(cards, cardId), 0);
		Ui.settle();
		return Ui.page(Ui.group(app.getActivity(), 2));
	}

	private static int rowOf(Activity cards, String cardId) {
		GridView grid = Ui.find(cards, R.account.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (cardId.equals(((Card) grid.getAdapter().getItem(i)).getCardId())) {
				return i;
			}
		}
		return -1;
	}

	private static void search(Activity cards, String text) {
		type(cards, R.search.content, text);
		Ui.tap(Ui.find(cards, R.search.btn));
	}

	private static void type(Activity a, int id, String text) {
		((EditText) Ui.find(a, id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) Ui.find(a, id)).getText().toString();
	}

	private static boolean shown(Activity a, String text) {
		return Ui.texts(a.getWindow().getDecorView()).contains(text);
	}

	private static int count(Activity a, String text) {
		return Ui.texts(a.getWindow().getDecorView()).split(text, -1).length - 1;
	}

	private static boolean dialogSays(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && Ui.texts(d.getWindow().getDecorView()).contains(text);
	}

	private static View textView(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text);
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
