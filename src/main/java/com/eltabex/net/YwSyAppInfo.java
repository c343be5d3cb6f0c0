/*
 * Holds app and device details as public fields that become the common parameters of data
 * requests. A subclass fills the fields and defines getCommonParam and commonParamAsUri to return
 * them as a map or as an encoded string. instance() returns whatever subclass object has been
 * stored in _instance, or null before one is.
 */
package com.eltabex.net;

import android.content.Context;

import java.util.Map;

/**
 * 应用及设备基本信息抽象类，提供数据请求所带的公共参数
 */
public abstract class YwSyAppInfo
{
    public static final String LANG_CN = "zh_cn";
    public static final String LANG_EN = "en";
    public static final String LANG_TH = "th";
    /**
     * Protected, so only subclasses or this package can set it; instance() hands it back
     * unchanged.
     */
    protected static YwSyAppInfo _instance = null;
    /**
     * Defaults to "6", the same value as the EN region code below.
     */
    public String region = "6";
    public String language = "";
    public String area_code = "";
    public String gameId = "";
    public String clientKey = "";
    public String appVersion = "";
    public String nm = ""; //网络模式
    public String mno = ""; //运营商
    public String screenStr = "";
    public String did = "";
    public String deviceId = "";// 设备ID
    public String packageType = "";
    public String channel_id = "";//渠道号
    public String channelId = "";//渠道号
    public String serverId = "0";
    public String areaId = "0";
    public String os = "android";
    public String deviceType = "android";
    public String comeFrom = "0";
    public String display = "mobile";
    public String response_type = "token";
    public String osVersion = "";
    public String device = "";
    public String mediaId = "";
    public String appName = "";
    public int versionCode = 0;
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int regType = 0;
    public String androidId = "";
    public String advertisingId = "";
    public String afSiteId = "";
    public String newInstall = "";
    
    /**
     * Region codes in the same string form as region.
     */
    public static final String CN = "1";
    public static final String HK = "4";
    public static final String TH = "5";
    public static final String EN = "6";
    public static final String RU = "7";
    public static final String VN = "8";
    
    protected Context mContext;

    public static int TYPE_NAME = 0;
    public static int TYPE_GUEST = 1;
    public static int TYPE_PHONE = 2;
    public static String GAID_SDK = "gaid_sdk";
    /**
     * The same placeholder YwSyDataLog stores when the device id is null.
     */
    public static final String NO_DID = "0000000000000";
    
    /**
     * Key for the new-install flag, whose values are IS_NEW_INSTALL ("1") and NOT_NEW_INSTALL
     * ("0").
     */
    public static final String NEW_INSTALL = "new_install";
    public static final String IS_NEW_INSTALL = "1";
    public static final String NOT_NEW_INSTALL = "0";

    public static YwSyAppInfo instance() //	single instance
    {
        return _instance;
    }

    

    /**
     * 获取数据请求所带的基本参数
     * @return 基本参数
     */
    public abstract Map<String, String> getCommonParam();

    /**
     * 转换为网络传输格式
     * @return 参数串
     */
    public abstract String commonParamAsUri();


}
