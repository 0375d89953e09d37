/*
 * Static form-input validators for Android screens. Each method checks one value, shows a Toast
 * built from a string resource when the check fails, and returns the outcome. Most format checks
 * first call isNull, which treats null or whitespace-only text as empty, and only then run a
 * regular expression on the untrimmed text. Every check returns as soon as something fails, so one
 * call shows at most one Toast.
 */
package com.norsato.tcm.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateUtils {
	/**
	 * 验证一个值是否为空，如果为空则给出提示信息并返回true<br>
	 * 提示信息会放入一个Toast中
	 * @param context 上下文
	 * @param label 变量，用来构建提示信息
	 * @param content 内容
	 * @return 是否为空
	 */
	public static boolean isNull(Context context, int label, String content) {
		// Formats validate_notnull with the label's own string, then delegates to the overload
		// that takes a ready prompt.
		return isNull(context, label, content, context.getString(R.string.validate_notnull, context.getString(label)));
	}
	
	/**
	 * 验证一个值是否为空，如果为空则给出提示信息并返回true<br>
	 * 提示信息会放入一个Toast中
	 * @param context 上下文
	 * @param label 变量，用来构建提示信息
	 * @param content 内容
	 * @param prompt 提示信息
	 * @return 是否为空
	 */
	public static boolean isNull(Context context, int label, String content,String prompt){
		boolean isNull = false;
		// The null test must come first because trim() is called on content. After trimming, "   "
		// counts as empty just like "" and null.
		if (content==null|| TextUtils.isEmpty(content.trim())) {
			showToast(context, prompt);
			isNull = true;
		}
		return isNull;
	}
	
	/**
	 * 显示ToastMessage信息
	 * @param context 上下文
	 * @param errMsg 要显示的内容
	 */
	private static void showToast(Context context, String errMsg) {
		Toast.makeText(context, errMsg,Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 验证多个值是否为空，如果有一个为空则给出提示信息并返回true<br>
	 * 提示信息会放入一个Toast中
	 * @param context Context
	 * @param labels 变量，用来构建提示信息
	 * @param contents 内容
	 * @return 是否为空
	 */
	public static boolean isNull(Context context, int[] labels,String[] contents) {
		// 检查参数长度是否相等，如果不相等，抛出非法参数异常
		if(labels.length!=contents.length){
			// Mismatched arrays are treated as a caller error and throw instead of showing a
			// Toast. With equal lengths, labels[i] names contents[i].
			throw new IllegalArgumentException(ContextUtils.getString(context, R.string.exception_arg_length_not_equal));
		}
		//统一检查
		for (int i = 0; i < labels.length; i++) {
			// Stops at the first empty value, so only that field's message appears. With contents
			// {"a", "", ""}, the Toast names labels[1] and labels[2] is never checked.
			if(isNull(context, labels[i], contents[i])){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断一个字符串是否是正确的手机号。<br>
	 * 判断出错的提示信息会放入一个Toast中
	 * @param context 上下文
	 * @param content 内容
	 * @return 是否是正确的格式
	 */
	public static boolean isPhone(Context context, String content) {
		if(!isNull(context, R.string.phone, content)){//如果非空，则判断内容格式
			// Accepts exactly 11 digits starting with 13, 14, 15 or 18. "13812345678" matches,
			// while "17012345678" and the 10-digit "1381234567" do not. " 13812345678" passes
			// isNull but fails here, because matching uses the untrimmed text.
			Pattern p = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(18[0-9]))\\d{8}$");//手机号码正则表达式
			Matcher m = p.matcher(content);
			if (!m.matches()) {
				showToast(context, ContextUtils.getString(context, R.string.validate_notphone));
				return false;
			}
		}else{//为空，返回false
			return false;
		}
		return true;
	}
	
	/**
	 * 判断一个字符串是否是正确的手机或email。<br>
	 * 判断出错的提示信息会放入一个Toast中
	 * @param context 上下文
	 * @param content 内容
	 * @return 是否是正确的格式
	 */
	public static boolean isEmailOrPhone(Context context, String content) {
		if(!isNull(context, R.string.phone, content)){//如果非空，则判断内容格式
			Pattern p1 = Pattern.compile("^((13[0-9])|(14[0-9])|(15[0-9])|(18[0-9]))\\d{8}$");//手机号码正则表达式
			Pattern p2 = Pattern.compile("^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$");//EMail正则表达式
			Matcher m  = p1.matcher(content);
			Matcher m2  = p2.matcher(content);
			if (!m.matches()&&!m2.matches()) {
				showToast(context, ContextUtils.getString(context, R.string.validate_notemail_or_phone));
				return false;
			}
		}else{//为空，返回false
			return false;
		}
		return true;
	}

	/**
	 * 判断一个字符串是否是正确的Email。<br>
	 * 判断出错的提示信息会放入一个Toast中
	 * @param context 上下文
	 * @param content 内容
	 * @return 是否是正确的格式
	 */
	public static boolean isEmail(Context context, String content) {
		if(!isNull(context, R.string.label_email, content)){//如果非空，则判断内容格式
			Pattern p = Pattern.compile("^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$");//EMail正则表达式
			Matcher m = p.matcher(content);
			if (!m.matches()) {
				showToast(context, ContextUtils.getString(context, R.string.validate_notemail));
				return false;
			}
		}else{//为空，返回false
			return false;
		}
		return true;
	}

	/**
	 * 判断一个字符串是否是正确的密码。<br>
	 * 密码只能包含字母和数字，并且长度在6到20之间<br>
	 * 判断出错的提示信息会放入一个Toast中
	 * @param context 上下文
	 * @param content 内容
	 * @return 是否是正确的格式
	 */
	public static boolean isPsw(Context context, String content,int label) {
		if(!isNull(context, label, content)){//如果非空，则判断内容格式
			// The character rule runs before the length rule, so "ab 1" gets the character
			// message, not the length one.
			Pattern p = Pattern.compile("^([0-9a-zA-Z])*$");//仅包含数字和字母的正则表达式
			Matcher m = p.matcher(content);
			if (!m.matches()) {
				showToast(context, ContextUtils.getString(context, R.string.validate_psw_char));
				return false;
			}
			// [\\d\\D] matches any character, so this is a pure length test of 6 to 20. "abc12"
			// (5) fails and "abc123" passes.
			p = Pattern.compile("[\\d\\D]{6,20}");//任意字符6到20的正则表达式，包括数字和字符
			m = p.matcher(content);
			if(!m.matches()){
				showToast(context, ContextUtils.getString(context, R.string.validate_psw_num));
				return false;
			}
		}else{//为空，返回false
			return false;
		}
		return true;
	}
	
	/**
	 * 判断一个字符串是否是正确的用户名。<br>
	 * 用户名只能由汉字、数字和字母组成<br>
	 * 判断出错的提示信息会放入一个Toast中
	 * @param context 上下文
	 * @param content 内容
	 * @param allowNull true时允许为空并校验格式，false时只判断非空
	 * @return 是否是正确的格式
	 */
	public static boolean isAlias(Context context, String content,boolean allowNull) {
		// With allowNull false, only emptiness is checked and any non-empty text is accepted. With
		// true, null or "" returns true silently, while whitespace-only text goes on to the
		// pattern and fails it.
		if(!allowNull){
			if(isNull(context, R.string.alias, content)){
				return false;
			}
		}else{
			if(TextUtils.isEmpty(content)){
				return true;
			}
			Pattern p = Pattern.compile("^([\u4e00-\u9fa5]|[0-9a-zA-Z])+$");//仅包含汉字、数字和字母的正则表达式
			Matcher m = p.matcher(content);
			if (!m.matches()) {
				showToast(context, ContextUtils.getString(context, R.string.validate_notalias));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 判断两次输入的密码是否一致，如果一致返回true，否则返回false<br>
	 * 不一致出错的提示信息会放入一个Toast中<br>
	 * @param context 上下文
	 * @param contentPsw_1 内容1
	 * @param contentPsw_2 内容2
	 * @return 是否一致
	 */
	public static boolean pswAgreed(Context context, String contentPsw_1,String contentPsw_2) {
		// Only the second entry is tested for emptiness. contentPsw_1 must be non-null because
		// equals is called on it. The comparison is case-sensitive, so "Abc123" and "abc123"
		// differ.
		if(TextUtils.isEmpty(contentPsw_2)){
			showToast(context, ContextUtils.getString(context,R.string.validate_psw_sec_null));
			return false;
		}
		if(!contentPsw_1.equals(contentPsw_2)){
			showToast(context, ContextUtils.getString(context, R.string.validate_psw_not_agreed));
			return false;
		}
		return true;
	}
	
	/**
	 * 判断一个字符串是否是正确的账号，如果正确返回true，否则返回false<br>
	 * 出错的提示信息会放入一个Toast中
	 * @param context 上下文
	 * @param cardNum 账号
	 * @return 是否是正确的账号
	 */
	public static boolean isCardNum(Context context, String cardNum) {
		if(!isNull(context, R.string.card, cardNum)){//如果非空，则判断内容格式
			// Exactly 16 digits, with no spaces or separators.
			Pattern p = Pattern.compile("^\\d{16}$");//16位数字的正则表达式
			Matcher m = p.matcher(cardNum);
			if (!m.matches()) {
				showToast(context, ContextUtils.getString(context,R.string.validate_notcard));
				return false;
			}
		}else{//为空，返回false
			return false;
		}
		return true;
	}
	
	/**
	 * 判断一个字符串是否是正确的验证码，如果正确返回true，否则返回false<br>
	 * 出错的提示信息会放入一个Toast中
	 * @param context 上下文
	 * @param code 验证码
	 * @return 是否是正确的验证码
	 */
	public static boolean isCode(Context context, String code) {
		boolean null_prompt = isNull(context, R.string.code, code);
		if(!null_prompt){//如果非空，则判断内容格式
			Pattern p = Pattern.compile("^\\d{4}$");//验证码正则表达式
			Matcher m = p.matcher(code);
			Pattern p2 = Pattern.compile("^\\d{6}$");//验证码2正则表达式
			Matcher m2 = p2.matcher(code);
			// Passes only exactly 4 or 6 digits: "1234" and "123456" pass, "12345" fails both
			// patterns.
			if (!m.matches()&&!m2.matches()) {
				showToast(context, ContextUtils.getString(context,R.string.validate_code_error));
				return false;
			}
		}else{//为空，返回false
			return false;
		}
		return true;
	}
	
	/**
	 * 判断一个字符串是否是正确的当前密码，如果不正确给出提示并返回false<br>
	 * 出错的提示信息会放入一个Toast中
	 * @param context 上下文
	 * @param psw 密码
	 * @return 是否和当前密码一致
	 */
	public static boolean isPswCorrect(Context context,String psw) {
		// Requires MyApplication.user to be set with a non-null password. A null psw simply fails
		// the equals test.
		if(MyApplication.user.getPsw().equals(psw)){
			return true;
		}else{
			showToast(context, ContextUtils.getString(context,R.string.validate_cur_not_agreed));
			return false;
		}
	}

	/**
	 * 判断评分RatingBar是否已选择
	 * @param context
	 * @param repay 评分值
	 * @param label 评分项名称，用来构建提示信息
	 * @return
	 */
	public static boolean isRateCorrect(Context context, Float repay, int label) {
		// intValue() truncates, so a rating of 0.5 counts as unselected while 1.0 passes. This
		// Toast uses LENGTH_LONG, unlike showToast.
		if(repay==null||repay.intValue()==0)
		{
			String prompt = context.getString(R.string.validate_grade_rate, context.getString(label));
			Toast.makeText(context, prompt, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * 根据服务器返回的是否有效验证码，提示
	 * @param context
	 * @param codeIsValid
	 * @return
	 */
	public static boolean isValidcode(Context context,boolean codeIsValid) {
		if(!codeIsValid){
			showToast(context, ContextUtils.getString(context,R.string.code_invalid));
		}
		return codeIsValid;
	}
	
	public static boolean isRealName(Context context,String realName) {
		// Empty or null names are optional and pass with no Toast. The isNull call below therefore
		// only rejects whitespace-only text such as "  ".
		if(TextUtils.isEmpty(realName)){
			return true;
		}
		if(isNull(context, R.string.name, realName)){
			return false;
		}else{
			Pattern p = Pattern.compile("^[\u4e00-\u9fffa-zA-Z]{1,10}$");
			Matcher m = p.matcher(realName);
			if (!m.matches()) {
				showToast(context, ContextUtils.getString(context,R.string.validate_not_real_name));
				return false;
			}
		}
		return true;
	}
}
