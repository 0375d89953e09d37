/*
 * Declares a single accessor that returns an object's identifier string.
 */
package com.norsato.tcm.domain;

public interface Identifiable
{
	public String getIdentifier();
}
