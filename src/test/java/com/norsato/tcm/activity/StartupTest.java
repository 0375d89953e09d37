/*
 * Checks the start-up path: the first-run welcome pages, the entrance screen's auto-login and
 * version check, and the first page behind each tab button. Screens are not navigated for real;
 * each step reads the intent the previous activity queued on the application shadow and builds the
 * next activity from it. tabsStarted waits for and takes the next queued intent and requires it to
 * open TabActivity, so the tests consume intents strictly in order. fling feeds raw touch events
 * to drive the welcome pages' ViewFlipper.
 */
package com.norsato.tcm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.Ui;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.service.impl.UserServiceImpl;

/** J1 welcome pages, J2 start-up (auto-login, version check) and the first page of each tab. */
@RunWith(TcmTestRunner.class)
public class StartupTest {
	/**
	 * The Robolectric application, cast to MyApplication; its shadow holds the queue of started
	 * activities that the tests read.
	 */
	private MyApplication app;

	@Before
	public void setUp() {
		Ui.backend();
		// Resets the static user, so each test starts logged out.
		MyApplication.user = new User();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** J1: first run shows the welcome pages; swiping reaches the end page, whose "go" opens the entrance, which reaches the home page. */
	@Test
	public void firstRunWelcomePagesLeadToHome() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// On a first run, MainActivity's only started screen is the welcome pages.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(InstructionActivity.class.getName(), next.getComponent().getClassName());

		InstructionActivity welcome = Robolectric.buildActivity(InstructionActivity.class, next).setup().get();
		ViewFlipper flipper = Ui.find(welcome, R.instruction.viewFlipper);
		for (int i = 0; i < 4; i++) {
			// A fling from x=400 to x=100 moves left and advances one page.
			fling(welcome, 400, 100); // the fourth swipe at the end page changes nothing
		}
		// Pages run from 0 to 3: three forward swipes reach page 3, and the fourth does not move
		// past it.
		assertEquals(3, flipper.getDisplayedChild());
		// The opposite fling, from 100 to 400, goes back one page, from 3 to 2.
		fling(welcome, 100, 400);
		assertEquals(2, flipper.getDisplayedChild());

		Ui.tap(Ui.find(welcome, R.instruction.go));
		next = shadowOf(app).getNextStartedActivity();
		assertEquals(EntranceActivity.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(EntranceActivity.class, next).setup();
		// The entrance screen queues the tab screen's intent, and the tab screen is built from it
		// so it receives the same extras.
		TabActivity tab = Robolectric.buildActivity(TabActivity.class, tabsStarted()).setup().get();
		Ui.settle();
		assertTrue(Ui.page(Ui.group(tab, 0)) instanceof HomeActivity);
	}

	/** J2: a user saved by an earlier login is logged in at start-up; the my-cards tab then shows the cards. */
	@Test
	public void startUpLogsInTheSavedUser() throws Throwable {
		Ui.login("13800000001", "123456");
		Ui.settle();
		// The logged-in user is saved and then replaced with a blank one, so only the saved copy
		// can log the user in at start-up.
		new UserServiceImpl(app).saveUserInfo();
		MyApplication.user = new User();

		Robolectric.buildActivity(EntranceActivity.class).setup();
		Intent next = tabsStarted();
		// By the time the tab intent is queued, start-up has already restored the saved user's id.
		assertEquals("u1", MyApplication.user.getId());
		TabActivity tab = Robolectric.buildActivity(TabActivity.class, next).setup().get();
		Ui.settle();
		Ui.tapTab(tab, 2);
		assertTrue(Ui.page(Ui.group(tab, 2)) instanceof MyCardsActivity);
	}

	/**
	 * J2 version check (SD card present): no dialog while the installed version code is the backend's latest index
	 * (0); an older installed version shows the update dialog with the backend's version name, and "later" goes on to
	 * the tabs. Without an SD card no check runs.
	 */
	@Test
	public void backendVersionDecidesTheUpdateDialog() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Installed versionCode 0 matches the backend's latest index, so no dialog may appear.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		Robolectric.buildActivity(EntranceActivity.class).setup();
		tabsStarted();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// An older version code with the SD card removed: the check must be skipped, so still no
		// dialog.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = -1;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(EntranceActivity.class).setup();
		tabsStarted();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(EntranceActivity.class).setup();
		// With the card mounted again and the version still older, the dialog appears
		// asynchronously, so the test waits for it.
		assertTrue(Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.dialog_title_version, "1.0"), shadowOf(dialog).getTitle().toString());
		// No screen is started while the update dialog is waiting for an answer.
		assertNull(shadowOf(app).getNextStartedActivity());
		// Choosing "later" must go on to the tab screen.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		tabsStarted();
	}

	/** J2: the entrance coming back to the front during start-up (the user left and returned) checks once and opens the tabs once. */
	@Test
	public void entranceBackInFrontOpensTheTabsOnce() {
		// A full pause-to-resume cycle during start-up; the null check below proves that only one
		// tab intent was queued.
		Robolectric.buildActivity(EntranceActivity.class).setup().pause().stop().restart().start().resume();
		tabsStarted();
		Ui.settle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** J2 update: a download cut off partway gives no package to install. */
	@Test
	public void cutOffUpdateDownloadGivesNoPackage() throws Exception {
		// Port 0 lets the OS pick a free loopback port, and the backlog of 1 is enough for the
		// single request.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				// The server reads the request, sends only chunked-response headers, and closes
				// the socket when the try block ends, so the body ends before its first chunk.
				try (Socket s = server.accept()) { // the body's first chunk never comes
					s.getInputStream().read(new byte[4096]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes());
				} catch (IOException e) {
				}
			}).start();
			// The activity is created but not set up; it is needed only as the enclosing instance
			// for the inner DownloadTask.
			EntranceActivity entrance = Robolectric.buildActivity(EntranceActivity.class).get();
			// doInBackground runs directly on the test thread, so its null result is read
			// synchronously.
			assertNull(entrance.new DownloadTask().doInBackground("http://127.0.0.1:" + server.getLocalPort() + "/"));
		}
	}

	/** Each tab button opens its group's first page; logged out the my-cards tab shows the login page and More hides the password row, logged in the cards and the row show. */
	@Test
	public void tabsOpenTheirFirstPages() throws Throwable {
		TabActivity tab = Ui.tabs();
		// The array index is the tab index; while logged out, tab 2 opens UnloginActivity.
		Class<?>[] roots = { HomeActivity.class, MerchantMemberListActivity.class, UnloginActivity.class,
				ThirdpartMechantcAtivity.class, MoreActivity.class };
		for (int i = 0; i < roots.length; i++) {
			Ui.tapTab(tab, i);
			assertEquals(i, tab.getCurGroup());
			assertEquals(roots[i], Ui.page(Ui.group(tab, i)).getClass());
		}
		Activity more = Ui.page(Ui.group(tab, 4));
		assertEquals(app.getString(R.string.more_not_login), Ui.text(more, R.more.main_login_statu));
		assertEquals(View.GONE, Ui.find(more, R.more.psw).getVisibility());

		Ui.login("13800000001", "123456");
		Ui.settle();
		// A fresh tab screen is built after login, so tab 2 and the More page are created for the
		// logged-in user.
		tab = Ui.tabs();
		Ui.tapTab(tab, 2);
		assertEquals(MyCardsActivity.class, Ui.page(Ui.group(tab, 2)).getClass());
		Ui.tapTab(tab, 4);
		more = Ui.page(Ui.group(tab, 4));
		// Once logged in, the status label is empty.
		assertEquals("", Ui.text(more, R.more.main_login_statu));
		assertEquals(View.VISIBLE, Ui.find(more, R.more.psw).getVisibility());
	}

	/** Waits for the next screen started, which must be the tab screen. */
	private Intent tabsStarted() {
		// A one-element array lets the lambda store the intent it takes, since each poll of the
		// queue removes that intent; a wait that never succeeds fails with "no screen started".
		Intent[] next = new Intent[1];
		assertTrue("no screen started", Ui.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
		assertEquals(TabActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	private static void fling(Activity a, float fromX, float toX) {
		// One swipe takes 40 ms: down at fromX, a move at the midpoint, then up at toX, all at
		// y=300. For 400 to 100, the move is at x=250.
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}
}
