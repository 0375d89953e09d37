/*
 * Drives the More tab and the flows that leave it: the message list and its paging, suggestions,
 * the city change that reloads other tabs, the GPS city prompt, rating in a market app, the two
 * web pages, and the back-key exit dialog. Each test starts with a blank MyApplication.user and
 * then builds a tab screen into the shared tabs field. top() reads the current page of a group in
 * that field, so it only works after more(), Ui.tabs() or a direct assignment has set tabs. The
 * StopBeforeExit shadow lets the exit test observe the app just before the process would end.
 */
package com.norsato.tcm.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.Ui;
import com.norsato.tcm.domain.Message;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.service.LocationService;
import com.norsato.tcm.util.VersionControllor;

@RunWith(TcmTestRunner.class)
public class MoreJobsTest {
	/**
	 * Starts null for every test; top() dereferences it, so calling top() before anything assigns
	 * it fails with a NullPointerException.
	 */
	private TabActivity tabs;

	@Before
	public void setUp() {
		Ui.backend();
		// MyApplication.user is static, so it is replaced on every run; StartupTest shows that a
		// fresh User makes the More page report "not logged in", so each test starts logged out
		// unless it logs in itself.
		MyApplication.user = new User();
	}

	/** The More tab's root page. */
	private Activity more() {
		tabs = Ui.tabs();
		// Index 4 is the More group; StartupTest's tab test asserts MoreActivity as the first page
		// of group 4.
		return Ui.tapTab(tabs, 4);
	}

	private Activity top(int group) {
		return Ui.page(Ui.group(tabs, group));
	}

	/**
	 * Reads the whole response body as UTF-8 and closes the stream through try-with-resources; any
	 * IOException propagates and fails the calling test.
	 */
	private static String page(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void messagesPageWithTheFooterAndOpeningClearsTheBadge() throws Throwable {
		Ui.login("13800000001", "123456");
		Ui.settle();
		// The flag is set before the tab screen is built, so the More page is created while a new
		// message is pending and has to show the badge.
		Ui.app().setNewMsg(true); // as the poller does when a message arrives
		// The controller is kept rather than only its activity, so the same screen can later be
		// taken through a pause-and-return cycle.
		ActivityController<TabActivity> front = Robolectric.buildActivity(TabActivity.class).setup();
		tabs = front.get();
		Ui.settle();
		Activity more = Ui.tapTab(tabs, 4);
		View badge = Ui.find(more, R.more.msg_new);
		assertEquals(View.VISIBLE, badge.getVisibility());

		Ui.tap(Ui.find(more, R.more.msg));
		// Tapping the messages row has to clear both the visible badge and the application flag
		// behind it.
		assertEquals(View.GONE, badge.getVisibility());
		assertFalse(Ui.app().isNewMsg());
		Activity msgs = top(4);
		assertTrue(msgs instanceof MsgListActivity);
		ListView list = Ui.find(msgs, R.msg.listview);
		// The adapter count includes footer views, so they are subtracted to count only message
		// rows; waiting for at least 10 means the first page has arrived.
		assertTrue(Ui.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() >= 10));
		assertEquals(10, contents(list).size());
		// Coming back to the app must neither drop the loaded page nor load it a second time,
		// which the count of exactly 10 before and after checks.
		front.pause().stop().restart().start().resume(); // the user leaves the app and comes back
		Ui.settle();
		assertEquals(10, contents(list).size());
		// the "more" text the screen wires up (the layout's footer below the list)
		View more10 = msgs.findViewById(R.view.list_footer_tv_msg);
		assertEquals(View.VISIBLE, more10.getVisibility());
		Ui.tap(more10);
		// The wait ends only once this message is in the adapter, which means the second page has
		// been appended.
		assertTrue(Ui.waitFor(() -> contents(list).contains("咖啡小馆：本周新品拿铁上市。")));
		// With no footer left, the list has no further page to offer.
		assertEquals(0, list.getFooterViewsCount()); // last page reached
	}

	/** The messages the list holds (only the rows on screen are laid out as views). */
	private static List<String> contents(ListView list) {
		// Walks the adapter instead of the child views, so rows scrolled off screen are counted
		// too; footer items are not Message objects and are skipped.
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Message)
				l.add(((Message) list.getAdapter().getItem(i)).getContent());
		return l;
	}

	@Test
	public void suggestionIsSentAndAnEmptyOneRefused() {
		Activity more = more();
		Ui.tap(Ui.find(more, R.more.suggest));
		Activity suggest = top(4);
		assertTrue(suggest instanceof SuggestActivity);
		// btn2 is tapped with the text field still empty, so this first tap must be refused with a
		// toast and must not send anything.
		Ui.tap(Ui.find(suggest, R.top.btn2));
		assertEquals(Ui.str(R.string.more_grade_content_notnull), ShadowToast.getTextOfLatestToast());

		Ui.type(suggest, R.grade.content, "很好用");
		// The counter falls by one per character typed: 很好用 is three characters and leaves 197.
		assertEquals("197", Ui.text(suggest, R.grade.content_num));
		Ui.tap(Ui.find(suggest, R.top.btn2));
		// The confirmation dialog appears only after the send completes, so the test waits for it
		// rather than checking at once.
		assertTrue(Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals(Ui.str(R.string.dialog_msg_suggest), Ui.dialogText(done));
		Ui.tap(done.findViewById(R.dialog.pos));
		// assertSame checks that confirming returns to the very More page instance the test
		// opened, not to a new copy of it.
		assertSame(more, top(4));
	}

	@Test
	public void changingTheCityReloadsTheMemberAndDiscountTabs() {
		tabs = Ui.tabs();
		Activity members = Ui.tapTab(tabs, 1);
		// Before any city is chosen, the member list includes merchants that have no store in 北京;
		// the wait also lets that list load.
		assertTrue(Ui.waitFor(() -> notInBeijing(Ui.texts(members))));
		Activity discounts = Ui.tapTab(tabs, 3);
		Ui.tap(Ui.find(discounts, R.top.btn2));
		Activity city = top(3);
		assertTrue(city instanceof CityActivity);
		ExpandableListView cities = Ui.find(city, R.id.expandablelistview);
		// The city list fills asynchronously; the wait succeeds once 北京 is visible as a child row,
		// not merely as a group header.
		assertTrue(Ui.waitFor(() -> childAt(cities, "北京") >= 0));
		// the hot cities have their own group
		assertTrue(Ui.shown(city, Ui.str(R.string.hot_city)));
		int pos = childAt(cities, "北京");
		// The click is given the visible child view, the flat position and its item id, as a real
		// tap on that row would supply them.
		cities.performItemClick(cities.getChildAt(pos), pos, cities.getItemIdAtPosition(pos));
		Ui.settle();

		assertEquals("北京", Ui.app().getCity());
		// A ThirdpartMechantcAtivity instance is fetched again after the change, and its btn2
		// label must now read the new city.
		Activity reloaded = top(3);
		assertTrue(reloaded instanceof ThirdpartMechantcAtivity);
		assertEquals("北京", Ui.text(reloaded, R.top.btn2));
		GridView grid = Ui.find(reloaded, R.discount.gridview);
		// Exactly one grid cell is expected for 北京.
		assertTrue(Ui.waitFor(() -> grid.getChildCount() == 1));
		Activity members2 = Ui.tapTab(tabs, 1);
		// The member tab must reload for the new city: 咖啡小馆 shows and none of the four non-北京
		// merchants remain.
		assertTrue(Ui.waitFor(() -> Ui.texts(members2).contains("咖啡小馆") && !notInBeijing(Ui.texts(members2))));
	}

	/** Whether the texts name a member-card merchant without stores in 北京. */
	private static boolean notInBeijing(String texts) {
		// True when any one of the four names appears.
		return texts.contains("悦读书店") || texts.contains("健身工坊") || texts.contains("面包工房") || texts.contains("花语花店");
	}

	/**
	 * Scans only the child views now laid out and returns the flat list position, which is the
	 * child index plus the first visible position. A match must be a TextView with exactly this
	 * text whose packed position is a child row, so a group header with the same name is skipped.
	 * For example, a match at child index 3 with first visible position 2 returns 5. The method
	 * returns -1 when no such row is laid out.
	 */
	private static int childAt(ExpandableListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof TextView && name.equals(((TextView) list.getChildAt(i)).getText().toString())
					&& ExpandableListView.getPackedPositionType(list.getExpandableListPosition(i + list.getFirstVisiblePosition())) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
				return i + list.getFirstVisiblePosition();
		return -1;
	}

	@Test
	public void promptToSwitchToTheGpsCity() {
		// The property is set only around the service start and cleared in finally, so later tests
		// in the same JVM never see it, even if the start throws.
		System.setProperty("tcm.location.city", "北京市");
		try {
			// The service is started with the "start" command and delivered one start request.
			Robolectric.buildService(LocationService.class, new Intent().putExtra("cmd", "start")).create().startCommand(0, 1);
			Ui.settle();
		} finally {
			System.clearProperty("tcm.location.city");
		}
		tabs = Ui.tabs();
		Intent next;
		// Drains the queue of started activities until the city-change screen's intent appears;
		// when the queue runs out first, next is null and assertNotNull fails.
		while ((next = shadowOf(Ui.app()).getNextStartedActivity()) != null
				&& !ShowCityChangeDialogActivity.class.getName().equals(next.getComponent().getClassName()))
			;
		assertNotNull(next);
		Robolectric.buildActivity(ShowCityChangeDialogActivity.class, next).setup();
		Dialog prompt = ShadowDialog.getLatestDialog();
		// The located "北京市" comes out as "北京" in both the prompt and the stored city.
		assertEquals(Ui.str(R.string.citychange, "北京"), Ui.dialogText(prompt));
		Ui.tap(prompt.findViewById(R.dialog.pos));
		assertEquals("北京", Ui.app().getCity());
		Activity discounts = Ui.tapTab(tabs, 3);
		assertEquals("北京", Ui.text(discounts, R.top.btn2));
	}

	@Test
	public void rateTheAppInTheMarket() {
		Activity more = more();
		// From here on, starting an activity that no installed app resolves throws, so the first
		// tap finds no market app and must show the error toast.
		shadowOf(Ui.app()).checkActivities(true);
		Ui.tap(Ui.find(more, R.more.grade));
		assertEquals(Ui.str(R.string.error_no_market), ShadowToast.getTextOfLatestToast());

		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.norsato.tcm"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.market";
		store.activityInfo.name = "Store";
		// Registers a handler for the market intent, so the second tap can start it.
		shadowOf(Ui.app().getPackageManager()).addResolveInfoForIntent(market, store);
		// The earlier toast is cleared, so the null check below proves that the second tap showed
		// no toast at all.
		ShadowToast.reset();
		Ui.tap(Ui.find(more, R.more.grade));
		assertNull(ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(Ui.app()).getNextStartedActivity();
		assertEquals(market.getData(), started.getData());
	}

	@Test
	public void moreAppsShowsTheBackendPage() throws Exception {
		Ui.tap(Ui.find(more(), R.more.apps));
		Activity apps = top(4);
		assertTrue(apps instanceof MoreAppsActivity);
		WebView web = Ui.find(apps, R.apps.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The loaded address must match exactly, including the explicit port and the android type
		// parameter.
		assertEquals("http://mapi.vendor.example:80/tcm.php?mod=applications&ac=get_index&type=android", url);
		// The page is fetched by the test itself to check that the backend serves the "更多应用"
		// content at that address.
		assertTrue(page(url).contains("更多应用"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A true result means the app handles the link itself; here it hands the link to an
		// ACTION_VIEW intent instead of loading it in the WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.vendor.example/app.apk"));
		Intent link = shadowOf(Ui.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.vendor.example/app.apk", link.getDataString());

		shadowOf(Ui.app()).checkActivities(true); // a link no installed app takes
		// The market link still returns true even with no handler; the failure is reported by the
		// same error toast as the rating row.
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=com.vendor.app"));
		assertEquals(Ui.str(R.string.error_no_market), ShadowToast.getTextOfLatestToast());

		// Error code -2 passed to the client must swap the WebView out for the network-error view.
		client.onReceivedError(web, -2, "offline", url);
		assertEquals(View.VISIBLE, Ui.find(apps, R.apps.net_exception).getVisibility());
		assertEquals(View.GONE, web.getVisibility());
	}

	@Test
	public void aboutShowsTheBackendPageAndDialsItsNumbers() throws Exception {
		Ui.tap(Ui.find(more(), R.more.about));
		Activity about = top(4);
		assertTrue(about instanceof AboutActivity);
		WebView web = DiscountJobsTest.webOf(about);
		String url = shadowOf(web).getLastLoadedUrl();
		String version = VersionControllor.getVerName(Ui.app());
		// The URL is passed as the assertion message, so a failure shows the address that was
		// actually loaded.
		assertTrue(url, url.contains("mod=applications&ac=about") && url.endsWith("version=" + version));
		assertTrue(page(url).contains(version));

		// A tel link is handed to the dialer with ACTION_DIAL, which only opens the number and
		// does not place a call.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:021-50000001"));
		Intent dial = shadowOf(Ui.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:021-50000001", dial.getDataString());
	}

	/** exitApp ends in System.exit; cancelling the notifications is its last step before that, so the test stops there. */
	@Implements(NotificationManager.class)
	public static class StopBeforeExit extends ShadowNotificationManager {
		/**
		 * The exception propagates out of the dialog's click handler, which lets assertThrows
		 * catch it at the OK button.
		 */
		@Implementation
		protected void cancelAll() {
			throw new ExitReached();
		}
	}

	/**
	 * Unchecked, so it can pass through listener methods that declare no exceptions.
	 */
	static class ExitReached extends RuntimeException {
	}

	@Test
	@Config(shadows = StopBeforeExit.class)
	public void backOnATabRootAsksToExitTheApp() {
		Activity more = more();
		more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Ui.settle();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(Ui.str(R.string.prompt_exit_app), Ui.dialogText(exit));
		// The dismiss button has to close the dialog and leave the page running.
		Ui.tap(exit.findViewById(R.dialog.nav));
		assertFalse(exit.isShowing());
		assertFalse(more.isFinishing());

		more.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Ui.settle();
		View ok = ShadowDialog.getLatestDialog().findViewById(R.dialog.pos);
		assertThrows(ExitReached.class, ok::performClick);
		// The tab screen and the More page both have to be finishing once exit has been confirmed.
		assertTrue(tabs.isFinishing()); // every activity of the app is finished
		assertTrue(more.isFinishing());
		Intent service;
		// Drains started services until it finds one whose "cmd" extra is "stop"; service is null
		// when no such request was made.
		while ((service = shadowOf(Ui.app()).getNextStartedService()) != null && !"stop".equals(service.getStringExtra("cmd")))
			;
		assertNotNull(service); // and the location service told to stop
		assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void backOnTheMemberListAsksToExitToo() {
		tabs = Ui.tabs();
		// Tab 1's page is itself a BaseGroup, and its local activity manager holds the actual list
		// under the id "merchant_list".
		BaseGroup memberList = (BaseGroup) Ui.tapTab(tabs, 1); // the list page is itself a group holding the list
		Activity list = memberList.getLocalActivityManager().getActivity("merchant_list");
		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Ui.settle();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(Ui.str(R.string.prompt_exit_app), Ui.dialogText(exit));
		// This test has no StopBeforeExit shadow, so clicking OK would run the exit path to its
		// end; the test therefore checks only that a handler is attached.
		assertTrue(exit.findViewById(R.dialog.pos).hasOnClickListeners());
	}
}
