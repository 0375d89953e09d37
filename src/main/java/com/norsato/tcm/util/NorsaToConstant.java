/*
 * Holds fixed string and int values for the app in public static nested groups: tab ids and tags,
 * server query keys with mod and ac values, returned field names, receiver action strings, store
 * keys, intent flags, login kinds, payment plugin values and a default date. No member has state
 * or behaviour. Every field is a public static final compile-time constant, so the compiler copies
 * its value into each class that reads it, and a changed value takes effect there only after that
 * class is recompiled. The value, not the constant's name, is what gets sent, stored or compared,
 * and several constants in different groups hold the same text.
 */
package com.norsato.tcm.util;

/**
 * Serves only as a namespace. Top-level fields are read as NorsaToConstant.X and grouped ones as
 * NorsaToConstant.Group.X, with no instance needed since nothing here is an instance member.
 * Groups may reuse a field name with different text: ACTION_LOGIN is login in ApiConstant but
 * action_norsato_login in ReceiverConstant, so the group prefix decides which value is read.
 */
public class NorsaToConstant {
	/**
	 * Both values use hyphens where most other values in this class use underscores. A lookup by
	 * element or attribute name in XML compares the exact text, so a value rewritten as card_id or
	 * cardId would no longer match card-id.
	 */
	public static class BindCardLabel {
		public static final String XML_CARD_ID = "card-id";
		public static final String XML_CARD_LIST = "card-list";
	}

	/** 恒定常量 **/
	public static final String FILE_ROOT = "/norsato";
	/**
	 * ABOUT_URL below and ApiConstant.APP_LIST_URL write os=android and type=android as literal
	 * text instead of using TYPE_ANDROID, so changing this value does not change what those two
	 * URLs send.
	 */
	public static final String TYPE_ANDROID = "android";
	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
	/**
	 * AGREEMENT_URL and ABOUT_URL spell out their host in full and are not built from
	 * ApiConstant.HOST, PORT or PROJECT. A change to those constants leaves these two addresses
	 * untouched, and each must be edited on its own.
	 */
	public static final String AGREEMENT_URL = "http://www.vendor.example/agreement.html";
	/**
	 * Holds a single format slot, the %s after version=, and no other percent sign, so
	 * String.format fills it with one argument and needs no escaping. The argument's text becomes
	 * the version value; an int argument of 7 gives version=7. String.format with no argument
	 * throws MissingFormatArgumentException, and the string used without formatting keeps the
	 * literal %s in its query.
	 */
	public static final String ABOUT_URL = "http://api.vendor.example/tcm.php?mod=applications&ac=about&os=android&version=%s";

	/** 标签Id **/
	public static class TabIds {
		/**
		 * The five ids run from 0 to 4 with no gap and no repeat, so they can index a five-slot
		 * array or a zero-based tab position directly. A new id at 5 keeps that property, while
		 * reusing a taken number would make two tabs compare equal and skipping one would leave an
		 * empty slot.
		 */
		public static final int TAB_ID_HOME = 0;
		public static final int TAB_ID_MEMBER = 1; // tab id
		public static final int TAB_ID_ACCOUNT_BALANCE = 2; // tab id
		public static final int TAB_ID_DISCOUNT = 3; // tab id
		public static final int TAB_ID_MORE = 4; // tab id

		/**
		 * The string tags that follow are compared as text, so each must stay unique within
		 * TabIds; as written, every one is distinct. Several names do not spell out their values:
		 * TAB_HOME_ADOPT holds home_marketing_adopt, and TAB_DISCOUNT_MERCHANT_MEMBER_REGIST and
		 * TAB_DISCOUNT_MERCHANT_MEMBER_DETAIL hold discount_our_merchant_regist and
		 * discount_our_merchant_detail. A tag seen at run time must therefore be traced by value,
		 * not by name.
		 */
		public static final String TAB_HOME = "tab_home";// 优惠
		public static final String TAB_HOME_MAIN = "home_main";// 优惠活动列表(主页)
		public static final String TAB_HOME_LOGIN = "home_login";// 优惠活动的登录
		public static final String TAB_HOME_REGIST = "home_regist";// 优惠活动的注册
		public static final String TAB_HOME_MARKETING_SHOW = "home_marketing_show";// 优惠活动
		public static final String TAB_HOME_MERCHANTANDMEMBERBENEFITS_SHOW = "home_merchantandmemberbenefits_show";// 商家会员优惠
		public static final String TAB_HOME_MARKETING = "home_marketing";// 优惠活动列表
		public static final String TAB_HOME_MARKETING_CODE = "home_marketing_code";// 优惠活动的优惠券
		public static final String TAB_HOME_MARKETING_RULE = "home_marketing_rule";// 优惠活动的活动规则
		public static final String TAB_HOME_MARKETING_RAFFLE = "home_marketing_raffle";// 优惠活动的抽奖规则
		public static final String TAB_HOME_MARKETING_MERCHANT = "home_marketing_merchant";// 优惠活动的适用门店
		public static final String TAB_HOME_ADOPT = "home_marketing_adopt";

		public static final String TAB_MEMBER = "tab_member";// 会员卡
		public static final String TAB_MEMBER_UNLOGIN = "member_unlogin";// 会员卡未登录
		public static final String TAB_MEMBER_LOGIN = "member_login";// 会员卡已登录
		public static final String TAB_MEMBER_LIST = "member_list";// 会员卡列表
		public static final String TAB_MYCARD_ITEM = "mycard_item";// 我的会员卡商家卡和通卡共用的详细信息
		public static final String TAB_STORE_LIST = "store_list";// 门店列表，地图显示

		public static final String TAB_DISCOUNT = "tab_discount";// 折扣
		public static final String TAB_DISCOUNT_MAP = "discount_map";// 折扣地图显示版
		public static final String TAB_DISCOUNT_LIST = "discount_list";// 折扣列表显示版
		public static final String TAB_DISCOUNT_MAIN = "discount_main";// 折扣首页
		public static final String TAB_DISCOUNT_FILTER = "discount_filter";// 筛选
		public static final String TAB_DISCOUNT_SEARCH = "discount_search";// 搜索
		public static final String TAB_DISCOUNT_DETAIL = "discount_detail";// 商家详细信息
		public static final String TAB_DISCOUNT_USE_STORE = "discount_use_store"; // 适用该折扣的商家
		public static final String TAB_DISCOUNT_SUPPORTED_MERCHANT = "discount_supported_merchant";// 支持mycode折扣和积分折扣的商户列表
		public static final String TAB_DISCOUNT_THIRD_PART_MERCHANT = "discount_third_part_merchant";// 第三方的商户列表
		public static final String TAB_DISCOUNT_MERCHANT_LIST = "discount_merchant_list";// 我们的商户中有折扣的列表
		public static final String TAB_DISCOUNT_MERCHANT_MEMBER_DES = "discount_merchant_member_des";// 我们的商户中有折扣的商户的会员申请的介绍
		public static final String TAB_DISCOUNT_MERCHANT_MEMBER_REGIST = "discount_our_merchant_regist";// 我们的商户中有折扣的商户的会员申请注册页面
		public static final String TAB_DISCOUNT_MERCHANT_MEMBER_DETAIL = "discount_our_merchant_detail";// 我们的商户中有折扣的商户的会员申请返回页面
		public static final String TAB_DISCOUNT_SHARE = "discount_share";

		/**
		 * Account tags do not share one prefix. Besides the account_ values, the block below uses
		 * bare words such as bind and coupon and the more_, msg_, trans_ and my_ prefixes, so a
		 * prefix test on account_ would miss most of that block.
		 */
		public static final String TAB_ACCOUNT = "tab_account"; // 账户
		public static final String TAB_ACCOUNT_REGIST = "account_regist"; // 账户注册
		public static final String TAB_ACCOUNT_REGIST_SUC = "account_regist_suc"; // 注册成功
		public static final String TAB_ACCOUNT_RETRIEVE_PSW = "account_retrieve_psw"; // 找回密码
		public static final String TAB_ACCOUNT_LOGIN = "account_login"; // 登录
		public static final String TAB_EXTERNAL_LOGIN = "external_login"; // 第三方登录
		public static final String TAB_ACCOUNT_UNLOGIN = "account_unlogin"; // 未登录
		public static final String TAB_ACCOUNT_CARD_BALANCE = "account_card_balance"; // 年卡/次卡

		/** 账户管理 额外功能操作 **/
		public static final String TAB_ACCOUNT_BIND = "bind"; // 绑定卡列表页面
		public static final String TAB_ACCOUNT_BIND_MANAGE = "bind_manage"; // 绑定卡管理
		public static final String TAB_ACCOUNT_COUPON = "coupon"; // 优惠券
		public static final String TAB_ACCOUNT_BALANCE = "account_balance"; // 余额详情
		public static final String TAB_ACCOUNT_BILL = "account_bill"; // 账单详情
		public static final String TAB_ACCOUNT_CHECKOUT_STORE = "account_checkout_store"; // 店内结账
		public static final String TAB_ACCOUNT_CHECKOUT_MAIN = "account_checkout_main";// 外卖结账
		public static final String TAB_ACCOUNT_MORE_ABOUT = "more_about"; // 帮助
		public static final String TAB_ACCOUNT_MORE_ALIAS = "more_alias"; // 设置昵称
		public static final String TAB_ACCOUNT_MORE_APPS = "more_apps"; // 应用推荐
		public static final String TAB_ACCOUNT_MORE_CITY = "more_city"; // 切换城市
		public static final String TAB_ACCOUNT_MORE_DECLARE = "more_declare"; // 申明
		public static final String TAB_ACCOUNT_MORE_GRADE = "more_grade"; // 给我们评分
		public static final String TAB_ACCOUNT_MORE_LOGIN = "more_login"; // 已登录首页
		public static final String TAB_ACCOUNT_MORE_MAIN = "more_main"; // 更多首页
		public static final String TAB_ACCOUNT_MORE_PSW = "more_psw"; // 设置密码
		public static final String TAB_ACCOUNT_MORE_SHARE = "more_share"; // 分享给朋友
		public static final String TAB_ACCOUNT_MORE_SHARE_BIND = "more_share_bind"; // 分享给朋友
		public static final String TAB_ACCOUNT_MORE_UNAME = "more_uname"; // 设置姓名
		public static final String TAB_ACCOUNT_MORE_UNLOGIN = "more_unlogin"; // 未登录首页
		public static final String TAB_ACCOUNT_MSG_LIST = "msg_list"; // 推荐消息
		public static final String TAB_ACCOUNT_TRANS_DETAIL = "trans_detail"; // 流水详情
		public static final String TAB_ACCOUNT_TRANS_GRADE = "trans_grade"; // 评价
		public static final String TAB_ACCOUNT_TRANS_LIST = "trans_list"; // 流水列表
		public static final String TAB_ACCOUNT_CONTRACT = "account_contract"; // 合同
		public static final String TAB_ACCOUNT_TRANS_PAY = "trans_pay"; // 支付
		public static final String TAB_ACCOUNT_TRANS_DEPOSIT_DETAIL = "trans_deposit_detail"; // 充值记录
		public static final String TAB_ACCOUNT_TRANS_RAFFLE = "trans_raffle"; // 充值赠送明细
		public static final String TAB_ACCOUNT_DISCOUNT_DETAIL = "account_discount_detail"; // 优惠详细
		public static final String TAB_ACCOUNT_MY_DISCOUNT = "my_discount"; // 我的优惠
		public static final String TAB_ACCOUNT_CARD_DETAIL = "account_card_detail"; // 会员卡的详细项
		/** 账户管理 额外功能操作 **/

		public static final String TAB_CHECKOUT = "tab_checkout"; // 结账
		/**
		 * Apart from the group tag, checkout values start with checkout_. The tab_ prefix is used
		 * by seven tags in this class while only five TAB_ID_ ints exist, so no one-to-one pairing
		 * between tag and int follows from this class.
		 */
		public static final String TAB_CHECKOUT_UNBIND = "checkout_unbind"; // 结账未绑卡
		public static final String TAB_CHECKOUT_MAIN = "checkout_main"; // 外卖结账
		public static final String TAB_CHECKOUT_STORE = "checkout_store"; // 店内结账

		public static final String TAB_MORE = "tab_more"; // 更多
		public static final String TAB_MSG = "tab_msg"; // 推荐消息
	}

	/** 标签Id 结束 **/

	// 为算法向前端提供相关字段的常量
	public static class ApiConstant {

		/**
		 * HOST carries no port, path or trailing slash, so PORT and PROJECT can be appended
		 * straight after it.
		 */
		public static final String HOST = "http://api.vendor.example";
		public static final String PORT = ":80";
		public static final String PROJECT = "/tcm.php";
		/**
		 * A concatenation of constants is itself a constant expression, so BASE_URL is fixed at
		 * compile time as HOST followed by :80 and /tcm.php, with no query string. Parameters go
		 * after a question mark, in the mod= and ac= form that ABOUT_URL and APP_LIST_URL show.
		 * APP_LIST_URL writes :80/tcm.php as literal text rather than using PORT and PROJECT, so a
		 * change to either reaches BASE_URL but not APP_LIST_URL.
		 */
		public static final String BASE_URL = HOST + PORT + PROJECT;
		public static final String DIVIDER = "+";
		public static final String MOD_SYNC = "sync";
		/**
		 * ACTION is the query key ac, and the ACTION_ fields below are values for it, just as MOD
		 * further down is the key mod for the MOD_ values. ABOUT_URL and APP_LIST_URL each carry
		 * exactly one mod pair and one ac pair.
		 */
		public static final String ACTION = "ac";
		public static final String ACTION_GET_COUPON = "get_coupon";
		public static final String ACTION_GET_COUPONS = "get_coupons";
		public static final String ACTION_GET_CARD_DYNAMIC_KEY = "get_card_dynamic_key";
		public static final String ACTION_BOUND_CARD = "bound_card";
		public static final String ACTION_UNBOUND_CARD = "cancel_bound";
		public static final String ACTION_LOTTO = "lotto";
		public static final String ACTION_AWARD_TO_PRIZE = "award_to_prize";
		public static final String ACTION_NO_PRIZE = "no_prize";

		public static final String ACTION_GET_COUPONS_AND_ALL_PRODUCTS = "get_coupons_and_all_products";
		public static final String ACTION_GET_LAST = "get_last";
		public static final String ACTION_GET_INDEX = "get_index";
		public static final String ACTION_MESSAGE = "message";
		public static final String ACTION_GET_STORE = "get_store";
		public static final String ACTION_GET_ALL_CITY = "get_all_city";
		public static final String ACTION_TRANS = "trans";
		public static final String ACTION_FEEDBACK = "feedback";
		public static final String ACTION_SEND_EMAIL = "send_email";
		public static final String ACTION_DETAIL = "detail";
		public static final String ACTION_DETAIL_SHOW_ACTIVITY = "detail_show_activity";
		public static final String ACTION_GET_NEW_MEMBERS = "get_new_members";
		public static final String ACTION_UPDATE_MEMBER_INFO = "update_member_info";
		public static final String ACTION_GET_MARKETING = "get_marketing";
		public static final String ACTION_JOIN_MARKETING = "join_marketing";
		public static final String ACTION_DRAW_PRIZES = "draw_prizes";
		public static final String ACTION_GET_AREA = "get_area";
		public static final String ACTION_GET_CITY = "get_city";
		public static final String ACTION_SALES = "sales";
		public static final String ACTION_VALIDCODE = "validcode";
		public static final String ACTION_CHECK = "check";
		public static final String ACTION_LOGIN = "login";
		public static final String ACTION_REGISTER = "register";
		public static final String ACTION_LAST_VERSION = "last_version"; // 检测是否需要更新
		public static final String ACTION_RETRIEVE_PASSWORD = "retrieve_password"; // 重置密碼
		public static final String ACTION_IS_REGISTER = "is_register"; // 是否注册对应的参数
		public static final String ACTION_ANDROID_REGISTER = "android_register";
		public static final String ACTION_FIND_COLLECT = "find_collect";
		public static final String ACTION_TO_COLLECT = "to_collect";
		public static final String ACTION_TO_MEMBER = "to_member";
		public static final String ACTION_GET_MEMBERS = "get_members";
		public static final String ACTION_COUPON_DESCRIBE = "coupon_describe";
		public static final String ACTION_ALIPAY_TRADE = "alipay_trade";
		public static final String ACTION_GET_ACCOUNT = "get_account";
		public static final String ACTION_GET_ACCOUNT_FROM_SNS = "get_account_from_sns";
		public static final String ACTION_UPDATE_ACCOUNT = "update_account";
		public static final String ACTION_UPDATE_ACCOUNT_FOR_SNS = "update_account_for_sns";
		public static final String ACTION_CONFIRM_BILL = "confirm_bill";// 确认账单
		public static final String ACTION_GET_PRODUCT_DETAIL = "get_product_detail";
		public static final String ACTION_DETAIL_LOTTO = "detail_lotto";
		public static final String ACTION_ALIPAY_CHECK = "alipay_check";
		public static final String ACTION_ALIPAY_CALLBACK = "alipay_callback";
		public static final String ACTION_TO_COMMENT = "to_comment";
		public static final String ACTION_TO_PAY = "to_pay";
		public static final String ACTION_TO_NEW_MEMBER = "to_new_member";
		public static final String ACTION_TO_READ_COUNT = "to_read_count";
		public static final String ACTION_GET_PAY = "get_pay";
		public static final String ACTION_GET_MY_CARD = "get_my_card";
		public static final String ACTION_GET_MY_CARD_BALANCE = "get_my_card_balance";
		public static final String ACTION_USE_STORE = "use_store";
		public static final String ACTION_GET_PRODUCTS = "get_products";
		/**
		 * The name ends in STPRE while the value is find_can_trans_store, and the next field
		 * extends that same text with _for_coupon. A search through the code by the action text
		 * the server sees finds this field only by its value.
		 */
		public static final String ACTION_FIND_CAN_TRANS_STPRE = "find_can_trans_store";
		public static final String ACTION_FIND_CAN_TRANS_STORE_FOR_COUPON = "find_can_trans_store_for_coupon";
		public static final String ACTION_ACCOUNT_BALANCE = "account_balance";// 获取账户余额
		public static final String ACTION_CARD_INFO = "card_info";
		public static final String ACTION_GET_AREA_STORE = "get_area_store";
		public static final String ACTION_CONSUME_DETAIL = "consume_detail";
		public static final String ACTION_CONSUME_RECORD = "consume_record";
		public static final String ACTION_CONVERT_CONTENT = "convert_content";
		public static final String ACTION_SUBMIT_INVITE_CODE = "submit_invite_code";
		public static final String ACTION_GET_MESSAGE = "get_message";
		public static final String ACTION_GET_LIST = "get_list";
		public static final String ACTION_GET_MEMBER_CARD_DETAIL = "get_member_card_detail";

		/**
		 * Key values in this class mix snake_case, as page_size, with camelCase, as usedCoupon and
		 * couponName further down. Each is placed in a request as its exact text, so the value
		 * decides the key. Changing case or separators produces a different key even though the
		 * constant name stays the same.
		 */
		public static final String PARAM_PAGE = "page";
		public static final String PARAM_PAGE_SIZE = "page_size";
		public static final String PARAM_STATUS = "status";
		public static final String PARAM_SEX = "sex";
		public static final String PARAM_BIRTHDAY = "birthday";
		public static final String PARAM_CITY = "city";
		public static final String PARAM_ENVIRON = "environ";

		public static final String MOD = "mod";
		public static final String MOD_COUPON = "coupon";
		public static final String MOD_PRIZE = "prize";
		public static final String MOD_MARKET = "market";
		public static final String MOD_MERCHANT = "merchant";
		public static final String MOD_COLLECT = "collect";
		public static final String MOD_PAY = "pay";
		public static final String MOD_COMMENT = "comment";
		public static final String MOD_MESSAGE = "message";
		public static final String MOD_ACCOUNT = "account";
		public static final String MOD_IMAGE = "image";
		public static final String MOD_CONSUME = "consume";
		public static final String MOD_VERSION = "version";
		public static final String MOD_POLL = "poll";
		public static final String MOD_DAREA = "darea";
		/**
		 * Its value is couponCode, which the name does not suggest, and it is a different key from
		 * PARAM_COUPON_CODE, which holds coupon_code. The two differ by case and separator, so
		 * they are never interchangeable.
		 */
		public static final String PARAM_COUPON_TYPE = "couponCode";

		public static final String PARAM_CHANGE_USER_INFO = "change_user_info";
		public static final String PARAM_NOT_CHANGE = "notChange";

		public static final String PARAM_NAME = "name";
		public static final String PARAM_MOBILE = "mobile";
		public static final String PARAM_EMAIL = "email";
		public static final String PARAM_TOKEN = "token";
		public static final String PARAM_SCORE = "score";
		public static final String PARAM_COUPON_ID = "coupon_id";

		public final static String MSG_FLAG = "WYZC";
		public final static String ENCRYPT_KEY = "sn";
		public final static String ENCRYPT_KEY_MSG = "YOUR_ENCRYPT_KEY";

		/** 以下是传递的参数的相关字段 **/
		public static final String PARAM_SERVICE = "service";
		public static final String PARAM_ACCOUNT_ID = "account_id";
		public static final String PARAM_USED_COUPON = "usedCoupon";
		public static final String PARAM_USED_PREPAY = "usedPrepay";
		public static final String PARAM_USER = "user";
		public static final String PARAM_CREATE_TIME = "create_time";
		public static final String PARAM_STATUS_TO_CONFIRM = "to_confirm";
		/**
		 * The request key is _id with a leading underscore, while RETURN_ID holds plain id, so the
		 * request and returned keys differ here.
		 */
		public static final String PARAM_ID = "_id";
		public static final String PARAM_OLD_PASSWORD = "old_password";
		public static final String PARAM_TYPE = "type";
		public static final String PARAM_TYPE_ID = "type_id";
		public static final String PARAM_CAT = "cat";
		public static final String PARAM_SEARCH = "search";
		public static final String PARAM_OVERALL = "overall";
		public static final String PARAM_STEP = "step";
		public static final String PARAM_TASTE = "taste";
		public static final String PARAM_ALIAS = "nickname";
		public static final String PARAM_COUPON_CODE = "coupon_code";
		public static final String PARAM_COUPON_DESCRIBE = "coupon_describe";
		public static final String PARAM_COUPON_NAME = "couponName";
		public static final String PARAM_COUPON_NUM = "couponNum";
		public static final String PARAM_CONTENT = "content";
		public static final String PARAM_USED_POINT = "usedPoint";
		public static final String PARAM_TRANS_MONEY = "transMoney";
		public static final String PARAM_LO = "lo";
		public static final String PARAM_LA = "la";
		public static final String PARAM_MYLO = "mylo";
		public static final String PARAM_MYLA = "myla";
		public static final String PARAM_USE = "use";
		public static final String PARAM_VAL = "val";
		public static final String PARAM_TRANS_ID = "trans_id";
		public static final String PARAM_MERCHANT_ID = "merchant_id";
		public static final String PARAM_COMMENT_ID = "comment_id";
		public static final String PARAM_CONTACT = "contact";
		public static final String PARAM_TRUE_NAME = "true_name";
		public static final String PARAM_SHOW_STR = "show_str";
		public static final String PARAM_VALIDCODE = "validcode";
		public static final String PARAM_PSW = "password";
		public static final String PARAM_OUT_TRADE_NO = "out_trade_no";
		/**
		 * The key sent is code, not invite_code. It shares its text with RETURN_CODE, not with
		 * RETURN_INVITE_CODE, which holds invite_code.
		 */
		public static final String PARAM_INVITE_CODE = "code";
		public static final String PARAM_RMESSAGE = "rmessage";
		public static final String PARAM_RTRANS = "rtrans";
		public static final String PARAM_ENCRYPT = "sign";
		public static final String PARAM_MSERIAL = "mserial";
		public static final String PARAM_MTYPE = "mtype";
		public static final String PARAM_SNSMOBILE = "snsmobile";
		public static final String PARAM_MMODEL = "mmodel";
		public static final String PARAM_PID = "pid";
		public static final String PARAM_IMSI = "imsi";
		public static final String PARAM_CARD_ID = "card_id";
		/**
		 * Holds validcode, the same text as PARAM_VALIDCODE and ACTION_VALIDCODE, so the two
		 * PARAM_ constants name one and the same field and a request cannot carry them as two
		 * separate keys.
		 */
		public static final String PARAM_CARD_VALIDCODE = "validcode";

		public static final String PARAM_CASH = "cash";

		/** 以下是传递的参数的相关字段 **/

		/** 以下是返回的相关字段 **/
		public static final String RETURN_ADDRESS = "address";
		public static final String RETURN_EEROR_INFO = "info";
		/**
		 * The status values below are words compared as strings, not booleans: activate and
		 * nonActivate, yes and no. A test must compare with equals against these exact texts.
		 * nonActivate has a capital A, so a lowercase nonactivate would not match, and none of
		 * them matches true or false.
		 */
		public static final String RETURN_STATUS_ACTIVATE = "activate";
		public static final String RETURN_STATUS_NONACTIVATE = "nonActivate";
		public static final String RETURN_STATUS_YES = "yes";
		public static final String RETURN_STATUS_NO = "no";
		// 返回的状态
		public static final String RETURN_RESULT = "result";

		// VERSION
		public static final String APP_LIST_URL = HOST + ":80/tcm.php" + "?mod=applications&ac=get_index&type=android";

		/**
		 * RETURN_VERSION_NAME holds name, the same text as RETURN_NAME below, and
		 * RETURN_VERSION_CODE holds index, which its name does not suggest. Fields read through
		 * these constants are looked up under name and index.
		 */
		public static final String RETURN_VERSION_NAME = "name";
		public static final String RETURN_VERSION_CODE = "index";

		// account信息
		public static final String RETURN_UID = "uid";
		public static final String RETURN_PROMPT = "prompt";
		public static final String RETURN_NAME = "name";
		public static final String RETURN_INVITE_CODE = "invite_code";
		public static final String RETURN_HAS_BOUND = "has_bound";
		public static final String RETURN_BOUND_STATUS = "bound_status";
		public static final String RETURN_DISCOUNT_COUPON_BALANCE = "discount_coupon_balance";
		public static final String RETURN_GIFT_COUPON_BALANCE = "gift_coupon_balance";
		public static final String RETURN_POINT_BALANCE = "point_balance";
		public static final String RETURN_PREPAY_BALANCE = "prepay_balance";
		public static final String RETURN_PREPAY_DATE = "prepay_date";
		public static final String RETURN_CARD_MERCHANT_TIME = "card_merchant_time";
		public static final String RETURN_CARD_MERCHANT = "card_merchant";
		public static final String RETURN_COUPON_MERCHANT_TIME = "coupon_merchant_time";
		public static final String RETURN_M_TIP = "m_tip";
		public static final String RETURN_BACKOUT_TRANS_TIME = "backout_trans_time";
		public static final String RETURN_COUPON_MERCHANT = "coupon_merchant";
		public static final String RETURN_DESCRIBE = "describe";
		public static final String RETURN_AWARD_COUPON = "award_coupon";
		public static final String RETURN_AWARD_POINT = "award_point";
		public static final String RETURN_TRANS_POINT = "trans_point";
		public static final String RETURN_AWARD_PREPAY = "award_prepay";
		public static final String RETURN_TRANS_PREPAY = "trans_prepay";
		public static final String RETURN_TRANS_COUPON = "trans_coupon";
		public static final String RETURN_LABEL_COUPON = "merchants_label_coupon";

		// string信息
		public static final String RETURN_PORT = "port";
		public static final String RETURN_MESSAGE = "message";
		public static final String RETURN_CODE = "code";
		// 以逗号分隔的返回码列表
		public static final String RETURN_CODE_CONT_PAY = "51,504,503";
		public static final String RETURN_UPDATE_CONTENT = "update_content";
		public static final String RETURN_NEXT = "next";

		public static final String RETURN_AWARD_RESULT = "award_result";
		public static final String RETURN_AWARD_NUM = "award_num";
		public static final String RETURN_AWARD_ID = "award_id";
		public static final String RETURN_MAX_NUM = "max_num";
		public static final String RETURN_TRANS_CASH = "trans_cash";
		public static final String RETURN_TOTAL_PAGE = "total_page";

		public static final String RETURN_CURRENT = "current";
		public static final String RETURN_TOTAL_ROW = "total_row";
		public static final String RETURN_POINT_TOTAL = "point_total";
		public static final String RETURN_POINT_LAST_YEAR = "point_last_year";
		public static final String RETURN_POINT_THIS_YEAR = "point_this_year";
		public static final String RETURN_POINT_IS_CASH = "point_is_cash";
		public static final String RETURN_POINT_IS_FOREVER = "point_is_forever";
		public static final String RETURN_USE_RULE = "use_rule";
		public static final String RETURN_IS_GET = "is_get";

		public static final String RETURN_USE_STORE_NAME = "use_store_name";
		public static final String RETURN_PRODUCT_NAME = "product_name";
		public static final String RETURN_CARD_TYPE = "card_type";
		public static final String RETURN_TRANS = "trans";
		public static final String RETURN_TRANS_TIME = "trans_time";
		public static final String RETURN_PAY = "pay";
		public static final String RETURN_IS_BACKOUT = "is_backout";
		public static final String RETURN_IS_DELETE = "is_delete";
		public static final String RETURN_IS_COMMENT = "is_comment";
		public static final String RETURN_POINT_UNIT = "point_unit";
		public static final String RETURN_TRANS_AMOUNT = "trans_amount";
		public static final String RETURN_CREATE_TIME = "create_time";
		public static final String RETURN_TRANS_ID = "trans_id";
		public static final String RETURN_COMMENT_STATUS = "comment_status";
		public static final String RETURN_TYPE = "type";
		public static final String RETURN_TYPE_RESULT = "type_result";
		public static final String RETURN_MESSAGE_NUMBER = "message_number";
		public static final String RETURN_MESSAGE_TIME = "message_time";

		public static final String RETURN_COUPONS_TIME = "coupons_time";
		public static final String RETURN_COUPON_BALANCE = "coupon_balance";
		public static final String RETURN_STORE_NAME = "store_name";
		public static final String RETURN_MERCHANTS_LABEL = "merchants_label";
		public static final String RETURN_STORE_TIME = "store_time";
		public static final String RETURN_MERCHANTID = "merchantId";
		public static final String RETURN_CNAME = "cname";
		public static final String RETURN_ADDR = "addr";
		public static final String RETURN_PNAME = "pname";
		public static final String RETURN_CITY = "city";
		public static final String RETURN_RESPONSE = "response";
		public static final String RETURN_STATUS = "status";
		public static final String RETURN_RESPONSE_SUC = "success";
		public static final String RETURN_VALIDTIME = "validtime";
		public static final String RETURN_BEGINTIME = "begintime";
		public static final String RETURN_ENDTIME = "endtime";
		public static final String RETURN_NEW_TIME = "new_time";
		/**
		 * The returned key is card_random, and RETURN_LOGIN_CIPHER further down holds check_code.
		 * Neither value contains the word in its constant name, so lookups must go by these texts.
		 */
		public static final String RETURN_CIPHER = "card_random";

		public static final String RETURN_ACTION = "action";
		public static final String RETURN_DATA = "data";
		public static final String RETURN_COUPONS = "coupons";

		// 卡信息
		public static final String RETURN_PRICE = "price";
		public static final String RETURN_MONEY = "money";
		public static final String RETURN_COUPON_CODE = "coupon_code";
		public static final String RETURN_COUPON_DESCRIPTION = "description";
		// 返回的合作商户结构
		public static final String RETURN_HOST = "host";

		public static final String RETURN_STORE = "store";
		public static final String RETURN_TOTAL_NUM = "total_num";

		public static final String RETURN_DETAIL = "detail";
		public static final String RETURN_PERIODDATE = "perioddate";
		public static final String RETURN_NUM = "num";
		public static final String RETURN_URL = "url";
		public static final String RETURN_MARKETING = "marketing";
		public static final String RETURN_MERCHANT_NAME = "merchant_name";

		// 为前端提供相关数据字段常量
		public static final String RETURN_IMG = "img";
		public static final String RETURN_INTRODUCE = "introduce";
		public static final String RETURN_ID = "id";
		public static final String RETURN_NOWPRICE = "nowprice";
		public static final String RETURN_COMMENT = "comment";
		public static final String RETURN_LEVEL = "level";
		public static final String RETURN_VALIDDATE = "validdate";
		public static final String RETURN_STORES = "stores";
		public static final String RETURN_HOT = "hot";
		/**
		 * The four share keys below, kaixin, sina, qq and renren, cover the same four names that
		 * LoginConstant numbers 1 to 4. Here they are strings and there ints, in another order,
		 * with nothing in this class converting one to the other.
		 */
		public static final String RETURN_KAIXIN = "kaixin";
		public static final String RETURN_SINA = "sina";
		public static final String RETURN_QQ = "qq";
		public static final String RETURN_RENREN = "renren";
		public static final String RETURN_SHARE = "share";
		public static final String RETURN_LABEL = "label";
		public static final String RETURN_AWARD_SETTING = "award_setting";
		public static final String RETURN_AWARD_VALUE_NAME = "award_value_name";
		public static final String RETURN_SURPLUS = "surplus";
		public static final String RETURN_TOTAL_AMOUNT = "total_amount";
		public static final String RETURN_RULE = "rule";
		public static final String RETURN_COUPON_IS_ALL_STORE = "is_all_store";
		public static final String RETURN_ORDER_PARAMS = "order_params";

		public static final String RETURN_AWARD_IS_DISPLAY = "award_is_display";
		public static final String RETURN_LIMITED_MONEY = "limited_money";
		public static final String RETURN_TO_PRIZE = "to_prize";
		public static final String RETURN_IS_PRIZE = "is_prize";
		public static final String RETURN_IS_BOUND = "is_bound";
		public static final String RETURN_CAN_LOTTO = "can_lotto";
		public static final String RETURN_BOUND_CARD = "bound_card";
		public static final String RETURN_MERCHANT_LOGO = "merchant_logo";
		public static final String RETURN_SELL_COUNT = "sell_count";
		public static final String RETURN_DESCRIBE_IMG = "describe_img";
		public static final String RETURN_DETAIL_IMAGE = "detail_image";
		public static final String RETURN_NEW_GET = "new_get";
		public static final String RETURN_OLD_GET = "old_get";
		public static final String RETURN_PRODUCT_ID = "product_id";
		public static final String RETURN_PRESENT = "present";

		public static final String RETURN_POINT_X = "x";
		public static final String RETURN_POINT_Y = "y";
		public static final String RETURN_POINT = "point";
		public static final String RETURN_STORE_ID = "store_id";
		public static final String RETURN_LATITUDE = "latitude";
		public static final String RETURN_LONGITUDE = "longitude";

		public static final String RETURN_TITLE = "title";

		public static final String RETURN_CONTENT = "content";

		public static final String RETURN_SHOW_COUPON = "show_coupon";

		public static final String RETURN_FIRST_DESCRIBE = "first_describe";

		public static final String RETURN_SECOND_DESCRIBE = "second_describe";
		/**
		 * Holds description, the same text as RETURN_COUPON_DESCRIPTION, so both constants read
		 * one field. RETURN_DESCRIBE holds describe, a different key.
		 */
		public static final String RETURN_DESCRIPTION = "description";

		public static final String RETURN_COUPON_CODE_NOW_TIME = "now_time";

		/**
		 * Holds create_time, the same text as RETURN_CREATE_TIME and PARAM_CREATE_TIME, so all
		 * three name one field. The coupon-code neighbours use their own keys: the valid date is
		 * read from expire and the current time from now_time.
		 */
		public static final String RETURN_COUPON_CODE_CREATE_TIME = "create_time";

		public static final String RETURN_COUPON_CODE_VALIDDATE = "expire";
		public static final String RETURN_COUPON_CODE_SEC = "sec";

		public static final String RETURN_SORT_INDEX = "sort_index";

		public static final String RETURN_SHOW_BIRTHDAY = "show_birthday";

		public static final String RETURN_IS_UPGRADE = "is_upgrade"; // 判断app是否整体升级还是版本升级

		public static final String RETURN_IS_USE_AT_ONCE = "is_use_at_once";

		public static final String RETURN_COUPON_NAME = "coupon_name";
		/**
		 * Holds num, the same text as RETURN_NUM, while the request key PARAM_COUPON_NUM holds
		 * couponNum, so the request and returned keys differ here.
		 */
		public static final String RETURN_COUPON_NUM = "num";
		/**
		 * Holds merchant_id, as PARAM_MERCHANT_ID does, while RETURN_MERCHANTID holds merchantId.
		 * Those are two different keys, and a value stored under one is not found by looking up
		 * the other.
		 */
		public static final String RETURN_MERCHANT_ID = "merchant_id";
		public static final String RETURN_COUPON_TYPE_ID = "coupon_type_id";
		public static final String RETURN_VALID_VALUE = "valid_value";
		public static final String RETURN_VALID_TYPE = "valid_type";

		public static final String RETURN_COUPON_ID = "coupon_id";
		public static final String RETURN_SHORT_NAME = "short_name";
		public static final String RETURN_PHONE = "phone";
		public static final String RETURN_OTHER = "other";

		public static final String RETURN_LIMIT_CONDITION = "limit_condition";

		/**
		 * Holds status, the same text as RETURN_STATUS and PARAM_STATUS, so all three name one
		 * field.
		 */
		public static final String RETURN_COUPON_STATUS = "status";

		public static final String RETURN_IS_MERCHANT_MEMBER = "is_merchant_member";
		public static final String RETURN_IS_AUTO_BOUND = "is_auto_bound";

		public static final String RETURN_INIT_PWD = "init_pwd";

		public static final String RETURN_MARKETING_ID = "marketing_id";
		public static final String RETURN_TICKET = "ticket";

		public static final String RETURN_CONSUME = "consume";
		public static final String RETURN_PHONE_LOGO = "phone_logo";

		public static final String RETURN_BIG_IMG = "big_img";
		public static final String RETURN_SMALL_IMG = "small_img";

		public static final String RETURN_MQTT = "mqtt";
		public static final String RETURN_TARGET_PRE = "target_pre";

		public static final String RETURN_TO_REFRESH = "to_refresh";

		public static final String RETURN_LIST_DESCRIPTION = "list_description";

		public static final String RETURN_PRINT_DESCRIBE = "print_describe";

		public static final String RETURN_EXISTS_MARKETING = "exists_marketing";

		public static final String RETURN_IS_JOIN = "is_join";

		public static final String RETURN_TO_READ = "to_read";

		public static final String RETURN_REPLY = "reply";

		public static final String RETURN_LOGIN_CIPHER = "check_code";

	}

	/**
	 * URL_Q_OTAKEN_BASE ends at oauth_token= with nothing after it, so the token text is appended
	 * directly. Characters that carry meaning in a query, such as & or +, change the query if they
	 * appear unencoded in that token.
	 */
	public static class WeiboApiConstant {
		/** 腾讯微博授权Api **/
		public static final String URL_Q_OTAKEN_BASE = "https://open.t.qq.com/cgi-bin/authorize?oauth_token=";
	}

	/**
	 * Each action is a plain string matched exactly. All of them except
	 * ACTION_REFRESH_COUPON_MERCHANT_ADAPTER start with "action_norsato_", so a check by that
	 * prefix would miss that one.
	 */
	public static class ReceiverConstant {
		/**
		 * All values in this group are distinct, so no action string stands for two events, and a
		 * new one must keep that. Some names also appear in other groups, ACTION_LOGIN among them,
		 * so code must qualify them as ReceiverConstant.X to get these texts.
		 */
		public static final String ACTION_WEIBO_CHECK = "action_norsato_weibo_check";
		public static final String ACTION_BILL = "action_norsato_receiver_bill";
		public static final String ACTION_BIND = "action_norsato_receiver_bind";
		public static final String ACTION_BIND_OR_GET = "action_norsato_receiver_bind_or_get";
		public static final String ACTION_COUPON = "action_norsato_receiver_coupon";
		public static final String ACTION_LOGIN = "action_norsato_login";
		public static final String ACTION_CITY_SWITCH = "action_norsato_city_switch";
		public static final String ACTION_TMP = "action_norsato_load_tmp";
		public static final String ACTION_MSG = "action_norsato_receiver_msg";
		public static final String ACTION_CARD = "action_norsato_card";
		public static final String ACTION_REFRESH_CARD = "action_norsato_refresh_card";
		public static final String ACTION_REFRESH_CARD_STORE = "action_norsato_refresh_card_store";
		public static final String ACTION_REFRESH_CARD_MERCHANT = "action_norsato_refresh_card_merchant";
		public static final String ACTION_REFRESH_HOME = "action_norsato_refresh_home";
		public static final String ACTION_REFRESH_HOME_DETAIL = "action_norsato_refresh_home_detail";
		public static final String ACTION_REFRESH_COUPONS = "action_norsato_refresh_coupons";
		public static final String ACTION_REFRESH_COUPON_MERCHANTS = "action_norsato_refresh_coupon_merchants";
		public static final String ACTION_REFRESH_COUPON_MERCHANT_ADAPTER = "action_refresh_coupon_merchant_adapter";
		public static final String ACTION_REFRESH_TMP_MERCHANTS = "action_norsato_refresh_tmp_merchants";
		public static final String ACTION_REFRESH_CITY = "action_norsato_refresh_city";
		public static final String ACTION_REFRESH_MARKET = "action_norsato_refresh_market ";
		public static final String ACTION_SEND_MSG_STATUS = "action_norsato_send_msg_status";
		public static final String ACTION_DELIVERY_MSG_STATUS = "action_norsato_delivery_msg_status";
		public static final String ACTION_DOWNLOAD_STATUS = "action_norsato_download_status";

		public static final String ACTION_REFRESH_MERCHANT_MEMBERS = "action_norsato_refresh_merchant_members";

		public static final String ACTION_MARKET_RAFFLE = "action_norsato_market_raffle";

		public static final String ACTION_HAS_GOT_COUPON_CODE = "action_norsato_has_got_coupon_code";

		public static final String ACTION_BIND_WEIBO = "action_norsato_bind_weibo";

		public static final String ACTION_DISCOUNT_FILTER = "action_norsato_discount_filter";
		public static final String ACTION_HAS_CANCELED_DOWNLOAD = "action_norsato_has_canceled_download";
		public static final String ACTION_HAS_GOT_CARD_AND_MARKETING = "action_norsato_has_got_card_and_marketing";
	}

	/** SP中储存的相关内容 **/
	public static class SpConstant {
		/**
		 * SP_FILE_NAME names the store, and the other fields are keys within it, all distinct as
		 * written. Saved entries stay under the text they were written with, so changing a key's
		 * value leaves earlier entries unread. Giving two fields one value would make them
		 * overwrite each other.
		 */
		public static final String SP_FILE_NAME = "norsato";
		public static final String R_MESSAGE = "r_message";
		public static final String R_TRANS = "r_trans";
		public static final String POLL_NOT_FINISHED = "poll_not_finished";
		public static final String POLL_BILL_NOT_FINISHED = "poll_bill_not_finished";
		public static final String EMAIL = "email";
		public static final String USER_PSW = "user_psw";
		public static final String USER_MOBILE = "user_mobile";
		public static final String MQTT_HOST = "mqtt_host";
		public static final String MQTT_TARGET = "mqtt_target";
		public static final String MQTT_PORT = "mqtt_port";
		public static final String CARD_UPDATE_TIME = "card_update_time";
		public static final String CARD_NEW_ITEMS_ALL = "card_new_items_all";
		public static final String CARD_NEW_ITEMS_CLICKED = "card_new_items_clicked";
		public static final String COUPON_UPDATE_TIME = "coupon_update_time";
		public static final String COUPON_NEW_ITEMS_ALL = "coupon_new_items_all";
		public static final String COUPON_NEW_ITEMS_CLICKED = "coupon_new_items_clicked";
		public static final String COUPON_MERCHANT_NEW_ITEMS_ALL = "coupon_merchant_new_items_all";
		public static final String COUPON_MERCHANT_NEW_ITEMS_CLICKED = "coupon_merchant_new_items_clicked";
		public static final String PAY_CLICK_TIME = "pay_click_time";
		public static final String LAST_CITY = "last_city";
		public static final String PROMPT_CIPHER = "prompt_cipher";
	}

	/** 传递Tab相关参数信息的相关关键key **/
	public static class IntentFlags {
		/**
		 * FLAG_RETREIVE holds retrieve, spelled differently from its name, so code that compares
		 * against literal text must use retrieve. FLAG_BIND holds bind, the same text as
		 * TabIds.TAB_ACCOUNT_BIND, and equals treats the two as one value.
		 */
		public static final String FLAG_BIND = "bind";
		public static final String FLAG_REGIST = "regist";
		public static final String FLAG_RETREIVE = "retrieve";
	}

	/**
	 * The values start at 1, so an int left at its default 0 matches none of them. They are plain
	 * ints, so nothing here stops a value outside 1 to 4 from being passed where one of these is
	 * expected, and a switch over them needs a default branch for that case.
	 */
	public static class LoginConstant {
		public static final int QQLOGIN = 1;
		public static final int SINA = 2;
		public static final int RENREN = 3;
		public static final int KAIXIN = 4;
	}

	public static class AlipayConstant {
		/**
		 * PAY_STATUS_OK is the string 9000, not an int, so it has to be compared with equals
		 * against a status string. == compares references, and the int 9000 is a different type.
		 */
		public static final String PAY_STATUS_OK = "9000";
		public static final String ALIPAY_PLUGIN_NAME = "alipay_plugin223_0309.apk";
		public static final String SERVER_URL = "https://msp.alipay.com/x.htm";

	}

	/**
	 * Together the three give 1980, month 0, day 1. MONTH 0 suits APIs that count months from
	 * zero, such as java.util.Calendar and the platform DatePicker, where it is the first month.
	 * An API that counts from one, such as java.time.LocalDate.of, throws DateTimeException for
	 * month 0.
	 */
	public static class DateConstant {
		public static final int YEAR = 1980;
		public static final int MONTH = 0;
		public static final int DAY = 1;
	}
}
