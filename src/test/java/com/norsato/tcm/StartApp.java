/*
 * Drives the app from MainActivity through each screen it starts until a TabActivity is reached,
 * and fails if a screen starts nothing. Each step builds the next activity from the intent the
 * previous one started, lets it settle, and prints its class name and texts. The tab screen is
 * printed last, after one more settle.
 */
package com.norsato.tcm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.norsato.tcm.activity.InstructionActivity;
import com.norsato.tcm.activity.MainActivity;
import com.norsato.tcm.activity.TabActivity;
import com.norsato.tcm.R;

/**
 * The README's start: runs the manifest's launcher as the host would, with the backend replacement up,
 * follows the screens it opens (tapping "go" on the welcome pages, as a user would) and prints the texts
 * of each screen it reaches. Run it with the README's start command; plain `mvn test` leaves it out.
 */
@RunWith(TcmTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		// Runs before any activity is built.
		Ui.backend();
		Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (!(screen instanceof TabActivity)) {
			print(screen);
			if (screen instanceof InstructionActivity) {
				Ui.find(screen, R.instruction.go).performClick();
			}
			// A one-element array carries the intent out of the lambda, because a lambda cannot
			// assign a local variable.
			Intent[] next = new Intent[1];
			// getNextStartedActivity removes the intent it returns, so each started screen is
			// taken only once.
			if (!Ui.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)) {
				throw new AssertionError("no screen follows " + screen.getClass().getSimpleName());
			}
			// Built with the started intent, so the new activity sees its extras.
			screen = Robolectric.buildActivity(classOf(next[0]), next[0]).setup().get();
			Ui.settle();
		}
		Ui.settle();
		print(screen);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			// Needs an explicit intent: an implicit intent has no component, and getComponent
			// returns null here.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// A missing class fails the run like any other assertion.
			throw new AssertionError(e);
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		System.out.println(Ui.texts(screen.getWindow().getDecorView()));
	}
}
