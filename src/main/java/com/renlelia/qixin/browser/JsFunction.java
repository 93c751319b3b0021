/*
 * Holds the string names shared between page script and native code: the handler names JeWebView
 * registers on the bridge, the keys read from their JSON payloads, and a small set of allowed
 * values.
 */
package com.renlelia.qixin.browser;

public class JsFunction {

    // 拨号
    public static final String MAKE_CALL = "makeCallToNumber";

    // 发短信
    public static final String SEND_SMS = "sendSmsToNumber";

    // 启动相机
    public static final String OPEN_CAMERA = "openCamera";

    // 打开相册
    public static final String OPEN_ALBUM = "openAlbum";

    // 录制视频
    public static final String OPEN_VIDEO = "openVideo";

    // 退出当前Activity
    public static final String EXIT_WEBAPP = "exitWebApp";

    // 显示bar
    public static final String SHOW_BAR = "showBar";

    // 设定barColor
    public static final String SET_BAR_COLOR = "setBarColor";

    // 设定title
    public static final String SET_WEB_TITLE = "setWebTitle";

    // 恢复原有的MainBar
    public static final String MAIN_BAR_RE = "mainbarRe";

    // 设定主页按钮
    public static final String MAIN_BAR = "mainbar";

    // 获取联系人列表
    public static final String OPEN_CONTACT = "openContact";

    // 点击联系人
    public static final String OPEN_CONTACT_ITEM = "openContactItem";

    // 选择日期
    public static final String OPEN_DATE = "openDate";

    // 打开url
    public static final String OPEN_URL = "openUrl";

    // 打开Mail
    public static final String OPEN_MAIL = "openMail";

    // 获取GPS定位
    public static final String SET_GPS = "setGps";

    // 获取地址信息
    public static final String GET_LOCATION = "getLocation";



    /*---------------------------------------------*/
    /* 以下定义JS回调方法的参数 */


    public static final String PARAM_CALL_NUMBER = "callNumber";

    /**
     * Key for the message text in an SMS request; the number itself uses the callNumber key above.
     */
    public static final String PARAM_SMS_BODY = "body";

    /**
     * Keys for the flag, color and title parameters; the strings must match what the page sends in
     * its JSON.
     */
    public static final String PARAM_FLAG = "flag";

    public static final String PARAM_COLOR = "color";

    public static final String PARAM_TITLE = "title";

    // 选择类型
    public static final String PARAM_PICK_YTPE = "type";

    // 点击联系人
    public static final String PARAM_CONTACT_ID = "id";

    /**
     * Key for tenementId, sent alongside the contact id key.
     */
    public static final String PARAM_TENEMENT_ID = "tenementId";

    // 日期类型
    public static final String PARAM_DATE_TYPE = "type";

    // 日期格式
    public static final String PARAM_FORMAT = "format";

    // 是否可选多个
    public static final String PARAM_LIMIT = "limit";

    /**
     * Keys for the email and user parameters.
     */
    public static final String PARAM_MAIL = "email";

    public static final String PARAM_USER = "user";

    /**
     * Key for a default value. PARAM_DATE_TYPE and PARAM_PICK_YTPE share the string type, so which
     * meaning applies depends on the handler that reads it.
     */
    public static final String PARAM_DATE_DEFAULT = "default";

    /**
     * Key for the url parameter.
     */
    public static final String PARAM_URL ="url";


    /*======================*/
    /*     受限的Value定义   */

        //  "single"单选
    public static final String VALUE_SINGLE = "single";

    /**
     * These three strings are the allowed values under the restricted values heading, matching the
     * date type parameter.
     */
    public static final String VALUE_TIME = "time";
    public static final String VALUE_DATE = "date";
    public static final String VALUE_DATE_TIME = "dateTime";
}
