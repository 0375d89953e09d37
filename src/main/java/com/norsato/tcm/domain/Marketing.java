/*
 * A merchant's campaign as a bean. It holds ids, text, an image, a rule, a message, the flags
 * isJoin, hasBound, bund, display and update, and a remaining count. The marketing and update
 * fields have setters only.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * A marketing campaign of a merchant.
 */
public class Marketing implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String marketing;// the id the caller asked for
	private TmpMerchant merchant;
	private boolean isJoin;
	private boolean hasBound;
	private boolean bund;// 是否商户会员
	private boolean display;// 是否显示奖品
	private boolean update;
	private String detail;
	private String img;
	private String rule;
	private String message;
	/**
	 * Starts at 0L, and the setter takes a primitive long, so getSurplus never returns null.
	 */
	private Long surplus = 0L;// 剩余数量

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setMarketing(String marketing) {
		this.marketing = marketing;
	}
	public TmpMerchant getMerchant() {
		return merchant;
	}
	public void setMerchant(TmpMerchant merchant) {
		this.merchant = merchant;
	}
	public boolean isJoin() {
		return isJoin;
	}
	public void setJoin(boolean isJoin) {
		this.isJoin = isJoin;
	}
	/**
	 * setIsJoin and setJoin both write the same isJoin field, so either setter name fills it.
	 */
	public void setIsJoin(boolean isJoin) {
		this.isJoin = isJoin;
	}
	public boolean isHasBound() {
		return hasBound;
	}
	public void setHasBound(boolean hasBound) {
		this.hasBound = hasBound;
	}
	public boolean isBund() {
		return bund;
	}
	public void setBund(boolean bund) {
		this.bund = bund;
	}
	public boolean isDisplay() {
		return display;
	}
	public void setDisplay(boolean display) {
		this.display = display;
	}
	public void setUpdate(boolean update) {
		this.update = update;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public String getRule() {
		return rule;
	}
	public void setRule(String rule) {
		this.rule = rule;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public Long getSurplus() {
		return surplus;
	}
	public void setSurplus(long surplus) {
		this.surplus = surplus;
	}
}
