/*
 * Holds personal-profile strings plus string key constants; the class has no methods.
 */
package com.cyrovio.mailapp.mailapi.data;

public class SignatureAndPersonalInfo {
    // 个人资料
    // 联系信息字段
    public String name = "";
    /**
     * Like name, every string field starts as an empty string rather than null.
     */
    public String company = "";
    public String job = "";
    public String address = "";
    public String phone = "";
    public String other = "";
    // 个人信息字段
    public String birth = "";
    public String hobby = "";

    /**
     * String keys grouped as constants; nothing in this class uses them.
     */
    public static final  String PERSONAL_INFO = "personal_info_data";
    public static final  String PERSONAL_INFO_BIRTHDAY_YEAR = "personal_info_birthday_year";
    public static final  String PERSONAL_INFO_BIRTHDAY_MONTH = "personal_info_birthday_month";
    public static final  String PERSONAL_INFO_BIRTHDAY_MONTHDAY = "personal_info_birthday_monthday";
    public static final  String PERSONAL_INFO_INTEREST = "personal_info_interest";
    public static final String PERSONAL_INFO_SIGNATURE = "personal_info_signature";


}
