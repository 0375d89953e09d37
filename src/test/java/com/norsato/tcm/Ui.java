/*
 * Provides the static helpers the job tests share to drive screens under Robolectric. Everything
 * hangs off TabActivity: tabs builds it, group picks one of its embedded groups by index into
 * TABS, and page takes the activity named by the top of that group's stack. Views are reached by a
 * depth-first search from a window's decor view. Every tap or tab change ends in settle, which
 * runs the main looper so results posted by loaders land before the next assertion. The account
 * helpers call UserServiceImpl directly against the backend replacement instead of going through
 * the screens.
 */
package com.norsato.tcm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.norsato.tcm.activity.BaseGroup;
import com.norsato.tcm.activity.TabActivity;
import com.norsato.tcm.domain.Card;
import com.norsato.tcm.domain.RegistRaffle;
import com.norsato.tcm.domain.TmpMerchant;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.service.impl.UserServiceImpl;
import com.norsato.tcm.util.MD5Utils;

/** Drives the app as a user would: the tab screen, its groups' pages, views found by id, and waiting on loaders. */
public final class Ui {
	/**
	 * The index into this array is the tab index used by group and tapTab. For example, 2 is the
	 * id "account_balance", the group the tests treat as my cards.
	 */
	public static final String[] TABS = { "tab_home", "tab_member", "account_balance", "tab_discount", "tab_more" };
	/**
	 * Shared, unsynchronised counter that newUser mixes into generated phone numbers, so two calls
	 * in the same millisecond still differ.
	 */
	private static int seq;

	private Ui() {
	}

	/** Brings the backend replacement up unless it already runs. */
	public static void backend() {
		backend.Server.ensureRunning();
	}

	/** Runs the main looper until the condition holds, so background loaders can post back (10 s at most). */
	public static boolean waitFor(BooleanSupplier condition) {
		// Wall-clock deadline. The looper is idled before each check, so a condition that is
		// already true, or becomes true once posted work runs, returns on the first pass without
		// sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a failure rather than retrying.
				return false;
			}
		}
		return false;
	}

	/** Lets pending work settle for a moment. */
	public static void settle() {
		// The condition only turns true after 300 ms, so this idles the main looper every 20 ms
		// for that whole time. The boolean result is ignored.
		long end = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	public static TabActivity tabs() {
		// setup drives the activity through creation to resumed; the settle then lets the tabs'
		// first loads post back.
		TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
		settle();
		return tab;
	}

	public static BaseGroup group(TabActivity tab, int index) {
		// The index must be 0 to 4; the cast fails if that tab's activity is not a BaseGroup.
		return (BaseGroup) tab.getLocalActivityManager().getActivity(TABS[index]);
	}

	/** The page on top of a group's stack. */
	public static Activity page(BaseGroup group) {
		// group.stack.top() gives the id under which the top page was started in the group's
		// LocalActivityManager.
		return group.getLocalActivityManager().getActivity(group.stack.top());
	}

	/** Finds a view by id anywhere below root, embedded windows included. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View root, int id) {
		// Pre-order depth-first search: the root is tested first, then each child subtree in
		// order, so the first match in layout order wins. The cast is unchecked, so a wrong T only
		// fails where the caller uses the result.
		if (root.getId() == id) {
			return (T) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = find(g.getChildAt(i), id);
				if (v != null) {
					return (T) v;
				}
			}
		}
		return null;
	}

	public static <T extends View> T find(Activity activity, int id) {
		return find(activity.getWindow().getDecorView(), id);
	}

	/** The texts of the visible TextViews below root, one a line. */
	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Both INVISIBLE and GONE prune the whole subtree, so text inside hidden containers is
		// never collected.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so blank fields add no empty lines.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** Taps a view and lets the work it starts settle. */
	public static void tap(View v) {
		v.performClick();
		settle();
	}

	/** Taps a button of the bottom bar and gives the page on top of its group. */
	public static Activity tapTab(TabActivity tab, int i) {
		// The child at index i must exist, which holds only while all five buttons are laid out. i
		// is passed as both position and id.
		GridView grid = find(tab, R.tab.gridview);
		assertNotNull(grid.getChildAt(i));
		grid.performItemClick(grid.getChildAt(i), i, i);
		settle();
		// Reads the group only after the settle, so the page returned is the one the tap switched
		// to.
		return page(group(tab, i));
	}

	/** Types text into the EditText with this id. */
	public static void type(Activity a, int id, String text) {
		((EditText) find(a, id)).setText(text);
	}

	/** The text of the TextView with this id. */
	public static String text(Activity a, int id) {
		return ((TextView) find(a, id)).getText().toString();
	}

	/** The texts of the page's visible TextViews, one a line. */
	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** Whether a visible TextView of the page shows this text. */
	public static boolean shown(Activity a, String text) {
		return texts(a).contains(text);
	}

	/** The message of a dialog built on the app's dialog layout. */
	public static String dialogText(Dialog d) {
		// Throws a ClassCastException or NullPointerException if the dialog has no TextView with
		// R.dialog.msg.
		return ((TextView) d.findViewById(R.dialog.msg)).getText().toString();
	}

	/** Whether the latest dialog is showing with this text. */
	public static boolean dialogSays(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Searches every visible TextView of the dialog, so a match in a title or button text
		// counts as well as one in the message.
		return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
	}

	/** Waits for a shown dialog whose view id holds matching text (the group's progress dialog may have come later). */
	public static Dialog waitDialog(int id, String regex) {
		// A one-element array is used because the lambda cannot assign a local variable; it
		// carries the matching dialog out of waitFor.
		Dialog[] d = new Dialog[1];
		// The regex becomes the failure message, and the whole dialog text must match it, not just
		// a part.
		assertTrue(regex, waitFor(() -> (d[0] = shownDialog(id, regex)) != null));
		return d[0];
	}

	private static Dialog shownDialog(int id, String regex) {
		// Scans every dialog shown so far, not just the latest, so a progress dialog shown
		// afterwards does not hide the one sought.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && text(d, id).matches(regex)) {
				return d;
			}
		}
		return null;
	}

	/** The text of the dialog's TextView with this id, or "" when it has none. */
	public static String text(Dialog d, int id) {
		View v = d.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	/** The row of this card in the my-cards grid, or -1. */
	public static int cardRow(Activity cards, String cardId) {
		GridView grid = find(cards, R.account.gridview);
		// Linear scan over the adapter's items, each cast to Card; the first item with an equal
		// card id wins.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (cardId.equals(((Card) grid.getAdapter().getItem(i)).getCardId())) {
				return i;
			}
		}
		return -1;
	}

	/** Taps this card in the my-cards grid once it is listed; gives its detail page. */
	public static Activity openCard(Activity cards, String cardId) {
		// The card list loads asynchronously, so the row is only looked up once it has appeared.
		assertTrue(waitFor(() -> cardRow(cards, cardId) >= 0));
		GridView grid = find(cards, R.account.gridview);
		// The item click is made with a null view and id 0. This relies on the grid's listener
		// using only the position.
		grid.performItemClick(null, cardRow(cards, cardId), 0);
		settle();
		// Reads the my-cards group from the tab activity the application holds, so it works
		// without the test keeping its own TabActivity.
		return page(group(app().getActivity(), 2));
	}

	/** The app under test. */
	public static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** A string resource, formatted with the args. */
	public static String str(int id, Object... args) {
		return app().getString(id, args);
	}

	/** Registers an account through the service, as the registration page does (code 1234 from the backend); the new account becomes the app-wide user with its password, as after a login. */
	public static RegistRaffle register(String phone, String psw) throws Throwable {
		UserServiceImpl service = new UserServiceImpl(app());
		// Both requests must return null; the first sends the SMS code with no code given, the
		// second submits the 1234 the backend accepts.
		assertNull(service.getValidcode(phone, null));
		assertNull(service.getValidcode(phone, "1234"));
		// Only the MD5 of the password is sent, never the plain text.
		return service.regist(phone, MD5Utils.getMD5(psw));
	}

	/** Logs in through the service, as the login page does; throws when the backend refuses the password. */
	public static User login(String phone, String psw) throws Throwable {
		User user = new User();
		user.setTel(phone);
		user.setPsw(MD5Utils.getMD5(psw));
		// login fills in the passed User. The assertion fails if no id came back, even when login
		// itself threw nothing.
		new UserServiceImpl(app()).login(user);
		assertNotNull(user.getId());
		return user;
	}

	/** Registers and logs in a new account (password 123456) whose phone starts with the prefix; with details and a card of m1 when asked. */
	public static User newUser(String prefix, boolean withCard) throws Throwable {
		// The prefix and the generated digits always make 11 characters in total.
		int digits = 11 - prefix.length();
		// For example, prefix "1358" leaves 7 digits. A time of 1700000000123 ms with seq 0 gives
		// 17000000001230 mod 10^7 = 1230, padded to "0001230", so the phone is "13580001230".
		String phone = prefix + String.format("%0" + digits + "d", (System.currentTimeMillis() * 10 + seq++) % (long) Math.pow(10, digits));
		register(phone, "123456");
		User u = login(phone, "123456");
		if (withCard) {
			// The details go onto the logged-in user object before the membership request.
			u.setName("钱七");
			u.setSex("male");
			u.setBirthday("1990-01-01");
			TmpMerchant m = new TmpMerchant();
			m.setId("m1");
			new UserServiceImpl(app()).toBeMember(m);
		}
		return u;
	}
}
