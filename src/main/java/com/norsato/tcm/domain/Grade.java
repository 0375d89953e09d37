/*
 * Evaluation of a consumption transaction. Taste, service and surroundings are Floats from 1 to 5
 * and the overall rating is 3, 4 or 5; each can be set or read as a Float, as a word ("one" to
 * "five", or "bad", "general", "good"), or as localized display text, and overall also takes
 * resource ids. setRate and getRate do the word conversion through reflection by field name, and
 * toString joins the localized texts into one sentence.
 */
package com.norsato.tcm.domain;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 该类用于代表消费交易的评价对象。
 *
 */
public class Grade {
	private String id;//消费交易id
	private Integer score;//历史消费评分
	
	private String answer;//想要对服务提供方说的话

	
	private Float taste;//口味评价
	private Float service;//服务评价
	private Float surrouding;//环境评价
	private Float overal;//总体评价 
	private String suggestion;//意见或建议
	
	public String getAnswer() {
		return answer;
	}
	public void setAnswer(String answer) {
		this.answer = answer;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Integer getScore() {
		return score;
	}
	public void setScore(Integer score) {
		this.score = score;
	}
	public String getTaste() {
		return getRate("taste");
	}

	public String getService() {
		return getRate("service");
	}

	public String getSurrouding() {
		return getRate("surrouding");
	}
	
	public String getOveral(){
		String str = null;
		// Only 3, 4 and 5 map to words, after truncation, so 4.6f gives "general" and other values
		// give null; a null overal throws.
		switch (overal.intValue()) {
		case 3:
			str = "bad";
			break;
		case 4:
			str = "general";
			break;
		case 5:
			str = "good";
			break;
		default:
			break;
		}
		return str; 
	}
	/**
	 * 可能的参数值：R.trans.grade_good, R.trans.grade_general, R.trans.grade_bad
	 * @param grade
	 */
	public void setOveral(int grade) {
		// Ids other than the three listed leave overal unchanged.
		switch (grade) {
		case R.trans.grade_good:
			this.overal = 5f;
			break;
		case R.trans.grade_general:
			this.overal = 4f;
			break;
		case R.trans.grade_bad:
			this.overal = 3f;
			break;
		default:
			break;
		}
		
	}

	public void setOveral(Float overal) {
		this.overal = overal;
	}

	public String getTasteStr() {
		// Shows the whole-number rating with the star unit, e.g. 4.0f gives "4" plus the unit;
		// taste must be set first.
		return taste.intValue()+MyApplication.getContextString(R.string.trans_detail_grade_star);
	}

	public void setTaste(Float taste) {
		this.taste = taste;
	}
	/**
	 * 可能的参数值：one,two,three,four,five
	 * @param taste
	 */
	public void setTaste(String taste) {
		// setRate finds setTaste(Float) by reflection, so renaming that setter or the field stops
		// the word form from working without any compile error.
		setRate(taste,"taste");
	}

	public String getServiceStr() {
		return service.intValue()+MyApplication.getContextString(R.string.trans_detail_grade_star);
	}

	public void setService(Float service) {
		this.service = service;
	}
	/**
	 * 可能的参数值：one,two,three,four,five
	 * @param service
	 */
	public void setService(String service) {
		setRate(service,"service");
	}

	public String getSurroudingStr() {
		return surrouding.intValue()+MyApplication.getContextString(R.string.trans_detail_grade_star);
	}

	public void setSurrouding(Float surrouding) {
		this.surrouding = surrouding;
	}
	
	/**
	 * 可能的参数值：one,two,three,four,five
	 * @param surrouding
	 */
	public void setSurrouding(String surrouding) {
		setRate(surrouding,"surrouding");
	}

	public String getSuggestion() {
		return suggestion;
	}

	public void setSuggestion(String suggestion) {
		this.suggestion = suggestion;
	}

	public String getOveralStr() {
		String str = null;
		switch (overal.intValue()) {
		case 3:
			str = MyApplication.getContextString(R.string.trans_grade_bad);
			break;
		case 4:
			str = MyApplication.getContextString(R.string.trans_grade_general);
			break;
		case 5:
			str = MyApplication.getContextString(R.string.trans_grade_good);
			break;
		default:
			break;
		}
		return str;
	}
	public void setOveral(String overalStr) {
		// Words other than bad, general and good leave overal unchanged; null input throws.
		if(overalStr.equals("bad")){
			this.overal = 3f;
		}else if(overalStr.equals("general")){
			this.overal = 4f;
		}else if(overalStr.equals("good")){
			this.overal = 5f;
		}
	}
	
	// 通过反射调用对应字段的 Float setter
	private void setRate(String rate,String fieldName){
		try {
			// Builds the setter name from the field name, e.g. "taste" gives "setTaste"; asking
			// for a Float parameter picks the Float overload, not the String one that called here.
			// Words match case-insensitively, unknown words leave the field unchanged, and
			// reflection errors are printed and swallowed.
			String methodName = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1,fieldName.length());
			Method m = getClass().getMethod(methodName, Float.class);
			if(rate.equalsIgnoreCase("one")){
				m.invoke(this, 1f);
			}else if(rate.equalsIgnoreCase("two")){
				m.invoke(this, 2f);
			}else if(rate.equalsIgnoreCase("three")){
				m.invoke(this, 3f);
			}else if(rate.equalsIgnoreCase("four")){
				m.invoke(this, 4f);
			}else if(rate.equalsIgnoreCase("five")){
				m.invoke(this, 5f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	private String getRate(String fieldName){
		try {
			// Reads the private field by name; a null value throws inside the try and returns
			// null, as does any value outside 1 to 5 after truncation, e.g. 2.9f gives "two".
			Field f = getClass().getDeclaredField(fieldName);
			f.setAccessible(true);
			Float f_value = (Float) f.get(this);
			switch (f_value.intValue()) {
			case 1:
				return "one";
			case 2:
				return "two";
			case 3:
				return "three";
			case 4:
				return "four";
				
			case 5:
				return "five";
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		// Overall, taste, service and surroundings must all be set, since the Str getters unbox
		// them; an overall outside 3 to 5 shows as "null".
		builder.append(MyApplication.getContextString(R.string.label_trans_grade_overall)).append(getOveralStr())
        .append("，")
		.append(MyApplication.getContextString(R.string.label_trans_grade_taste)).append(getTasteStr()).append("，")
		.append(MyApplication.getContextString(R.string.label_trans_grade_service)).append(getServiceStr()).append("，")
		.append(MyApplication.getContextString(R.string.label_trans_grade_surrounding)).append(getSurroudingStr()).append("。");
		// The suggestion sentence is added only when it is non-null and non-empty.
		if(suggestion != null && !suggestion.equals("")){
			builder.append(MyApplication.getContextString(R.string.trans_grade_feel)).append(suggestion).append("。");
		}
		return builder.toString();
	}
	
}
