/*
 * Runs the discount-tab jobs, mostly through group 3 of a newly built tab screen, against the
 * backend replacement. merchants builds the tab screen and waits for the merchant grid; openDetail
 * goes from there to a merchant's first discount; top always reads the page now on top of group 3.
 * Web sign-ins are completed by browse, which does the redirect request itself over HTTP and feeds
 * the result to the WebView's client. Download tests hold AsyncTask work by overriding
 * Robolectric's executor, and tearDown restores it. The static helpers tapItem, webOf and browse
 * are package-visible because the account tests reuse them.
 */
package com.norsato.tcm.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.Ui;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.factory.WeiboServiceFatory;
import com.norsato.tcm.service.DownloadTask;

/** Discount tab jobs J25-J30. */
@RunWith(TcmTestRunner.class)
public class DiscountJobsTest {
	/**
	 * Replaced every time merchants runs, so it always refers to the latest tab screen.
	 */
	private TabActivity tabs;

	@Before
	public void setUp() {
		Ui.backend();
		// Each test starts logged out; the ones that need a user log in themselves.
		MyApplication.user = new User();
		// the weibo service factory is a singleton that keeps the first test's application, and so its database
		ReflectionHelpers.setStaticField(WeiboServiceFatory.class, "fatory", null);
	}

	@After
	public void tearDown() {
		// Restores the default executor even when a test failed while tasks were being held, so
		// later tests run their AsyncTasks normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	static void tapItem(AdapterView<?> list, int position) {
		// getChildAt takes an index among the laid-out children, so the position is shifted by the
		// first visible position. The position is also passed as the row id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		Ui.settle();
	}

	/** The WebView a page added to its R.webview.layout. */
	static WebView webOf(Activity a) {
		ViewGroup layout = Ui.find(a, R.webview.layout);
		// The WebView is taken to be the last child of the layout, as the page adds it after the
		// layout's other views.
		return (WebView) layout.getChildAt(layout.getChildCount() - 1);
	}

	/** Acts as the WebView's network: fetches the page it was told to load and reports the page the server redirects to. */
	static void browse(WebView web) throws Exception {
		browse(web, "");
	}

	/** As browse, with more parameters after a token of the redirect, as some networks send. */
	static void browse(WebView web, String afterToken) throws Exception {
		String url = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location header can be read and handed to the WebView
		// client as the page the browser would reach.
		c.setInstanceFollowRedirects(false);
		assertEquals(url, 302, c.getResponseCode());
		// For example, with afterToken "&remind_in=86400", "cb?token=T&expires_in=3600" becomes
		// "cb?token=T&remind_in=86400&expires_in=3600". An empty afterToken leaves the URL
		// unchanged.
		String next = c.getHeaderField("Location").replace("&expires_in", afterToken + "&expires_in");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Both callbacks are driven by hand, because the WebView here does no network loading of
		// its own.
		client.onPageStarted(web, next, null);
		client.onPageFinished(web, next);
		Ui.settle();
	}

	private Activity top() {
		return Ui.page(Ui.group(tabs, 3));
	}

	/** Opens the discount tab and waits for its merchant grid. */
	private GridView merchants() {
		// A new tab screen is built on every call, so a test that calls this twice gets a second
		// screen, and top follows it.
		tabs = Ui.tabs();
		GridView grid = Ui.find(Ui.tapTab(tabs, 3), R.discount.gridview);
		assertTrue(Ui.waitFor(() -> grid.getChildCount() > 0));
		return grid;
	}

	/** Opens a merchant's discounts and then its first discount; returns the discount list. */
	private ListView openDetail(int merchant) {
		tapItem(merchants(), merchant);
		ListView list = Ui.find(top(), R.discount.list_list);
		// The list counts its header rows too, so the wait is for at least one real row past them.
		assertTrue(Ui.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()));
		tapItem(list, list.getHeaderViewsCount());
		assertTrue(top() instanceof DiscountDetailActivity);
		return list;
	}

	private static String logo(GridView grid, int i) {
		// The tag holds the logo image's URL, which the tests compare by its end.
		return String.valueOf(Ui.find(grid.getChildAt(i), R.discount.logo).getTag());
	}

	private static int marker(GridView grid, int i) {
		return Ui.find(grid.getChildAt(i), R.discount.quama).getVisibility();
	}

	private void search(String text) {
		Ui.type(top(), R.search.content, text);
		Ui.tap(Ui.find(top(), R.search.btn));
	}

	@Test
	public void discountMerchantsOfTheCityAndSearch() {
		GridView grid = merchants();
		Activity page = top();
		assertEquals("上海", Ui.text(page, R.top.btn2));
		assertTrue(Ui.waitFor(() -> grid.getChildCount() == 2));
		assertTrue(logo(grid, 0).endsWith("/img/cm1_100x100.png"));
		assertTrue(logo(grid, 1).endsWith("/img/cm2_100x100.png"));
		// A VISIBLE quama marker means the merchant hands out coupon codes.
		assertEquals(View.VISIBLE, marker(grid, 0)); // 美味餐厅 hands out coupon codes
		assertEquals(View.GONE, marker(grid, 1)); // 星光影城 only shows its page

		search("美味");
		assertTrue(Ui.waitFor(() -> grid.getChildCount() == 1));
		assertTrue(logo(grid, 0).endsWith("/img/cm1_100x100.png"));

		search("不存在的商户");
		TextView empty = Ui.find(page, R.view.list_empty);
		assertTrue(Ui.waitFor(() -> grid.getChildCount() == 0 && empty.getVisibility() == View.VISIBLE));
		// The empty view is shown in place of the grid and holds the no-results text.
		assertEquals(Ui.str(R.string.no_data_search), empty.getText().toString());
	}

	@Test
	public void downloadDiscountsForOfflineUse() {
		merchants();
		Activity page = top();
		Button btn1 = Ui.find(page, R.top.btn1);
		assertEquals(Ui.str(R.string.down_coupons_offline), btn1.getText().toString());
		List<String> seen = new ArrayList<>(); // the button text at each download status change
		// Registered on the page so every status broadcast records the button's text at that
		// moment.
		page.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				seen.add(btn1.getText().toString());
			}
		}, new IntentFilter("action_norsato_download_status"));

		// a download held before it fetches anything is cancelled with the same button
		List<Runnable> held = new ArrayList<>();
		// Tasks go into held instead of running, so the download is stuck before it fetches
		// anything.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Ui.tap(btn1);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(Ui.str(R.string.dialog_msg_down_coupon), Ui.dialogText(confirm));
		Ui.tap(confirm.findViewById(R.dialog.pos));
		// Exactly one task is held once the confirm dialog's OK has started the download.
		assertTrue(Ui.waitFor(() -> held.size() == 1));
		assertEquals(Ui.str(R.string.dialog_btn_cancel_download), btn1.getText().toString());
		Ui.tap(btn1);
		assertEquals(Ui.str(R.string.down_coupons_cancel), ShadowToast.getTextOfLatestToast());
		// Cancelling produces a second status broadcast, after the first one from the start.
		assertTrue(Ui.waitFor(() -> seen.size() == 2));
		assertEquals(Ui.str(R.string.down_coupons_offline), btn1.getText().toString());

		// From here tasks run normally, so this download runs to the end and sends its own start
		// and end statuses.
		ShadowPausedAsyncTask.overrideExecutor(null);
		Ui.tap(btn1);
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.pos));
		assertTrue(Ui.waitFor(() -> seen.size() == 4));
		assertEquals(List.of(Ui.str(R.string.dialog_btn_cancel_download), Ui.str(R.string.down_coupons_offline),
				Ui.str(R.string.dialog_btn_cancel_download), Ui.str(R.string.down_coupons_offline)), seen);
		Notification done = shadowOf((NotificationManager) Ui.app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(R.notification.msg);
		assertEquals(Ui.str(R.string.download_finished), shadowOf(done).getContentTitle().toString());
		String result = shadowOf(done).getContentText().toString(); // n downloaded, 0 failed
		// The format's count argument is filled with 999 and then replaced by a pattern for a
		// positive number, so any nonzero download count matches while 0 failures is required.
		assertTrue(result, result.matches(Ui.str(R.string.prompt_download_result, 999, 0).replace("999", "[1-9]\\d*")));

		Ui.tap(btn1);
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.pos));
		assertTrue(Ui.waitFor(() -> Ui.str(R.string.prompt_down_coupons_no_new).equals(ShadowToast.getTextOfLatestToast())));
		// With nothing new to fetch, no status broadcast is sent, so seen stays at four.
		assertEquals(4, seen.size());
	}

	/** J26: a download still running when a city switch rebuilt the page is cancelled with the new page's button. */
	@Test
	public void downloadRunningAcrossACitySwitchIsCancelled() {
		merchants();
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Ui.tap(Ui.find(top(), R.top.btn1));
		Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.dialog.pos));
		assertTrue(Ui.waitFor(() -> held.size() == 1));
		Activity before = top();
		Ui.app().sendBroadcast(new Intent("action_norsato_city_switch")); // as picking a city does
		Ui.settle();
		// The city switch rebuilt the page, so the test now taps the new page's button while the
		// old page's download is still held.
		assertNotSame(before, top());
		Ui.tap(Ui.find(top(), R.top.btn1));
		assertEquals(Ui.str(R.string.down_coupons_cancel), ShadowToast.getTextOfLatestToast());
		// DownloadTask.running is static, so it shows the held task was cancelled even though its
		// page is gone.
		assertTrue(Ui.waitFor(() -> !DownloadTask.running));
	}

	@Test
	public void discountListOfAMerchant() {
		tapItem(merchants(), 0);
		Activity list = top();
		assertTrue(list instanceof DiscountListActivity);
		assertEquals("美味餐厅", Ui.text(list, R.top.tx));
		assertTrue(Ui.waitFor(() -> Ui.texts(list).contains("满100减20")));
		String shown = Ui.texts(list);
		// Each discount lists its title, amount, validity range and rule on consecutive lines, one
		// per TextView.
		assertTrue(shown, shown.contains("午市套餐8折\n50\n2012-01-01--2013-12-31\n每桌限用一张\n"));
		assertTrue(shown, shown.contains("满100减20\n100\n2012-01-01--2013-12-31\n节假日通用\n"));
		assertEquals(Ui.str(R.string.c_merchant_get), Ui.text(list, R.discount.list_lable));
	}

	@Test
	public void couponCodeIsFetchedThenVerifiedOnASecondVisit() {
		ListView list = openDetail(0);
		Activity detail = top();
		Button get = Ui.find(detail, R.discount.get_discount);
		TextView number = Ui.find(detail, R.discount.discount_number);
		assertTrue(Ui.waitFor(() -> get.getVisibility() == View.VISIBLE));
		// The code field stays hidden until a code has been fetched.
		assertEquals(View.GONE, number.getVisibility());
		Ui.tap(get);
		assertTrue(Ui.waitFor(() -> number.getVisibility() == View.VISIBLE));
		assertEquals(Ui.str(R.string.has_got_discount), ShadowToast.getTextOfLatestToast());
		String code = number.getText().toString();
		assertTrue(code, code.matches("\\d{8}"));
		assertEquals(Ui.str(R.string.valid_date, "2013-12-31"), Ui.text(detail, R.discount.valid_date));

		// btn1 in the top bar goes back to the discount list, which is kept, so its rows can be
		// tapped again.
		Ui.tap(Ui.find(detail, R.top.btn1));
		tapItem(list, list.getHeaderViewsCount());
		Activity again = top();
		// The second visit builds a new detail page, which must still show the code fetched on the
		// first visit.
		assertNotSame(detail, again);
		TextView kept = Ui.find(again, R.discount.discount_number);
		assertTrue(Ui.waitFor(() -> kept.getVisibility() == View.VISIBLE));
		assertEquals(code, kept.getText().toString());
		// Tapping get again does not fetch a new code; it shows the already-got dialog, and the
		// displayed code stays the same.
		Ui.tap(Ui.find(again, R.discount.get_discount));
		assertTrue(Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(Ui.str(R.string.you_has_got_discount), Ui.dialogText(ShadowDialog.getLatestDialog()));
		assertEquals(code, kept.getText().toString());
	}

	/** J27: swiping to a discount whose code was got on an earlier start shows that code, and its button verifies it. */
	@Test
	public void aDiscountSwipedToShowsItsStoredCode() {
		openDetail(0);
		Button get = Ui.find(top(), R.discount.get_discount);
		assertTrue(Ui.waitFor(() -> get.getVisibility() == View.VISIBLE));
		Ui.tap(get);
		TextView number = Ui.find(top(), R.discount.discount_number);
		assertTrue(Ui.waitFor(() -> number.getVisibility() == View.VISIBLE));
		String code = number.getText().toString();

		// This rebuilds the tab screen, standing in for a later start of the app.
		tapItem(merchants(), 0);
		ListView list = Ui.find(top(), R.discount.list_list);
		assertTrue(Ui.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + 1));
		// Opens the second discount directly, so reaching the first one takes a swipe.
		tapItem(list, list.getHeaderViewsCount() + 1);
		Activity detail = top();
		TextView shown = Ui.find(detail, R.discount.discount_number);
		((Gallery) Ui.find(detail, R.discount.detail_group)).setSelection(0);
		assertTrue(Ui.waitFor(() -> shown.getVisibility() == View.VISIBLE && code.equals(shown.getText().toString())));
		Ui.tap(Ui.find(detail, R.discount.get_discount));
		assertTrue(Ui.waitFor(() -> Ui.dialogSays(Ui.str(R.string.you_has_got_discount))));
	}

	@Test
	public void aShowOnlyDiscountHasNoCode() {
		openDetail(1); // 星光影城
		Activity detail = top();
		// The header text marks a discount that is used by showing the page, with no code to
		// fetch.
		assertTrue(Ui.waitFor(() -> "出示本页面即可享受优惠".equals(Ui.text(detail, R.discount.header))));
		assertEquals(View.GONE, Ui.find(detail, R.discount.get_discount).getVisibility());
		assertEquals(View.GONE, Ui.find(detail, R.discount.discount_number).getVisibility());
	}

	private static int iconRes(ListView services, int row) {
		ImageView icon = Ui.find(services.getChildAt(row), R.share.icon);
		// Returns the resource id the icon's drawable was created from; the icon set changes
		// between the unbound (_n) and bound (_c) Sina states.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shareADiscount() throws Throwable {
		Ui.login("13800000001", "123456");
		Ui.settle();
		openDetail(0);
		Activity detail = top();
		Gallery gallery = Ui.find(detail, R.discount.detail_group);
		// Sharing needs the discount's image, so the test waits until the gallery view tagged with
		// its URL holds a drawable.
		assertTrue(Ui.waitFor(() -> { // the image to share has arrived
			ImageView iv = gallery.findViewWithTag("http://mapi.cardservice.example/img/p1b_320x200.png");
			return iv != null && iv.getDrawable() != null;
		}));
		Ui.tap(Ui.find(detail, R.top.btn2));
		assertTrue(Ui.waitFor(() -> top() instanceof ShareActivity));
		Activity share = top();
		assertEquals(Ui.str(R.string.share_discount_content, "美味餐厅"), Ui.text(share, R.share.content));
		ListView services = Ui.find(share, R.share.list);
		assertTrue(Ui.waitFor(() -> services.getChildCount() == 4));
		assertEquals(R.drawable.icon_sina_n, iconRes(services, 0));

		Ui.tap(Ui.find(share, R.top.btn2));
		// Sharing without any bound account is refused with a toast and stays on the page.
		assertEquals(Ui.str(R.string.need_account), ShadowToast.getTextOfLatestToast());

		// touching the unbound Sina account binds it
		Ui.tap(Ui.find(services.getChildAt(0), R.share.icon));
		assertTrue(Ui.waitFor(() -> top() instanceof BindWeiboActivity));
		browse(webOf(top()));
		// After the bind the group returns to the same share page, and its list reloads with the
		// bound icon.
		assertTrue(Ui.waitFor(() -> top() == share && iconRes(services, 0) == R.drawable.icon_sina_c));
		((AbstractShareActivity) share).loader.load(); // the hidden grid's reload ends after the list's

		Ui.tap(Ui.find(share, R.top.btn2));
		assertTrue(Ui.waitFor(() -> Ui.str(R.string.share_discount_suc).equals(ShadowToast.getTextOfLatestToast())));
		// A successful share returns the group to the same detail page instance.
		assertTrue(Ui.waitFor(() -> top() == detail));
	}

	/** J29: sharing asks a logged-out user to log in; a QQ user's share is posted through QQ's https graph API. */
	@Test
	public void sharingAsksToLogInFirst() {
		openDetail(0);
		Ui.tap(Ui.find(top(), R.top.btn2));
		assertTrue(top() instanceof UnloginActivity);
		// The login page is pushed into the discount group under the id "account_unlogin" rather
		// than switching tabs.
		assertEquals("account_unlogin", Ui.group(tabs, 3).stack.top());

		AccountJobsTest.logInWithQq(top(), "20004321");
		// Both the QQ uid and the server id must be set before the share is retried.
		assertTrue(Ui.waitFor(() -> "20004321".equals(MyApplication.user.getUid()) && MyApplication.user.getId() != null));
		Ui.settle();
		openDetail(0);
		Ui.tap(Ui.find(top(), R.top.btn2));
		assertTrue(Ui.waitFor(() -> top() instanceof ShareActivity));
		Activity share = top();
		assertTrue(Ui.waitFor(() -> ((ListView) Ui.find(share, R.share.list)).getChildCount() == 4));
		List<Map<String, String>> posts = backend.Server.all("post");
		int before = posts.size();
		Ui.tap(Ui.find(share, R.top.btn2));
		assertTrue(Ui.waitFor(() -> posts.size() > before));
		// The newest post record must name the qq network, and its content must start with the
		// share text for the merchant.
		assertEquals("qq", posts.get(before).get("network"));
		assertTrue(posts.get(before).get("content").startsWith(Ui.str(R.string.share_discount_content, "美味餐厅")));

		// the share page opened without a merchant, which it allows, shares too
		assertTrue(Ui.waitFor(() -> top() instanceof DiscountDetailActivity));
		// Pushes the share page with an intent that carries no merchant extras, on top of the
		// detail page.
		Ui.group(tabs, 3).switchActivity("discount_share", new Intent(top(), ShareActivity.class), top());
		Activity bare = top();
		assertTrue(Ui.waitFor(() -> ((ListView) Ui.find(bare, R.share.list)).getChildCount() == 4));
		Ui.tap(Ui.find(bare, R.top.btn2));
		assertTrue(Ui.waitFor(() -> posts.size() > before + 1));
	}

	private static void touch(View v) {
		// Down and up are dispatched instead of performClick, so the view's touch handling runs as
		// for a real finger.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Ui.settle();
	}

	@Test
	public void bindAndUnbindWeiboAccounts() throws Throwable {
		// A user has to be logged in, since bindings are stored per user.
		Ui.login("13800000001", "123456"); // bindings are kept per user
		Ui.settle();
		tabs = Ui.tabs();
		Activity more = Ui.tapTab(tabs, 4);
		// reached from the share grids of grading and raffles (ShareCheckAdapter), with this key and extra
		Intent intent = new Intent(more, ShareSettingsActivity.class);
		intent.putExtra("from", Ui.str(R.string.share));
		// Pushes the settings page into the More group under the id "more_share".
		Ui.group(tabs, 4).switchActivity("more_share", intent, more);
		Ui.settle();
		Activity settings = Ui.page(Ui.group(tabs, 4));
		CheckBox sina = Ui.find(settings, R.share.sina);
		assertTrue(Ui.waitFor(() -> !sina.isChecked()));

		touch(sina);
		assertTrue(Ui.waitFor(() -> Ui.page(Ui.group(tabs, 4)) instanceof BindWeiboActivity));
		browse(webOf(Ui.page(Ui.group(tabs, 4))));
		// After the web sign-in the group returns to the same settings page, with Sina now checked
		// and QQ still unchecked.
		assertTrue(Ui.waitFor(() -> Ui.page(Ui.group(tabs, 4)) == settings && sina.isChecked()));
		assertFalse(((CheckBox) Ui.find(settings, R.share.qq)).isChecked());

		touch(sina);
		// A second touch on a bound account unbinds it; the extra settle then checks it does not
		// flip back.
		assertTrue(Ui.waitFor(() -> !sina.isChecked()));
		Ui.settle();
		assertFalse(sina.isChecked());

		Ui.tap(Ui.find(settings, R.top.btn1)); // leaving the page leaves no receiver of it behind
		assertSame(more, Ui.page(Ui.group(tabs, 4)));
		for (BroadcastReceiver r : shadowOf(Ui.app()).getReceiversForIntent(new Intent("action_norsato_bind_weibo"))) {
			// Matching by name prefix also catches inner and anonymous receiver classes declared
			// in ShareSettingsActivity.
			assertFalse(r.getClass().getName().startsWith(ShareSettingsActivity.class.getName()));
		}
	}
}
