/*
 * Records a page number that has been shown, together with how many items it held.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * A page already shown in a list: its number and how many items it held. Equal on the page
 * number only, so a page can be looked up without its size.
 */
public class PageInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int page;
	/**
	 * This stays 0 when the one-argument constructor is used.
	 */
	private int size;

	public PageInfo(int page) {
		this.page = page;
	}

	public PageInfo(int page, int size) {
		this.page = page;
		this.size = size;
	}

	@Override
	public int hashCode() {
		// The hash uses only page, to match equals. Page 2 hashes to 33 whatever its size.
		return 31 + page;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PageInfo other = (PageInfo) obj;
		return page == other.page;
	}
}
