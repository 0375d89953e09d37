/*
 * Holds the fields that record entries and payment entries share. newInstance picks the concrete
 * subclass from a type string, and compareTo orders entries newest first by their createTime text.
 * The type is fixed once, at construction.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * the base class for Deposit and Transaction POJO.
 *
 */
public class TransFeature implements Comparable<TransFeature>,Serializable{

	/**
	 * TYPE_ALL is not accepted by newInstance, which maps only record and pay.
	 */
	public static final String TYPE_ALL ="all";
	public static final String TYPE_PAY = "pay";
	public static final String TYPE_RECORD = "record";

	private static final long serialVersionUID = 1L;
	
	protected String createTime;
	protected Award award;
	protected Float amount;
	protected Float pay;
	protected String id;
	protected Store store;
	protected Card card;
	protected boolean backout;
	protected String backoutTime;
	protected boolean canRaffle;
	
	private String type;

	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public Award getAward() {
		return award;
	}
	public void setAward(Award award) {
		this.award = award;
	}
	public Float getAmount() {
		return amount;
	}
	public void setAmount(Float amount) {
		this.amount = amount;
	}
	public Float getPay() {
		return pay;
	}
	public void setPay(Float pay) {
		this.pay = pay;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Store getStore() {
		return store;
	}
	public void setStore(Store store) {
		this.store = store;
	}
	public Card getCard() {
		return card;
	}
	public void setCard(Card card) {
		this.card = card;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isBackout() {
		return backout;
	}
	public void setBackout(boolean backout) {
		this.backout = backout;
	}
	public boolean isCanRaffle() {
		return canRaffle;
	}
	public void setCanRaffle(boolean canRaffle) {
		this.canRaffle = canRaffle;
	}
	public String getBackoutTime() {
		return backoutTime;
	}
	public void setBackoutTime(String backoutTime) {
		this.backoutTime = backoutTime;
	}
	
	/**
	 * Compares another's createTime to this one's, which reverses natural order so the later time
	 * sorts first. If this holds "A" and another holds "B", the result is positive and this goes
	 * after. The comparison is by string, so createTime needs a format whose text order matches
	 * time order. A null createTime on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(TransFeature another) {
		if(this == null ){
			return 1;
		}
		
		// A null argument sorts after this entry.
		if(another == null){
			return -1;
		}
		return another.createTime.compareTo(createTime);
	}
	
	/**
	 * Protected, so instances come from newInstance or from the subclasses, which pass the type
	 * through.
	 */
	protected TransFeature(String type){
		this.type = type;
	}
	
	/**
	 * Maps record to Transaction and pay to Deposit. A null, all or any other value throws
	 * IllegalArgumentException.
	 */
	public static TransFeature newInstance(String type){
		TransFeature feature = null;
		
		if(type == null ){
			throw new IllegalArgumentException("The type passed in is null,have a check pls!");
		}
		
		if(TYPE_RECORD.equals(type)){
			feature = new Transaction(type);
		}else if (TYPE_PAY.equals(type)) {
			feature = new Deposit(type);
		}else{
			throw new IllegalArgumentException("The type passed in may be wrong,have a check pls!");
		}
		
		return feature;
	}
	
}
