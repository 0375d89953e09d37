/*
 * Carries one page of messages. totalPage has a getter, but totalRow has only a setter.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;
import java.util.List;

/**
 * One page of messages with the totals the server reports.
 */
public class MsgQueryResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stored as passed. Serializing needs the list's own class to be Serializable, which the List
	 * interface does not promise.
	 */
	private List<Message> msgList;
	private int totalRow;
	private int totalPage;

	public List<Message> getMsgList() {
		return msgList;
	}
	public void setMsgList(List<Message> msgList) {
		this.msgList = msgList;
	}
	public void setTotalRow(int totalRow) {
		this.totalRow = totalRow;
	}
	public int getTotalPage() {
		return totalPage;
	}
	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
}
