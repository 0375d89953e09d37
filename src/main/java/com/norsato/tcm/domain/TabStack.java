/*
 * A last-in, first-out stack of activity ids kept in an ArrayList whose end is the top, so push,
 * pop and top all work at index size() - 1. The pop helpers work from the top down: getTheSumToPop
 * finds how deep an id lies, and popSome(String) pops that many ids, which leaves the stack just
 * below that id.
 */
package com.norsato.tcm.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The ids of the activities shown in a tab group, bottom first; the last one is on top.
 */
public class TabStack {
	private List<String> ids = new ArrayList<String>();

	public void push(String id) {
		ids.add(id);
	}

	/**
	 * Removes and returns the top id; null when empty.
	 */
	public String pop() {
		return ids.isEmpty() ? null : ids.remove(ids.size() - 1);
	}

	/**
	 * The top id; null when empty.
	 */
	public String top() {
		return ids.isEmpty() ? null : ids.get(ids.size() - 1);
	}

	public boolean contains(String id) {
		return ids.contains(id);
	}

	public int size() {
		return ids.size();
	}

	public void clear() {
		ids.clear();
	}

	public List<String> getAll() {
		// Returns the backing list itself, so a caller that adds to or removes from it changes the
		// stack.
		return ids;
	}

	/**
	 * How many ids lie from the top down to id, id included: 1 when id is on top, 0 when it is
	 * not in the stack.
	 */
	public int getTheSumToPop(String id) {
		// lastIndexOf picks the copy nearest the top when an id was pushed twice. With [a, b, c,
		// b], "b" gives 4 - 3 = 1 and "a" gives 4 - 0 = 4.
		int index = ids.lastIndexOf(id);
		return index < 0 ? 0 : ids.size() - index;
	}

	/**
	 * Pops sum ids.
	 */
	public void popSome(int sum) {
		for (int i = 0; i < sum; i++) {
			// pop() returns null on an empty stack, so a sum larger than size() just empties it.
			pop();
		}
	}

	/**
	 * Pops from the top down to id, id included.
	 */
	public void popSome(String id) {
		// An id not in the stack gives a sum of 0, so nothing is popped.
		popSome(getTheSumToPop(id));
	}

	/**
	 * The top sum ids, the topmost first.
	 */
	public String[] getTops(int sum) {
		// sum must not exceed size(). For [a, b, c] and sum 2 the result is {c, b}.
		String[] tops = new String[sum];
		for (int i = 0; i < sum; i++) {
			tops[i] = ids.get(ids.size() - 1 - i);
		}
		return tops;
	}
}
