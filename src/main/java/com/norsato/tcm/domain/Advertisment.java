/*
 * Holds one advertisement as a plain bean: its texts, images, sort order and what it links to.
 * getIdentifier returns the same id as getId. Because it is Serializable, every object stored in
 * its fields, including marketing and typeResult, must also be Serializable, or writing the
 * advertisement fails.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

/**
 * A home page advertisement. type tells what a tap opens; typeResult holds the parsed target
 * (Marketing, TmpMerchant, CouponMerchant or MarketRaffle).
 */
public class Advertisment implements Identifiable, Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String url;
	private String title;
	private String description;
	/**
	 * A plain long, so it is 0 until it is set.
	 */
	private long sortIndex;
	private String type;
	private String typeId;
	private String categoryLabel;
	private String merchantId;
	private boolean hasLink;
	private Marketing marketing;
	/**
	 * Declared as Object, so a reader must cast it to the class that type points to. Whatever is
	 * stored here must be Serializable for the advertisement to be written.
	 */
	private Object typeResult;
	private String listDescription;
	private String detailImage;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public long getSortIndex() {
		return sortIndex;
	}
	public void setSortIndex(long sortIndex) {
		this.sortIndex = sortIndex;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTypeId() {
		return typeId;
	}
	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}
	public String getCategoryLabel() {
		return categoryLabel;
	}
	public void setCategoryLabel(String categoryLabel) {
		this.categoryLabel = categoryLabel;
	}
	public String getMerchantId() {
		return merchantId;
	}
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
	/**
	 * Named getHasLink rather than isHasLink. It returns false until setHasLink(true) is called.
	 */
	public boolean getHasLink() {
		return hasLink;
	}
	public void setHasLink(boolean hasLink) {
		this.hasLink = hasLink;
	}
	public Marketing getMarketing() {
		return marketing;
	}
	public void setMarketing(Marketing marketing) {
		this.marketing = marketing;
	}
	public Object getTypeResult() {
		return typeResult;
	}
	public void setTypeResult(Object typeResult) {
		this.typeResult = typeResult;
	}
	public String getListDescription() {
		return listDescription;
	}
	public void setListDescription(String listDescription) {
		this.listDescription = listDescription;
	}
	public String getDetailImage() {
		return detailImage;
	}
	public void setDetailImage(String detailImage) {
		this.detailImage = detailImage;
	}

	@Override
	public String getIdentifier() {
		return id;
	}
}
