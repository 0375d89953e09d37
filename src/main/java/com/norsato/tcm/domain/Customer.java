/*
 * Declares no fields besides serialVersionUID, so an instance carries no data.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * The holder of a Card.
 */
public class Customer implements Serializable {
	private static final long serialVersionUID = 1L;
}
