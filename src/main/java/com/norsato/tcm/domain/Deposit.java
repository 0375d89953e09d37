package com.norsato.tcm.domain;

public class Deposit extends TransFeature{

	/**
	 * Protected, so only subclasses and package classes can create it. type goes unchanged to
	 * TransFeature.
	 */
	protected Deposit(String type) {
		super(type);

	}
}
