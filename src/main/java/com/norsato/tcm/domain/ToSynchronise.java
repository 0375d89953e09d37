/*
 * Adds to Identifiable a check of whether the identified object still exists.
 */
package com.norsato.tcm.domain;

public interface ToSynchronise extends Identifiable{

	public boolean exists();
}
