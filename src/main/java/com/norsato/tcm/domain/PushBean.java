/*
 * Serializable holder for one push payload: a message list, the transaction or deposit it
 * concerns, and a prompt text.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;
import java.util.List;

public class PushBean implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private List<Message> msgList;
	/**
	 * The field is typed as the TransFeature base, so either subclass returned by
	 * TransFeature.newInstance fits here.
	 */
	private TransFeature trans;
	private String msgPrompt;
	
	public TransFeature getTrans() {
		return trans;
	}
	public void setTrans(TransFeature trans) {
		this.trans = trans;
	}
	public List<Message> getMsgList() {
		return msgList;
	}
	public void setMsgList(List<Message> msgList) {
		this.msgList = msgList;
	}
	public String getMsgPrompt() {
		return msgPrompt;
	}
	public void setMsgPrompt(String msgPrompt) {
		this.msgPrompt = msgPrompt;
	}
	
	
	
}
