/*
 * Drives the member tab's merchant list, detail and joining flows and the store list against the
 * test backend. start() taps tab 1 and keeps its group; list() waits for the embedded list to hold
 * enough merchant rows, footer() scrolls to the paging row, and detail() pages if needed, opens a
 * merchant and waits for its loaded title. Joining is checked along its three routes, get, bind
 * and buy, and the buy tests switch the payer's canned answer with MobileSecurePayer.setPaidSign,
 * resetting it in a finally block.
 */
package com.norsato.tcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.Ui;
import com.norsato.tcm.domain.Advertisment;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.thirdpart.alipay.MobileSecurePayer;

/** Member tab jobs: J13 merchant list, J14 membership detail and joining, J15 store list. */
@RunWith(TcmTestRunner.class)
public class MemberJobsTest {
	private MyApplication app;
	/**
	 * Set only by start(); every helper reads the current page of this group.
	 */
	private BaseGroup member;

	@Before
	public void setUp() {
		Ui.backend();
		// A bare User gives the logged-out paths unless Ui.newUser replaces it.
		MyApplication.user = new User();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** J13: the list shows the first page by popularity; the footer's "more" adds the next page and then goes. */
	@Test
	public void listShowsFirstPageThenMoreFromFooter() {
		start();
		// The first page holds 3 merchants; the second adds 2, so after "more" there are 3 + 2 = 5
		// and no further page.
		ListView list = list(3);
		assertEquals(Arrays.asList("咖啡小馆", "悦读书店", "面包工房"), names(list));
		String shown = Ui.texts(list);
		assertTrue(shown, shown.contains("新会员送10元券\n积分可抵现\n新会员赠送10元代金券\n老会员每月赠饮一杯\n"));

		TextView more = footer(list);
		assertTrue(more.isShown());
		// Position 3 is the footer right after the three merchant rows; clicking it must leave the
		// list on top.
		list.performItemClick((View) more.getParent(), 3, 3); // the footer row itself opens nothing
		assertTrue(Ui.page(member) instanceof MerchantMemberListActivity);
		Ui.tap(more);
		assertTrue(Ui.waitFor(() -> names(list).size() == 5));
		assertEquals(Arrays.asList("咖啡小馆", "悦读书店", "面包工房", "健身工坊", "花语花店"), names(list));
		// Once the last page has loaded, the footer's "more" text is hidden.
		assertFalse(more.isShown());
	}

	/** J13: choosing "newest" in the sort popup lists the newest merchants first. */
	@Test
	public void sortPopupListsNewestFirst() {
		start();
		list(3);
		Activity page = Ui.page(member);
		Ui.tap(Ui.find(page, R.top.btn1));
		MerchantMemberListActivity merchants = (MerchantMemberListActivity) page;
		// The sort popup is reached through the activity's popWin field, which the tap on the
		// top-left button must have shown.
		assertTrue(merchants.popWin.isShowing());
		Ui.tap(merchants.popWin.getContentView().findViewById(R.discount.sort_lastest));
		assertTrue(Ui.waitFor(() -> names(list(3)).get(0).equals("花语花店")));
		// the list's refresh broadcast and its loader race to fill the page (as on a device), so only the order is checked
		assertEquals(Arrays.asList("花语花店", "面包工房", "健身工坊"), names(list(3)).subList(0, 3));
		// The sort button then carries the newest-first label.
		assertEquals(app.getString(R.string.sort_lastest_btn), Ui.text(page, R.top.btn1));
	}

	/** J13: a search lists only matching merchants; one matching none says so. */
	@Test
	public void searchListsMatchesOrSaysNone() {
		start();
		ListView list = list(3);
		search("书店");
		assertTrue(Ui.waitFor(() -> names(list).equals(Arrays.asList("悦读书店"))));
		search("没有这家店");
		TextView empty = Ui.find(Ui.page(member), R.view.list_empty);
		// The wait covers three conditions together: no merchant rows, the empty view shown, and
		// its no-results text.
		assertTrue(Ui.waitFor(() -> names(list).isEmpty() && empty.isShown()
				&& app.getString(R.string.no_data_search).equals(empty.getText().toString())));
		search(""); // cleared, the pages come back under one footer
		assertTrue(Ui.waitFor(() -> names(list).size() == 3));
		// Clearing the search must not leave a second footer on the list.
		assertEquals(1, list.getFooterViewsCount());
	}

	/** J14: a row opens the merchant's loaded detail and its description; joining asks a logged-out user to log in. */
	@Test
	public void detailShowsMerchantAndAsksLoginToJoin() {
		start();
		Activity detail = detail("咖啡小馆");
		String shown = Ui.texts(detail.getWindow().getDecorView());
		for (String s : new String[] { "会员消费享9折", "新会员赠送10元代金券", "老会员每月赠饮一杯", "到店出示动态卡号即可享受优惠",
				app.getString(R.string.merchant_tobe_member) })
			assertTrue(s + " in " + shown, shown.contains(s));
		Ui.tap(Ui.find(detail, R.merchant.our_detail_des_header));
		assertTrue(Ui.waitFor(() -> Ui.page(member) instanceof MerchantDescriptionActivity));
		assertEquals("一家安静的咖啡馆，自家烘焙。", Ui.text(Ui.page(member), R.merchant.description_tx));
		Ui.tap(Ui.find(Ui.page(member), R.top.btn1));
		assertTrue(Ui.waitFor(() -> Ui.page(member) == detail));
		// A logged-out user is sent to the login screen instead of joining.
		Ui.tap(Ui.find(detail, R.merchant.our_detail_submit));
		assertTrue(Ui.waitFor(() -> Ui.page(member) instanceof UnloginActivity));
	}

	/**
	 * J14 get: a user the merchant does not know yet fills in name and birthday, is told of the new
	 * membership and comes back to the list, which no longer offers that merchant.
	 */
	@Test
	public void getCardAsksDetailsFirstThenBindsUser() throws Throwable {
		Ui.newUser("1368", false);
		start();
		Ui.tap(Ui.find(detail("咖啡小馆"), R.merchant.our_detail_submit));
		assertTrue(Ui.waitFor(() -> Ui.page(member) instanceof MerchantMemberRegistActivity));

		fillDetails(Ui.page(member));

		// The success dialog's text includes the merchant name formatted into the resource string.
		Dialog done = Ui.waitDialog(R.dialog.success, Pattern.quote(app.getString(R.string.merchant_member_regist_title, "咖啡小馆")));
		Ui.tap(done.findViewById(R.dialog.with_close));
		assertTrue(Ui.waitFor(() -> Ui.page(member) instanceof MerchantMemberListActivity));
		// Only two merchants remain, so list(2) is asked for instead of list(3).
		assertEquals(Arrays.asList("悦读书店", "面包工房"), names(list(2)));
	}

	/** J14 get from the home ad: after the details the user is told in a plain dialog and goes back home. */
	@Test
	public void getCardFromHomeAdConfirmsAndGoesHome() throws Throwable {
		Ui.newUser("1368", false);
		TabActivity tab = Ui.tabs();
		BaseGroup home = Ui.group(tab, 0);
		ListView ads = Ui.find(Ui.page(home), R.home.main_list);
		assertTrue(Ui.waitFor(() -> ads.getAdapter().getCount() > 0));
		// The loop has no break and clicks every ad with this title, passing a null row view.
		for (int i = 0; i < ads.getAdapter().getCount(); i++)
			if ("咖啡小馆会员卡".equals(((Advertisment) ads.getAdapter().getItem(i)).getTitle()))
				ads.performItemClick(null, i, i);
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof MerchantMemberDetailActivity));
		Ui.tap(Ui.find(Ui.page(home), R.merchant.our_detail_submit));
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof MerchantMemberRegistActivity));

		fillDetails(Ui.page(home));
		// Coming from the home ad, the confirmation is a plain message dialog, not the success
		// dialog the member list shows.
		Dialog done = Ui.waitDialog(R.dialog.msg, Pattern.quote(app.getString(R.string.adopt_success)));
		Ui.tap(done.findViewById(R.dialog.pos));
		assertTrue(Ui.waitFor(() -> Ui.page(home) instanceof HomeActivity));
	}

	/** J14 get: a user whose details the merchant can use gets the card at once, then returns to the list without that merchant. */
	@Test
	public void getCardWithKnownDetailsShowsSuccess() throws Throwable {
		Ui.newUser("1368", true);
		start();
		Ui.tap(Ui.find(detail("面包工房"), R.merchant.our_detail_submit));
		Dialog done = Ui.waitDialog(R.dialog.msg, Pattern.quote(app.getString(R.string.adopt_success)));
		Ui.tap(done.findViewById(R.dialog.pos));
		assertTrue(Ui.waitFor(() -> Ui.page(member) instanceof MerchantMemberListActivity));
		// The merchant just joined is gone, leaving two rows.
		assertEquals(Arrays.asList("咖啡小馆", "悦读书店"), names(list(2)));
	}

	/** J14 bind: a merchant with physical cards sends the user to bind one. */
	@Test
	public void bindCardMerchantOpensBindScreen() throws Throwable {
		Ui.newUser("1368", false);
		start();
		Ui.tap(Ui.find(detail("悦读书店"), R.merchant.our_detail_submit));
		assertTrue(Ui.waitFor(() -> Ui.page(member) instanceof BindActivity));
	}

	/** J14 buy: the payment comes back unpaid and the screen shows the payer's memo. */
	@Test
	public void buyCardShowsUnpaidAnswer() throws Throwable {
		Ui.newUser("1368", false);
		start();
		Ui.tap(Ui.find(detail("健身工坊"), R.merchant.our_detail_submit));
		assertTrue(Ui.waitFor(() -> {
			// The buy path reports through an AlertDialog, so the latest one is polled until it
			// shows the unpaid memo.
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && "支付未完成".equals(shadowOf(d).getMessage().toString());
		}));
	}

	/** J14 buy: a paid answer whose sign the server accepts makes the user a member and leads back to the list. */
	@Test
	public void buyCardPaidMakesMember() throws Throwable {
		Ui.newUser("1368", false);
		start();
		// Sets a static answer on the payer; the finally block clears it so later tests never
		// inherit it, even when an assertion here fails.
		MobileSecurePayer.setPaidSign("test-sign");
		try {
			Ui.tap(Ui.find(detail("健身工坊"), R.merchant.our_detail_submit));
			Dialog done = Ui.waitDialog(R.dialog.success, Pattern.quote(app.getString(R.string.merchant_member_regist_title, "健身工坊")));
			Ui.tap(done.findViewById(R.dialog.with_close));
		} finally {
			MobileSecurePayer.setPaidSign(null);
		}
		assertTrue(Ui.waitFor(() -> Ui.page(member) instanceof MerchantMemberListActivity));
		// Reopening the detail shows the join button disabled once the user is a member.
		assertFalse(Ui.find(detail("健身工坊"), R.merchant.our_detail_submit).isEnabled());
	}

	/** J14 buy: a paid answer whose sign the server refuses is reported as unverified, and no card is made. */
	@Test
	public void buyCardWithRefusedSignSaysUnverified() throws Throwable {
		Ui.newUser("1368", false);
		start();
		MobileSecurePayer.setPaidSign("");
		try {
			Ui.tap(Ui.find(detail("健身工坊"), R.merchant.our_detail_submit));
			assertTrue(Ui.waitFor(() -> {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing()
						&& app.getString(R.string.check_sign_failed).equals(shadowOf(d).getMessage().toString());
			}));
		} finally {
			MobileSecurePayer.setPaidSign(null);
		}
		// The join button stays enabled, which shows no membership was made.
		assertTrue(Ui.find(Ui.page(member), R.merchant.our_detail_submit).isEnabled());
	}

	/** J15: the merchant's stores are listed by city, the current city first; the dial icon calls the store. */
	@Test
	public void storeListGroupsByCityAndDials() {
		start();
		Ui.tap(Ui.find(detail("咖啡小馆"), R.merchant.store_address_header_label));
		assertTrue(Ui.waitFor(() -> Ui.page(member) instanceof StoreListActivity));
		View list = Ui.find(Ui.page(member), R.merchant.storelist);
		// Waits for a store row, since the list fills after the screen opens.
		assertTrue(Ui.waitFor(() -> Ui.texts(list).contains("咖啡小馆(淮海店)")));
		String shown = Ui.texts(list);
		// The current city's header must come first, followed by its first store.
		assertTrue(shown, shown.startsWith("上海\n咖啡小馆(淮海店)\n"));
		assertTrue(shown, shown.contains(app.getString(R.string.store_phone, "021-50000001")));
		// A store of the first city must appear before the next city's header.
		assertTrue(shown, shown.contains("咖啡小馆(陆家嘴店)") && shown.indexOf("北京") > shown.indexOf("咖啡小馆(陆家嘴店)"));

		Ui.tap(Ui.find(list, R.storelist.dial));
		Intent call = shadowOf(app).getNextStartedActivity();
		// The dial icon starts an activity whose data is a tel: URI with the shown number.
		assertEquals("tel:021-50000001", call.getDataString());
	}

	// ---------------------------------------------------------------- helpers

	/** Starts the tab screen and taps the member tab's button. */
	private void start() {
		TabActivity tab = Ui.tabs();
		// Unlike the home tab, the member group is reached by tapping tab 1.
		Ui.tapTab(tab, 1);
		member = Ui.group(tab, 1);
	}

	/** The embedded merchant list, once it holds at least this many rows. */
	private ListView list(int rows) {
		// A one-slot array lets the polling lambda hand back the list it found; the view is looked
		// up again on each poll until it exists and holds enough rows.
		ListView[] list = new ListView[1];
		assertTrue(Ui.waitFor(() -> (list[0] = Ui.find(Ui.page(member), R.discount.merchant_member_list)) != null
				&& names(list[0]).size() >= rows));
		return list[0];
	}

	/** Scrolls to the end of the list, as the user would, and gives the footer's "more" text. */
	private static TextView footer(ListView list) {
		// Selecting the last adapter position scrolls the footer into view, so isShown() reflects
		// what a user would see.
		list.setSelection(list.getAdapter().getCount() - 1);
		Ui.settle();
		return Ui.find(list, R.view.list_footer_tv_msg);
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		// With a footer, getAdapter returns a wrapping adapter whose extra items are not
		// TmpMerchant, so the instanceof check keeps only merchant rows and their names.
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof TmpMerchant)
				names.add(((TmpMerchant) a.getItem(i)).getName());
		return names;
	}

	private void search(String text) {
		Ui.type(Ui.page(member), R.search.content, text);
		Ui.tap(Ui.find(Ui.page(member), R.search.btn));
	}

	/** Taps the list row of this merchant (paging with the footer if needed) and waits for its loaded detail. */
	private Activity detail(String name) {
		ListView list = list(3);
		// Pages at most once: if the merchant is not on the first page, one tap on "more" must
		// bring it.
		if (!names(list).contains(name)) {
			Ui.tap(footer(list));
			assertTrue(Ui.waitFor(() -> names(list).contains(name)));
		}
		int i = names(list).indexOf(name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// Waits for both the detail screen and its title, so the returned page shows this
		// merchant's loaded data.
		assertTrue(Ui.waitFor(() -> Ui.page(member) instanceof MerchantMemberDetailActivity
				&& name.equals(Ui.text(Ui.page(member), R.merchant.our_detail_title))));
		return Ui.page(member);
	}

	/** Types a name, picks a birthday in the date picker and submits the member details. */
	private static void fillDetails(Activity regist) {
		Ui.type(regist, R.merchant.member_regist_name, "赵六");
		Ui.tap(Ui.find(regist, R.merchant.member_regist_birth));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month is zero-based, so month 4 is May and the field shows 1991-05-06.
		picker.updateDate(1991, 4, 6);
		Ui.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("1991-05-06", Ui.text(regist, R.merchant.member_regist_birth));
		Ui.tap(Ui.find(regist, R.merchant.member_regist_ok));
	}
}
