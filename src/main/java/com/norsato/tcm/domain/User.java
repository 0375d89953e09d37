/*
 * The signed-in account: its profile fields, the password and old password, an optional
 * third-party login pair, a push id and the cards the account holds. getIdentifier returns id, and
 * MyCardServiceImplOnline swaps in a new card list after each full card fetch. The static before13
 * flag belongs to the class, not to any user, so one write is seen by every reader for the rest of
 * the process.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;
import java.util.List;

public class User implements Identifiable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Set when the database is upgraded from a version older than 3.
	 */
	public static boolean before13;

	private String id;
	private String name;// 真实姓名
	private String alias;// 昵称
	private String tel;
	private String psw;
	private String oldPsw;
	private String sex;
	private String birthday;
	private String cipher;
	private String uid;// 第三方账号
	private String type;// 第三方类型: qq, sina, kaixin, renren
	private String contact;
	private String pushId;
	private List<Card> cards;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getPsw() {
		return psw;
	}
	public void setPsw(String psw) {
		this.psw = psw;
	}
	public String getOldPsw() {
		return oldPsw;
	}
	public void setOldPsw(String oldPsw) {
		this.oldPsw = oldPsw;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getCipher() {
		return cipher;
	}
	public void setCipher(String cipher) {
		this.cipher = cipher;
	}
	public String getUid() {
		return uid;
	}
	public String getType() {
		return type;
	}
	/**
	 * The third-party account and its type are always set together.
	 */
	public void setThirdparty(String uid, String type) {
		this.uid = uid;
		this.type = type;
	}
	public String getContact() {
		return contact;
	}
	public void setPushId(String pushId) {
		this.pushId = pushId;
	}
	/**
	 * Returns the held list itself. MyCardServiceImplOnline.getMyCards replaces it through
	 * setCards rather than changing the old list in place.
	 */
	public List<Card> getCards() {
		return cards;
	}
	public void setCards(List<Card> cards) {
		this.cards = cards;
	}

	@Override
	public String getIdentifier() {
		// A user is identified by id alone, so the third-party uid plays no part here.
		return id;
	}

	@Override
	public String toString() {
		// Prints only id, alias, tel, uid and type. The name, sex, birthday, both password fields,
		// cipher, contact, push id and cards are left out.
		return "User [id=" + id + ", alias=" + alias + ", tel=" + tel + ", uid=" + uid + ", type=" + type + "]";
	}
}
