/*
 * A serializable link record that holds only a merchant id, given through its setter.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * Links a TmpMerchant to a city.
 */
public class TmpMerchantCity implements Serializable {
	private static final long serialVersionUID = 1L;

	private String merchantId;

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
}
