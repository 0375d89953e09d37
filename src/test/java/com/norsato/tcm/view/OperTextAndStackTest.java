/*
 * Tests TabStack directly and BaseGroup through the Ui helpers, checking after every change that
 * the group's page stack and its flipper children agree. It then checks which TextView class and
 * text OperTextFactory returns for each transaction state. setUp puts a fresh User into
 * MyApplication.user before each test, so no test sees another's login.
 */
package com.norsato.tcm.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;
import com.norsato.tcm.TcmTestRunner;
import com.norsato.tcm.Ui;
import com.norsato.tcm.activity.BaseGroup;
import com.norsato.tcm.activity.MyCardItemActivity;
import com.norsato.tcm.domain.TabStack;
import com.norsato.tcm.domain.TransFeature;
import com.norsato.tcm.domain.Transaction;
import com.norsato.tcm.domain.User;
import com.norsato.tcm.factory.OperTextFactory;

/** Rules the card and transaction jobs rest on: a group's page stack and flipper, and the operation label of a transaction row. */
@RunWith(TcmTestRunner.class)
public class OperTextAndStackTest {
	private Context context;

	@Before
	public void setUp() {
		Ui.backend();
		MyApplication.user = new User();
		context = RuntimeEnvironment.getApplication();
	}

	// ---------------------------------------------------------------- TabStack and BaseGroup

	/** TabStack: empty top is null; the count to pop includes the id (1 on top, 0 when absent); popSome(id) pops down to and including it. */
	@Test
	public void stackCountsAndPopsDownToAnIdIncludingIt() {
		TabStack s = new TabStack();
		assertNull(s.top());
		for (String id : new String[] { "root", "a", "b", "c" }) {
			s.push(id);
		}
		// The count runs from the top down to the id, inclusive: with root, a, b, c, "c" gives 1
		// and "a" gives 3 (c, b, a).
		assertEquals(1, s.getTheSumToPop("c"));
		assertEquals(3, s.getTheSumToPop("a"));
		assertEquals(0, s.getTheSumToPop("x"));
		assertArrayEquals(new String[] { "c", "b" }, s.getTops(2));
		s.popSome("a");
		assertEquals(Arrays.asList("root"), s.getAll());
		assertEquals("root", s.top());
	}

	/** BaseGroup: pushes add a page each (a repeat of the top or of the last caller is ignored); back destroys the top and shows the one below. */
	@Test
	public void pushAndBackKeepFlipperAndStackInStep() {
		BaseGroup g = Ui.group(Ui.tabs(), 0);
		push(g, "a");
		push(g, "b");
		push(g, "c");
		assertEquals(Arrays.asList("home_main", "a", "b", "c"), g.stack.getAll());
		inStep(g);

		Activity c = Ui.page(g);
		g.switchActivity("c", page("c again"), Ui.page(g)); // already on top: ignored
		g.switchActivity("d", page("d"), g.lastActivity); // the same caller twice in a row: ignored
		assertEquals(4, g.stack.size());
		inStep(g);

		g.back(false);
		Ui.settle();
		assertEquals(Arrays.asList("home_main", "a", "b"), g.stack.getAll());
		// c was captured before back, so this shows that the popped page's activity itself was
		// destroyed, not merely hidden.
		assertTrue(c.isDestroyed());
		inStep(g);
	}

	/** BaseGroup: popSome(id) followed by a switch to id (as grading and the raffle return to the card) leaves one fresh page for id on the old ones. */
	@Test
	public void popSomeThenSwitchReplacesThePagesDownToTheId() {
		BaseGroup g = Ui.group(Ui.tabs(), 0);
		push(g, "a");
		push(g, "b");
		push(g, "c");
		Activity b = g.getLocalActivityManager().getActivity("b");
		Activity top = Ui.page(g);

		g.popSome("a");
		// The id repeats a popped one, so a fresh page carrying the new text takes its place; the
		// text asserted below proves the new intent is shown, not the old activity.
		g.switchActivity("a", page("a again"), R.anim.push_right_in, R.anim.push_right_out, true, top);
		Ui.settle();
		assertEquals(Arrays.asList("home_main", "a"), g.stack.getAll());
		// b lay between a and the old top, so its destruction shows that every popped page was
		// destroyed, not only the top one.
		assertTrue(b.isDestroyed());
		assertEquals("a again", Ui.text(Ui.page(g), R.mycard.treatment));
		inStep(g);
	}

	/**
	 * Switches from the current top page and settles, so each push leaves the flipper and the
	 * stack ready for inStep.
	 */
	private void push(BaseGroup g, String id) {
		g.switchActivity(id, page(id), Ui.page(g));
		Ui.settle();
	}

	private Intent page(String text) {
		return new Intent(context, MyCardItemActivity.class).putExtra("treatment", text);
	}

	/** One flipper child a page, and the page shown is the stack's top. */
	private static void inStep(BaseGroup g) {
		// The flipper's current view is compared by identity with the top page's decor view, so a
		// stale displayed index fails even when the counts match.
		assertEquals(g.stack.size(), g.containerFlipper.getChildCount());
		assertSame(Ui.page(g).getWindow().getDecorView(), g.containerFlipper.getCurrentView());
	}

	// ---------------------------------------------------------------- OperTextFactory

	/** OperTextFactory: state 0 rate, 2 raffle, 3 already rated (inert); backed out wins over any state; a deposit gets none. */
	@Test
	public void transactionStateChoosesTheLabel() {
		assertLabel(GradeText.class, R.string.trans_grade, record("0", false));
		assertLabel(RaffleText.class, R.string.raffle, record("2", false));
		TextView graded = assertLabel(AlreadyGradeText.class, R.string.trans_already_grade, record("3", false));
		assertFalse(graded.isClickable());

		// Backed out with state 2 still gives a plain red TextView, so the backout flag takes
		// effect whatever the state.
		TextView backedOut = assertLabel(TextView.class, R.string.trans_already_backout, record("2", true));
		assertEquals(Color.RED, backedOut.getCurrentTextColor());

		// A TYPE_PAY feature gets null rather than a view, so callers must allow for a row with no
		// label.
		assertNull(OperTextFactory.getOperText(context, null, TransFeature.newInstance(TransFeature.TYPE_PAY)));
	}

	/** OperTextFactory: any other state, or none, is rejected with the state in the message. */
	@Test
	public void unknownTransactionStateIsRejected() {
		// Both "1" and null must throw; string concatenation turns null into the text "null" in
		// the expected message.
		for (String state : new String[] { "1", null }) {
			try {
				OperTextFactory.getOperText(context, null, record(state, false));
				fail("state " + state + " accepted");
			} catch (IllegalArgumentException e) {
				assertEquals(context.getString(R.string.exception_arg_state_error) + ":" + state, e.getMessage());
			}
		}
	}

	private TextView assertLabel(Class<?> type, int text, TransFeature trans) {
		TextView v = OperTextFactory.getOperText(context, null, trans);
		// assertSame on the class, not instanceof, so a subclass of the expected label fails.
		assertSame(type, v.getClass());
		assertEquals(context.getString(text), v.getText().toString());
		return v;
	}

	private static Transaction record(String state, boolean backout) {
		// newInstance(TYPE_RECORD) yields a Transaction, whose state and backout flag the factory
		// reads.
		Transaction t = (Transaction) TransFeature.newInstance(TransFeature.TYPE_RECORD);
		t.setState(state);
		t.setBackout(backout);
		return t;
	}
}
