package com.norsato.tcm;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import com.norsato.tcm.activity.BaseGroup;
import com.norsato.tcm.activity.TabActivity;

/** Drives the app as a user would: the tab screen, its groups' pages, views found by id, and waiting on loaders. */
public final class Ui {
	public static final String[] TABS = { "tab_home", "tab_member", "account_balance", "tab_discount", "tab_more" };

	private Ui() {
	}

	/** Brings the backend replacement up unless it already runs. */
	public static void backend() {
		backend.Server.ensureRunning();
	}

	/** Runs the main looper until the condition holds, so background loaders can post back (10 s at most). */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Lets pending work settle for a moment. */
	public static void settle() {
		long end = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	public static TabActivity tabs() {
		TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
		settle();
		return tab;
	}

	public static BaseGroup group(TabActivity tab, int index) {
		return (BaseGroup) tab.getLocalActivityManager().getActivity(TABS[index]);
	}

	/** The page on top of a group's stack. */
	public static Activity page(BaseGroup group) {
		return group.getLocalActivityManager().getActivity(group.stack.top());
	}

	/** Finds a view by id anywhere below root, embedded windows included. */
	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View root, int id) {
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
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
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
}
