/*
 * A serializable page of member merchants returned by a query. It holds the merchants on this
 * page, whether another page follows, and the page number and sort string the page was asked for
 * with. The sort can be written but is read back only through toString.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;
import java.util.List;

/**
 * One page of member merchants, the page number and sort it was asked with, and whether more
 * follow.
 */
public class TmpMerchantQueryResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<TmpMerchant> current;
	private boolean hasNext;
	private int curPage;
	/**
	 * An echo of the requested sort; it has no getter.
	 */
	private String sort;

	public List<TmpMerchant> getCurrent() {
		return current;
	}
	public void setCurrent(List<TmpMerchant> current) {
		this.current = current;
	}
	public boolean isHasNext() {
		return hasNext;
	}
	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}
	public int getCurPage() {
		return curPage;
	}
	public void setCurPage(int curPage) {
		this.curPage = curPage;
	}
	public void setSort(String sort) {
		this.sort = sort;
	}

	@Override
	public String toString() {
		// Prints the whole page through the list's own toString, alongside the paging fields.
		return "TmpMerchantQueryResult [current=" + current + ", hasNext=" + hasNext
				+ ", curPage=" + curPage + ", sort=" + sort + "]";
	}
}
