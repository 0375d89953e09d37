/*
 * Describes a merchant entry shown to the user, with its stores, binding state and sort position,
 * and derives the prompt and button text from its merchant type. The entry takes part in
 * synchronisation through getIdentifier and exists, and an entry marked deleted reports that it
 * does not exist. Sorting uses sortIndex, and equality and hashing cover twelve fields, not all of
 * them. getButtonText always needs merchantType to be one of the three type constants. getPrompt
 * needs this as well, unless a non-empty prompt string has been stored.
 */
package com.norsato.tcm.domain;

import android.content.Context;
import android.text.TextUtils;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;

import java.io.Serializable;
import java.util.List;

public class TmpMerchant  implements   Serializable , ToSynchronise , Comparable<TmpMerchant>{

	/**
	 * These are the three accepted merchantType values. getPrompt and getButtonText throw
	 * IllegalArgumentException for any other value.
	 */
	public static final String MERCHANT_TYPE_GET = "get";
	public static final String MERCHANT_TYPE_BIND = "bind";
	public static final String MERCHANT_TYPE_BUY = "buy";
	
	public static final int MAX_SIZE = 10;
	
	private static final long serialVersionUID = 1L;

	private boolean bound;
	private String description;
	private String firstDescribe;
	private String id;
	private String name;
	private String newGet;
	private String oldGet;
	private String secondDescribe;
	private boolean showBirthday;
	/**
	 * Boxed so an entry may have no index; compareTo orders such entries as its javadoc describes.
	 */
	private Long sortIndex;
	private String thumbnailUrl;
	private String treatment;
	private String cardId;
	private List<Store> stores;
	/**
	 * Set through setDelete. exists() returns its negation.
	 */
	private boolean isDelete;
	private long createTime;
	private String merchantType;
	/**
	 * When non-empty, this text replaces the type-based prompt in getPrompt(Context).
	 */
	private String prompt;
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getFirstDescribe() {
		return firstDescribe;
	}
	public void setFirstDescribe(String firstDescribe) {
		this.firstDescribe = firstDescribe;
	}
	public String getMerchantType() {
		return merchantType;
	}
	public void setMerchantType(String merchantType) {
		this.merchantType = merchantType;
	}
	public String getSecondDescribe() {
		return secondDescribe;
	}
	public void setSecondDescribe(String secondDescribe) {
		this.secondDescribe = secondDescribe;
	}
	public boolean isShowBirthday() {
		return showBirthday;
	}
	public void setShowBirthday(boolean showBirthday) {
		this.showBirthday = showBirthday;
	}
	public String getOldGet() {
		return oldGet;
	}
	public void setOldGet(String oldGet) {
		this.oldGet = oldGet;
	}
	public String getNewGet() {
		return newGet;
	}
	public void setNewGet(String nowGet) {
		this.newGet = nowGet;
	}
	public boolean isBound() {
		return bound;
	}
	public void setBound(boolean bound) {
		this.bound = bound;
	}
	public String getTreatment() {
		return treatment;
	}
	public void setTreatment(String treatment) {
		this.treatment = treatment;
	}
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	public String getCardId() {
		return cardId;
	}
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public List<Store> getStores() {
		return stores;
	}
	public void setStores(List<Store> stores) {
		this.stores = stores;
	}
	
	/**
	 * The identifier required by Identifiable, through ToSynchronise, is the merchant id.
	 */
	@Override
	public String getIdentifier() {
		return id;
	}
	public Long getSortIndex() {
		return sortIndex;
	}
	public void setSortIndex(Long sortIndex) {
		this.sortIndex = sortIndex;
	}
	public String getPrompt() {
		return prompt;
	}
	public void setPrompt(String prompt) {
		this.prompt = prompt;
	}
	
	/**
	 * Mixes the same twelve fields that equals compares, in a fixed order with multiplier 31.
	 * Booleans add 1231 or 1237, and nulls add 0. cardId, stores, isDelete, createTime,
	 * merchantType and prompt are left out of both methods, so two entries that differ only in
	 * those are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Starting from 1, a true bound gives 31 * 1 + 1231 = 1262 before the next field is mixed
		// in. Overflow simply wraps.
		result = prime * result + (bound ? 1231 : 1237);
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		result = prime * result + ((firstDescribe == null) ? 0 : firstDescribe.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((newGet == null) ? 0 : newGet.hashCode());
		result = prime * result + ((oldGet == null) ? 0 : oldGet.hashCode());
		result = prime * result + ((secondDescribe == null) ? 0 : secondDescribe.hashCode());
		result = prime * result + (showBirthday ? 1231 : 1237);
		result = prime * result + ((sortIndex == null) ? 0 : sortIndex.hashCode());
		result = prime * result + ((thumbnailUrl == null) ? 0 : thumbnailUrl.hashCode());
		result = prime * result + ((treatment == null) ? 0 : treatment.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Using getClass rather than instanceof means a subclass instance never equals a
		// TmpMerchant, which keeps the relation symmetric.
		if (getClass() != obj.getClass())
			return false;
		TmpMerchant other = (TmpMerchant) obj;
		if (bound != other.bound)
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		if (firstDescribe == null) {
			if (other.firstDescribe != null)
				return false;
		} else if (!firstDescribe.equals(other.firstDescribe))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (newGet == null) {
			if (other.newGet != null)
				return false;
		} else if (!newGet.equals(other.newGet))
			return false;
		if (oldGet == null) {
			if (other.oldGet != null)
				return false;
		} else if (!oldGet.equals(other.oldGet))
			return false;
		if (secondDescribe == null) {
			if (other.secondDescribe != null)
				return false;
		} else if (!secondDescribe.equals(other.secondDescribe))
			return false;
		if (showBirthday != other.showBirthday)
			return false;
		if (sortIndex == null) {
			if (other.sortIndex != null)
				return false;
		} else if (!sortIndex.equals(other.sortIndex))
			return false;
		if (thumbnailUrl == null) {
			if (other.thumbnailUrl != null)
				return false;
		} else if (!thumbnailUrl.equals(other.thumbnailUrl))
			return false;
		if (treatment == null) {
			if (other.treatment != null)
				return false;
		} else if (!treatment.equals(other.treatment))
			return false;
		return true;
	}
	public boolean isDelete() {
		return isDelete;
	}
	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}
	/**
	 * Returns false once setDelete(true) has run, and true otherwise.
	 */
	@Override
	public boolean exists() {
		return !isDelete;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	/**
	 * A null argument or a null sortIndex on the argument puts this object after it. A null
	 * sortIndex on this object alone puts it first; two null sortIndexes are equal.
	 */
	@Override
	public int compareTo(TmpMerchant another) {
		if(another == null || another.getSortIndex() == null ){
			return another != null && getSortIndex() == null ? 0 : 1;
		}
		
		if(getSortIndex() == null){
			return -1;
		}
		
		// Ascending by sortIndex, e.g. 3 against 7 gives a negative number, so the lower index
		// comes first.
		return getSortIndex().compareTo(another.getSortIndex());
	}
	@Override
	public String toString() {
		return "TmpMerchant [name=" + name + ", id=" + id + "]";
	}
	
	
	/**
	 * Uses the stored prompt when it is non-empty. Otherwise it formats a type-specific resource:
	 * name is substituted into the text for bind and get, while buy uses a fixed string taken from
	 * MyApplication instead of the context passed in.
	 */
	public String getPrompt(Context context){
		String prompt;
		if(!TextUtils.isEmpty(this.prompt)){
			prompt = this.prompt;
		}else{
			// This is checked only when no stored prompt exists, so an entry with a prompt but no
			// type still returns normally.
			if(merchantType == null )
				throw new RuntimeException("How did you get here?");
			
			if(merchantType.equals(TmpMerchant.MERCHANT_TYPE_BIND)){
				// getString with a format argument puts name into the resource's placeholder; a
				// name of Cafe yields the bind text containing Cafe.
				prompt = context.getString(R.string.merchant_prompt_bind, name);
			}else if (merchantType.equals(TmpMerchant.MERCHANT_TYPE_GET)) {
				prompt = context.getString(R.string.merchant_prompt_get, name);
			}else if (merchantType.equals(TmpMerchant.MERCHANT_TYPE_BUY)){
				prompt = MyApplication.getContextString( R.string.merchant_prompt_buy);
			}else{
				throw new IllegalArgumentException("Not support merchant type:" + merchantType
						+ "!!Only can be 'get','price' and 'bind'.Check it pls!");
			}
		}
		
		return prompt;
	}
	
	/**
	 * Picks one of six resource strings. Unbound entries get the to-be action text and bound
	 * entries get the done-state text, and each varies by merchant type.
	 */
	public String getButtonText(){
		// A null type always throws here, because there is no stored text to fall back on, unlike
		// getPrompt.
		if(merchantType == null )
			throw new RuntimeException("How did you get here?");
		
		String buttonText;
		// An unbound get entry shows merchant_tobe_member; after setBound(true) it shows
		// merchant_be_member instead.
		if(!isBound()){
			if (merchantType.equals(TmpMerchant.MERCHANT_TYPE_GET)) {
				buttonText = MyApplication.getContextString(R.string.merchant_tobe_member);
			} else if (merchantType.equals(TmpMerchant.MERCHANT_TYPE_BIND)) {
				buttonText = MyApplication.getContextString(R.string.merchant_tobe_bind);
			} else if(merchantType.equals(MERCHANT_TYPE_BUY)){
				buttonText=MyApplication.getContextString(R.string.merchant_tobe_buy);
			}else{
				throw new IllegalArgumentException("Not support merchant type:" + merchantType
						+ "!!Only can be 'get','price' and 'bind'.Check it pls!");
			}
		}else{
			if (merchantType.equals(TmpMerchant.MERCHANT_TYPE_GET)) {
				buttonText = MyApplication.getContextString( R.string.merchant_be_member);
			} else if (merchantType.equals(TmpMerchant.MERCHANT_TYPE_BIND)) {
				buttonText = MyApplication.getContextString( R.string.merchant_be_bind);
			} else if(merchantType.equals(MERCHANT_TYPE_BUY)){
				buttonText = MyApplication.getContextString(R.string.merchant_be_buy);
			}else{
				throw new IllegalArgumentException("Not support merchant type:" + merchantType
						+ "!!Only can be 'get','price' and 'bind'.Check it pls!");
			}
		}
		return buttonText;
	}
}
