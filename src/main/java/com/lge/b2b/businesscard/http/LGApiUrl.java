/*
 * Holds the server base address and the endpoint paths. Each path starts with "/" and is relative,
 * except url_apk_download, which is already joined to the base.
 */
package com.lge.b2b.businesscard.http;

public class LGApiUrl {

    /** The card server: the JVM system property "bizcard.server", or this address. */
    public static final String url_base_url = System.getProperty("bizcard.server", "https://bizcard.example");
    public static final String url_login = "/API/login";
    public static final String url_checkagree = "/API/checkagree";
    public static final String url_agreeurl = "/API/agreeurl";
    public static final String url_changepw = "/API/changepw";
    public static final String url_user_register = "/API/reg";
    public static final String url_resetpw= "/API/resetpw";

    public static final String url_subsidiarylist = "/API/subsidiarylist";

    public static final String url_save = "/API/save";

    public static final String url_update = "/API/update";
    public static final String url_delete = "/API/delete";
    public static final String url_guideuserlist = "/API/guideuserlist";
    public static final String url_device = "/API/device";
    public static final String url_productlist = "/API/productlist";
    /**
     * Built from url_base_url when the class is initialized, so it reflects the property value at
     * that moment and never changes afterwards.
     */
    public static final String url_apk_download = url_base_url + "/resources/APP/bizcard.apk";
    public static final String url_checkcard = "/API/checkcard";

    public static final String url_privacy_userGuide= "/API/Privacy/userGuide";

}
