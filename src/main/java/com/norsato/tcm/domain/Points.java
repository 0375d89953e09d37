/*
 * Points that cannot be changed, stored with the unit text the server gives.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * Points with the unit the server names, shown as value followed by unit.
 */
public class Points implements Serializable {
	private static final long serialVersionUID = 1L;

	private int value;
	private String unit;

	public Points(int value, String unit) {
		this.value = value;
		this.unit = unit;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		// There is no separator: value 10 with unit "pts" prints "10pts", and a null unit prints
		// "10null".
		return value + unit;
	}
}
