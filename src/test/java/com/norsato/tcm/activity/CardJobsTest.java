/*
 * Runs the my-cards jobs against the seeded backend, with every test logged in as the seed user
 * before the tab screen is built. Tests reach pages through Ui: tapTab on group 2, openCard for a
 * card's detail, and the group's top page after each tap. Server results arrive asynchronously and
 * are awaited with Ui.waitFor. Tests that bind FREE_CARD through the app unbind it through
 * BindServiceImpl afterwards, so the seed stays as the other tests expect. The helpers at the end
 * search inputs, count occurrences of a text, and find a TextView by its text.
 */
package com.norsato.tcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.Ui;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.service.impl.BindServiceImpl;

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
		// The login goes through the service before any screen exists, so the tab screen built in
		// each test starts logged in.
		Ui.login("13800000001", "123456");
	}

	/** J16: my cards list the bound cards; a search keeps the matching ones, and a search without a match says so. */
	@Test
	public void listsMyCardsAndSearchesThem() {
		Activity cards = Ui.tapTab(Ui.tabs(), 2);
		assertTrue(cards instanceof MyCardsActivity);
		assertTrue(Ui.waitFor(() -> Ui.shown(cards, "咖啡小馆") && Ui.shown(cards, "悦读书店")));

		search(cards, "咖啡");
		assertTrue(Ui.waitFor(() -> !Ui.shown(cards, "悦读书店")));
		assertTrue(Ui.shown(cards, "咖啡小馆"));

		search(cards, "没有这张卡");
		assertTrue(Ui.waitFor(() -> Ui.shown(cards, app.getString(R.string.no_data_search))));
		assertFalse(Ui.shown(cards, "咖啡小馆"));
	}

	/** J17: a wrong card number is refused on the spot and a wrong code by the server; number + code bind the card, which then shows in my cards. */
	@Test
	public void bindsACardByNumberAndCode() throws Throwable {
		// The finally block unbinds the card even when an assertion fails, so FREE_CARD stays free
		// for later tests.
		try {
			Activity cards = Ui.tapTab(Ui.tabs(), 2);
			Ui.waitFor(() -> Ui.shown(cards, "咖啡小馆"));
			Ui.tap(Ui.find(cards, R.top.btn2));
			// app.getActivity() is the tab screen the application holds; the test keeps no
			// reference to it.
			Activity bind = Ui.page(Ui.group(app.getActivity(), 2));
			assertTrue(bind instanceof BindActivity);

			// Eight digits fail the card-number check on the page; the toast is asserted without a
			// server wait.
			Ui.type(bind, R.bind.card, "62250000");
			Ui.type(bind, R.bind.code, "888888");
			Ui.tap(Ui.find(bind, R.bind.bind));
			assertEquals(app.getString(R.string.validate_notcard), ShadowToast.getTextOfLatestToast());

			Ui.type(bind, R.bind.card, FREE_CARD);
			Ui.type(bind, R.bind.code, "000000");
			Ui.tap(Ui.find(bind, R.bind.bind));
			assertTrue(Ui.waitFor(() -> "卡号或验证码错误".equals(ShadowToast.getTextOfLatestToast())));

			Ui.type(bind, R.bind.code, "888888");
			Ui.tap(Ui.find(bind, R.bind.bind));
			assertTrue(Ui.waitFor(() -> Ui.dialogSays(app.getString(R.string.bind_success))));
			Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.pos));

			Activity back = Ui.page(Ui.group(app.getActivity(), 2));
			assertTrue(back instanceof MyCardsActivity);
			// The count is 2 because seed card 0002 also belongs to 悦读书店 and stays listed.
			assertTrue(Ui.waitFor(() -> Ui.cardRow(back, FREE_CARD) >= 0 && count(back, "悦读书店") == 2));
		} finally {
			new BindServiceImpl(app).unbind(new Card(FREE_CARD));
		}
	}

	/**
	 * J18: the detail shows the card's random part followed by the user's current code (not the "00" placeholder), the
	 * merchant and the hotline tips; each time the tab screen comes back to the front it fetches a new code.
	 */
	@Test
	public void cardDetailShowsTheDynamicNumber() {
		// The controller is kept so the tab screen can be paused and resumed later.
		ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class).setup();
		Activity cards = Ui.tapTab(tabs.get(), 2);
		Activity detail = Ui.openCard(cards, "6225000000000001");
		assertTrue(detail instanceof CardDetailActivity);
		TextView number = Ui.find(detail, R.mycard.card_number);
		// Waits for both the hotline tip and the number's random prefix, since detail and number
		// load separately.
		assertTrue(Ui.waitFor(() -> Ui.shown(detail, "400-000-0000") && number.getText().toString().startsWith("A7 ")));
		assertEquals("A7 " + MyApplication.user.getCipher(), number.getText().toString());
		assertFalse(number.getText().toString().endsWith(" 00"));
		assertTrue(Ui.shown(detail, "咖啡小馆"));

		// A four-character cipher marks the key fetched on resume rather than the code from login.
		assertTrue(Ui.waitFor(() -> MyApplication.user.getCipher().length() == 4)); // the key fetched on resume, not the login's code
		String first = MyApplication.user.getCipher();
		// Pausing and resuming the tab screen must trigger a new key fetch; the wait fails if the
		// cipher stays the same.
		tabs.pause().resume();
		assertTrue(Ui.waitFor(() -> !first.equals(MyApplication.user.getCipher())));
	}

	/** J18: a card not yet activated shows that instead of a number. */
	@Test
	public void inactiveCardShowsNotActivatedInsteadOfANumber() {
		Activity detail = Ui.openCard(Ui.tapTab(Ui.tabs(), 2), "6225000000000002");
		TextView number = Ui.find(detail, R.mycard.card_number);
		assertEquals(app.getString(R.string.card_status_nonactivate), number.getText().toString());
	}

	/** J19: delete on the detail, continue, confirm: the card is unbound and gone from my cards. */
	@Test
	public void unbindsACardFromItsDetail() throws Throwable {
		Card free = new Card(FREE_CARD);
		free.setValidCode("888888");
		// The card is bound through the service first, so the test starts from a bound FREE_CARD
		// without the bind screen.
		new BindServiceImpl(app).bind(free);
		Activity cards = Ui.tapTab(Ui.tabs(), 2);
		Activity detail = Ui.openCard(cards, FREE_CARD);

		Ui.tap(Ui.find(detail, R.top.btn2));
		// The first dialog confirms the delete; its positive button opens the prompt whose
		// unbind_pos button does the unbinding.
		assertTrue(Ui.dialogSays(app.getString(R.string.dialog_msg_unbind)));
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.pos));
		assertTrue(Ui.dialogSays(app.getString(R.string.mycard_unbind_prompt)));
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.unbind_pos));

		assertTrue(Ui.waitFor(() -> Ui.page(Ui.group(app.getActivity(), 2)) instanceof MyCardsActivity));
		Activity back = Ui.page(Ui.group(app.getActivity(), 2));
		// The card list reloads after the unbind, so the wait covers both the card's absence and
		// the list being populated again.
		assertTrue(Ui.waitFor(() -> Ui.cardRow(back, FREE_CARD) < 0 && Ui.shown(back, "咖啡小馆")));
	}

	/** J20: balance, validity, points and the coupon, gift and discount sections; a tapped coupon shows its details. */
	@Test
	public void showsBalancePointsAndCouponsAndACouponsDetail() {
		Activity detail = Ui.openCard(Ui.tapTab(Ui.tabs(), 2), "6225000000000001");
		Ui.tap(Ui.find(detail, R.mycard.card_balance));
		Activity balance = Ui.page(Ui.group(app.getActivity(), 2));
		assertTrue(balance instanceof CardBalanceActivity);
		assertTrue(Ui.waitFor(() -> Ui.shown(balance, "10元代金券")));
		assertEquals("123.45", Ui.text(balance, R.account.item_balance));
		assertEquals("2013-05-01", Ui.text(balance, R.account.item_balance_validity));
		assertEquals("150\n200", Ui.text(balance, R.account.item_points)); // last year's, then this year's
		// Each section lists the name, then the count, and then more text, one per line, so only
		// the start is compared.
		assertTrue(Ui.texts(Ui.find(balance, R.account.item_card_coupon)).startsWith("10元代金券 2 "));
		assertTrue(Ui.texts(Ui.find(balance, R.account.item_card_gift)).startsWith("赠饮券 1 "));
		assertTrue(Ui.texts(Ui.find(balance, R.account.item_card_discount)).startsWith("8折券 1 "));

		// Taps the first TextView whose text contains the coupon name, searched in layout order.
		Ui.tap(textView(balance, "10元代金券"));
		Activity coupon = Ui.page(Ui.group(app.getActivity(), 2));
		assertTrue(coupon instanceof CouponActivity);
		assertTrue(Ui.waitFor(() -> Ui.shown(coupon, "满50元可用")));
		assertEquals("10元代金券", Ui.text(coupon, R.account.coupon_name));
		// Amounts show as doubles, so 10 appears as "10.0".
		assertEquals("10.0", Ui.text(coupon, R.account.coupon_cost));
		assertEquals("50.0", Ui.text(coupon, R.account.coupon_limit_money));
		assertEquals("领取后30天内有效", Ui.text(coupon, R.account.coupon_time));
		assertEquals("2012-05-01至2013-05-01", Ui.text(coupon, R.account.coupon_validity));
		assertEquals("每次限用一张", Ui.text(coupon, R.account.coupon_instruction));
		assertEquals(app.getString(R.string.all_stores), Ui.text(coupon, R.account.coupon_store)); // no link to a store list
	}

	// ---------------------------------------------------------------- helpers

	private static void search(Activity cards, String text) {
		Ui.type(cards, R.search.content, text);
		// The search only runs on the button tap, not while typing.
		Ui.tap(Ui.find(cards, R.search.btn));
	}

	private static int count(Activity a, String text) {
		// The -1 limit keeps trailing empty parts, so a match at the very end still counts. For
		// example "A\nX\nX\n" split on "X" gives ["A\n", "\n", "\n"], which is 3 parts and so 2
		// matches.
		return Ui.texts(a).split(text, -1).length - 1;
	}

	private static View textView(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text);
	}

	private static View find(View v, String text) {
		// Unlike Ui.texts this does not skip hidden views, and it matches on a part of the text.
		// The first match in depth-first order wins.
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
