/*
 * Identifies a coupon merchant type by id, with its use-rule text and merchant label; equality and
 * hashing rely on id alone, and getIdentifier exposes that id for Identifiable.
 */
package com.norsato.tcm.domain;

import java.io.Serializable;

public class CouponMerchantType implements Identifiable, Serializable{
	
	
	private static final long serialVersionUID = 5261157845102420979L;
	
	public static final String TYPE_THIRDPART_MERCHANT = "1";//第三方商户卡优惠券
	public static final String TYPE_THIRDPART_MERCHANT_GET = "get";
	public static final String TYPE_THIRDPART_MERCHANT_SHOW = "show";
	
	public static final String TYPE_OUR_MEMBER = "2";//我行卡优惠券
	
	
	private String id;//门店类型id(“type”)
	private String useRule;//使用规则:门店类型适用的优惠券信息说明
	private String merchantsLabel;//属于该门店类型的商户id列表
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUseRule() {
		return useRule;
	}
	public void setUseRule(String useRule) {
		this.useRule = useRule;
	}
	
	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CouponMerchantType other = (CouponMerchantType) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	public String getMerchantsLabel() {
		return merchantsLabel;
	}
	public void setMerchantsLabel(String merchantsLabel) {
		this.merchantsLabel = merchantsLabel;
	}
	@Override
	public String getIdentifier() {
		return id;
	}
	
}
