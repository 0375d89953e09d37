/*
 * Exercises a card's transactions: listing, detail, grading, the raffle that grading can open, and
 * the polling services that report new purchases. member() opens a fresh account holding one free
 * card and stores its id in cardId; till() then records purchases, top-ups or messages for that
 * card through the backend's admin call and returns the new id. Navigation always goes through tab
 * 2: card() opens the card, transList() opens its records, openRow() opens a row, and top() reads
 * whatever page tab 2 shows now. member() has to run before till(), because till() puts cardId
 * into its request.
 */
package com.norsato.tcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.Ui;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.service.PollingBillService;
import com.norsato.tcm.service.PollingService;
import com.norsato.tcm.service.impl.MyCardServiceImplOnline;
import com.norsato.tcm.service.impl.UserServiceImpl;

/**
 * Transaction jobs J21-J24 and push polling J39. Each test registers its own account with a free
 * 咖啡小馆 card (merchant m1, whose graded purchases draw prize 2) and records purchases on it through
 * the backend's admin call, as the shop's till would.
 */
@RunWith(TcmTestRunner.class)
public class TransJobsTest {
	/**
	 * The store name that purchases on the m1 card show in the list and in the detail.
	 */
	private static final String STORE = "咖啡小馆(淮海店)";

	private MyApplication app;
	/**
	 * Set by member() or assigned directly; till() reads it, so a test that never sets it sends
	 * "card_id=null".
	 */
	private String cardId;

	@Before
	public void setUp() {
		Ui.backend();
		MyApplication.user = new User();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** A new account holding one free 咖啡小馆 card. */
	private void member() throws Throwable {
		member("m1");
	}

	/** A new account holding one free card of the merchant. */
	private void member(String merchantId) throws Throwable {
		Ui.newUser("137", false);
		// The profile is filled in before toBeMember and saveUserInfo, so the saved user carries
		// it.
		MyApplication.user.setName("李四");
		MyApplication.user.setSex("male");
		MyApplication.user.setBirthday("1990-01-01");
		TmpMerchant m = new TmpMerchant();
		m.setId(merchantId);
		UserServiceImpl users = new UserServiceImpl(app);
		// The merchant object carries only its id, which is all this call is given.
		users.toBeMember(m);
		users.saveUserInfo();
		// The new account holds just this one card, so index 0 is its id.
		cardId = new MyCardServiceImplOnline(app).getMyCards().get(0).getCardId();
	}

	/** J21: a purchase from the till shows as a row with its store, amount and the "rate" label; a top-up shows with its own amount label. */
	@Test
	public void listsTransactionsWithTheirOperation() throws Throwable {
		member();
		// Amounts are in hundredths: 5000 shows as 50.0.
		String trans = till("purchase", "amount=5000");
		till("deposit", "amount=2000");
		Activity list = transList();
		assertTrue(list instanceof TransListActivity);
		assertTrue(Ui.waitFor(() -> rows(list) == 2));
		String shown = Ui.texts(list.getWindow().getDecorView());
		assertTrue(shown, shown.contains(STORE + "\n"));
		assertTrue(shown, shown.contains(Ui.str(R.string.label_amount)));
		assertTrue(shown, shown.contains(Ui.str(R.string.deposit_amount)));
		assertTrue(shown, shown.contains("50.0\n" + Ui.str(R.string.trans_grade)));
		// The deposit, recorded second, is row 0, and the purchase is row 1; the row's id must
		// equal the one till returned.
		assertEquals(trans, ((TransFeature) ((ListView) Ui.find(list, R.trans.listview)).getAdapter().getItem(1)).getId());
	}

	/** J21: a card without transactions says so. */
	@Test
	public void emptyTransactionListSaysSo() throws Throwable {
		member();
		Activity list = transList();
		assertTrue(Ui.waitFor(() -> Ui.shown(list, Ui.str(R.string.trans_empty))));
		// An empty list shows the empty text and also toasts that there is no data.
		assertEquals(Ui.str(R.string.prompt_no_data), ShadowToast.getTextOfLatestToast());
	}

	/** J22: the detail shows store, number, amount, paid amount and points, and offers grading for an ungraded purchase. */
	@Test
	public void transactionDetailShowsItsAmountsAndOffersGrading() throws Throwable {
		member();
		// 4000 shows as 40.0 and point=40 shows as "40分"; prepay=0 with cash=4000 means the whole
		// amount is paid in cash.
		String trans = till("purchase", "amount=4000&prepay=0&cash=4000&point=40");
		Activity detail = openRow(transList(), 0);
		assertTrue(detail instanceof TransDetailActivity);
		// The transaction id appears only once the detail has loaded, so waiting for it also waits
		// for the other fields.
		assertTrue(Ui.waitFor(() -> Ui.shown(detail, trans)));
		String shown = Ui.texts(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains(STORE + "\n"));
		assertTrue(shown, shown.contains("\n40.0\n"));
		assertTrue(shown, shown.contains("\n40分\n"));
		assertEquals(View.VISIBLE, Ui.find(detail, R.trans.detail_grade).getVisibility());
		// Before grading, the purchase offers grading but no raffle.
		assertEquals(View.GONE, Ui.find(detail, R.trans.detail_raffle).getVisibility());
	}

	/** J22: a backed-out purchase (seed x3) is labelled so in the list; its detail says when and offers neither grading nor raffle. */
	@Test
	public void backedOutTransactionShowsWhenAndOffersNoGrading() throws Throwable {
		Ui.login("13800000001", "123456");
		// This is the seeded account's card, which already holds the backed-out transaction x3.
		cardId = "6225000000000001";
		Activity list = transList();
		ListView rows = Ui.find(list, R.trans.listview);
		assertTrue(Ui.waitFor(() -> rowOf(rows, "x3") >= 0));
		assertTrue(Ui.shown(list, Ui.str(R.string.trans_already_backout)));
		Activity detail = openRow(list, rowOf(rows, "x3"));
		// The expected line is the backout message filled with the "consume" label and the backout
		// time.
		String line = app.getString(R.string.trans_detail_backout, Ui.str(R.string.consume), "2012-05-05 19:00:00");
		assertTrue(Ui.waitFor(() -> Ui.shown(detail, line)));
		assertEquals(View.GONE, Ui.find(detail, R.trans.detail_grade).getVisibility());
		assertEquals(View.GONE, Ui.find(detail, R.trans.detail_raffle).getVisibility());
	}

	/** J23: a missing rating is refused; a full rating without raffle thanks the user, returns to the card, and the list then shows "rated". */
	@Test
	public void gradesATransactionAndRejectsAZeroRating() throws Throwable {
		member();
		// to_prize=no leaves this purchase without a raffle, so grading ends with the thank-you
		// dialog instead.
		till("purchase", "amount=3000&to_prize=no");
		Activity detail = openRow(transList(), 0);
		assertTrue(Ui.waitFor(() -> Ui.find(detail, R.trans.detail_grade).getVisibility() == View.VISIBLE));
		Ui.tap(Ui.find(detail, R.trans.detail_grade));
		Activity grade = top();
		assertTrue(grade instanceof GradeActivity);

		// OK with no stars set is refused, and the toast names the taste rating, the first one
		// checked.
		Ui.tap(Ui.find(grade, R.trans.grade_ok));
		assertEquals(app.getString(R.string.validate_grade_rate, Ui.str(R.string.trans_grade_taste)),
				ShadowToast.getTextOfLatestToast());

		rate(grade);
		Ui.tap(Ui.find(grade, R.trans.grade_ok));
		assertTrue(Ui.waitFor(() -> Ui.dialogSays(Ui.str(R.string.dialog_title_grade))));
		// The dialog's confirm_no_nav button closes it and leads back to the card detail.
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.confirm_no_nav));
		assertTrue(Ui.waitFor(() -> top() instanceof CardDetailActivity));

		Ui.tap(Ui.find(top(), R.mycard.card_trans_record));
		Activity list = top();
		assertTrue(Ui.waitFor(() -> Ui.shown(list, Ui.str(R.string.trans_already_grade))));
	}

	/**
	 * J24: grading a purchase with a raffle opens the 24 cells; the third flipped cell reveals the award, and OK returns
	 * to the card. The purchase's detail still shows the coupons it earned.
	 */
	@Test
	public void raffleAfterGradingRevealsTheAwardOnTheThirdCell() throws Throwable {
		gradeIntoRaffle();
		Activity raffle = top();
		GridView cells = Ui.find(raffle, R.trans.raffle_gv);
		assertTrue(Ui.waitFor(() -> cells.getAdapter() != null));
		assertEquals(24, cells.getAdapter().getCount());

		// The first two flips, cells 3 and 7, reveal nothing, and no dialog may be showing after
		// them.
		cells.performItemClick(null, 3, 3);
		cells.performItemClick(null, 7, 7);
		Ui.settle();
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		cells.performItemClick(null, 11, 11);
		// The expected award text is the award prefix, prize 2 and ":赠饮券".
		String award = Ui.str(R.string.trans_grade_raffle_award_pre) + app.getString(R.string.prize, 2) + ":赠饮券";
		assertTrue(Ui.waitFor(() -> Ui.dialogSays(award)));
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.pos));
		assertTrue(Ui.waitFor(() -> top() instanceof CardDetailActivity));

		Activity detail = openRow(transList(), 0); // the purchase keeps the coupons it earned
		// award_coupon=t1:2 gave two coupons, which the detail shows as "10元代金券2".
		assertTrue(Ui.waitFor(() -> Ui.text(detail, R.trans.detail_award_coupon).startsWith("10元代金券2")));
	}

	/** J24: a raffle left with back is offered again by the list's "raffle" label, which draws it. */
	@Test
	public void raffleLeftOpenIsTakenUpFromTheList() throws Throwable {
		gradeIntoRaffle();
		// Back on the raffle page returns to the card detail without drawing.
		top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Ui.settle();
		assertTrue(top() instanceof CardDetailActivity);

		Ui.tap(Ui.find(top(), R.mycard.card_trans_record));
		Activity list = top();
		assertTrue(Ui.waitFor(() -> Ui.shown(list, Ui.str(R.string.raffle))));
		// Taps the visible "raffle" label in the list row, which has to reopen the pending raffle.
		Ui.tap(textView(list, Ui.str(R.string.raffle)));
		assertTrue(Ui.waitFor(() -> top() instanceof RaffleActivity));
		GridView cells = Ui.find(top(), R.trans.raffle_gv);
		assertTrue(Ui.waitFor(() -> cells.getAdapter() != null));
		// Flipping cells 0, 1 and 2 reaches the third flip, which reveals the award.
		for (int i = 0; i < 3; i++) {
			cells.performItemClick(null, i, i);
		}
		assertTrue(Ui.waitFor(() -> Ui.dialogSays(app.getString(R.string.prize, 2) + ":赠饮券")));
	}

	/** J24: a merchant without grading prizes: the raffle says there is nothing and shows no cells. */
	@Test
	public void raffleWithoutAPrizeSaysNoData() throws Throwable {
		member("m4"); // 面包工房 offers graders nothing
		till("purchase", "amount=1000");
		Activity detail = openRow(transList(), 0);
		assertTrue(Ui.waitFor(() -> Ui.find(detail, R.trans.detail_grade).getVisibility() == View.VISIBLE));
		Ui.tap(Ui.find(detail, R.trans.detail_grade));
		rate(top());
		Ui.tap(Ui.find(top(), R.trans.grade_ok));
		assertTrue(Ui.waitFor(() -> top() instanceof RaffleActivity));
		assertTrue(Ui.waitFor(() -> Ui.str(R.string.prompt_no_data).equals(ShadowToast.getTextOfLatestToast())));
		// The raffle page hides its whole cell area when there is no prize.
		assertEquals(View.GONE, Ui.find(top(), R.raffle.root).getVisibility());
	}

	/** J39: the card detail starts the bill poller; with the app in front a new purchase pops the dialog, whose "view" opens its detail. */
	@Test
	public void billPollingFromCardDetailShowsTheNewPurchaseInTheApp() throws Throwable {
		member();
		String trans = till("purchase", "amount=2500");
		Activity detail = card();
		Intent started = null;
		// Drains every queued service start and keeps the last one aimed at PollingBillService.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (PollingBillService.class.getName().equals(i.getComponent().getClassName())) {
				started = i;
			}
		}
		assertNotNull("card detail starts the bill poller", started);
		// The poller is built from the intent the card detail queued, so it receives the same
		// extras.
		ServiceController<PollingBillService> poller = Robolectric.buildService(PollingBillService.class, started);
		try {
			poller.create().startCommand(0, 1);
			// The expected message is the new-purchase text filled with the "can raffle" variant.
			assertTrue(Ui.waitFor(() -> Ui.dialogSays(Ui.str(R.string.dialog_msg_trans, Ui.str(R.string.dialog_msg_trans_can_raffle)))));
			Dialog d = ShadowDialog.getLatestDialog();
			assertEquals(Ui.str(R.string.dialog_title_trans), shadowOf(d).getTitle().toString());
			Ui.tap(d.findViewById(R.dialog.pos));
			assertTrue(Ui.waitFor(() -> top() instanceof TransDetailActivity && Ui.shown(top(), trans)));
			// "view" opens a new transaction detail, so the page on top is no longer the card
			// detail.
			assertTrue(detail != top());
		} finally {
			// destroy runs in finally, so the poller's lifecycle is ended even when an assertion
			// fails.
			poller.destroy();
		}
	}

	/** J39: with no screen up, the poller notifies of a new purchase and sets the new-transaction mark; logging out ends it until the next login. */
	@Test
	public void pollingInTheBackgroundNotifiesOfTheNewPurchase() throws Throwable {
		member();
		till("purchase", "amount=1500");
		ServiceController<PollingService> poller = Robolectric.buildService(PollingService.class);
		try {
			poller.create().startCommand(0, 1);
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			assertTrue(Ui.waitFor(() -> {
				// The notification is looked up by the id R.notification.checkout and must carry
				// the new-bill text.
				Notification n = shadowOf(nm).getNotification(R.notification.checkout);
				return n != null && Ui.str(R.string.notification_msg_content_bill)
						.equals(String.valueOf(shadowOf(n).getContentText()));
			}));
			assertTrue(app.isNewTrans());
			// Logging out and then draining the queue leaves it empty before the poller is
			// destroyed.
			app.loginOut();
			Ui.settle();
			while (shadowOf(app).getNextStartedService() != null);
		} finally {
			poller.destroy();
		}
		// After destroy, any service start the poller queued would show up here and fail the test.
		assertNull("the poller starts itself again", shadowOf(app).getNextStartedService());
		Ui.login("13800000001", "123456"); // until the next login
		Ui.settle();
		// The next login has to start the polling service again.
		assertEquals(PollingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** J39: with the app in front, new messages are toasted and marked new. */
	@Test
	public void pollingInTheFrontToastsNewMessages() throws Throwable {
		member();
		// The message is addressed to the new account's id.
		till("message", "content=hello&account_id=" + MyApplication.user.getId());
		Ui.tabs();
		ServiceController<PollingService> poller = Robolectric.buildService(PollingService.class);
		try {
			poller.create().startCommand(0, 1);
			assertTrue(Ui.waitFor(() -> app.isNewMsg()));
			// The toast must match "您有N条新消息" for any number N.
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("您有\\d+条新消息"));
		} finally {
			poller.destroy();
		}
	}

	// ---------------------------------------------------------------- helpers

	/** The shop's till: records a purchase or top-up on this test's card; returns the transaction id. */
	private String till(String ac, String params) throws Exception {
		// params is appended as given, so callers must pass an already valid query fragment.
		URL url = new URL("http://mapi.service.example/tcm.php?mod=admin&ac=" + ac + "&card_id=" + cardId + "&" + params);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try (InputStream in = c.getInputStream()) {
			String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// Takes the first string value of a "trans_id" or "_id" key; when neither is present,
			// the assertion fails and shows the whole JSON response.
			Matcher m = Pattern.compile("\"(?:trans_id|_id)\":\"([^\"]+)\"").matcher(json);
			assertTrue(json, m.find());
			return m.group(1);
		}
	}

	/** A new member's purchase of 60, earning two 10元代金券, graded in full, which opens its raffle. */
	private void gradeIntoRaffle() throws Throwable {
		member();
		// 6000 is a purchase of 60, and award_coupon=t1:2 grants the two coupons.
		till("purchase", "amount=6000&award_coupon=t1:2");
		Activity detail = openRow(transList(), 0);
		assertTrue(Ui.waitFor(() -> Ui.find(detail, R.trans.detail_grade).getVisibility() == View.VISIBLE));
		Ui.tap(Ui.find(detail, R.trans.detail_grade));
		rate(top());
		Ui.tap(Ui.find(top(), R.trans.grade_ok));
		assertTrue(Ui.waitFor(() -> top() instanceof RaffleActivity));
	}

	private Activity card() {
		// Always builds a new tab screen and opens the card from tab 2.
		return Ui.openCard(Ui.tapTab(Ui.tabs(), 2), cardId);
	}

	/** Card detail → its transaction list. */
	private Activity transList() {
		Activity detail = card();
		Ui.tap(Ui.find(detail, R.mycard.card_trans_record));
		return top();
	}

	private Activity openRow(Activity list, int row) {
		ListView rows = Ui.find(list, R.trans.listview);
		// Waits until the row exists, then clicks it with a null view, passing the row as both
		// position and id.
		assertTrue(Ui.waitFor(() -> rows.getAdapter().getCount() > row));
		rows.performItemClick(null, row, row);
		Ui.settle();
		return top();
	}

	private static int rowOf(ListView rows, String transId) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (transId.equals(((TransFeature) rows.getAdapter().getItem(i)).getId())) {
				return i;
			}
		}
		return -1;
	}

	private static int rows(Activity list) {
		return ((ListView) Ui.find(list, R.trans.listview)).getAdapter().getCount();
	}

	/**
	 * All three ratings are non-zero, which grading requires; with no ratings the test sees the
	 * taste-rating toast.
	 */
	private static void rate(Activity grade) {
		((RatingBar) Ui.find(grade, R.trans.grade_taste)).setRating(4);
		((RatingBar) Ui.find(grade, R.trans.grade_service)).setRating(5);
		((RatingBar) Ui.find(grade, R.trans.grade_surrounding)).setRating(3);
	}

	private Activity top() {
		// Reads the page on top of group 2 in the activity that MyApplication.getActivity returns.
		return Ui.page(Ui.group(app.getActivity(), 2));
	}

	private static View textView(Activity a, String text) {
		return textView(a.getWindow().getDecorView(), text);
	}

	private static View textView(View v, String text) {
		// Depth-first search that returns the first shown TextView whose whole text equals the
		// given text, or null when none matches.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = textView(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
