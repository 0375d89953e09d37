/*
 * A merchant message as a bean. unread and userId have setters only, so nothing here reads them
 * back.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * A message from a merchant to the user.
 */
public class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private String messageId;
	private String content;
	/**
	 * Kept as text. Nothing here parses it.
	 */
	private String time;
	/**
	 * A TmpMerchant reference, written along with the message when it is serialized.
	 */
	private TmpMerchant merchant;
	private boolean unread;
	private String userId;

	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public TmpMerchant getMerchant() {
		return merchant;
	}
	public void setMerchant(TmpMerchant merchant) {
		this.merchant = merchant;
	}
	public void setUnread(boolean unread) {
		this.unread = unread;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
