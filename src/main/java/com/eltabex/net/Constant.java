/*
 * Shared constants: the default channel id, the log tag used by YwSyLog, the environment codes
 * used by YwSyGameInfo, result codes, a password mask and the base SDK class name.
 */
package com.eltabex.net;

public class Constant
{
    public static final String DEAFULT_CHANNEL_ID = "11";
    public static final String TAG = "YwSySDK";
    public static final int ENV_DEVELOPE = 1; //开发环境
    public static final int ENV_PRODUCTION = 2; //生产环境
    public static final int CODE_SUCCESS = 1; //成功
    public static final int CODE_ERROR = 2; //错误
    public static final int CODE_AUTH_ERROR = 401; //auth错误
    public static final String PSW_MASK = "****************";
    /**
     * 基础SDK类名
     */
    public static final String BASE_SDK_CLASS = "com.eltabex.sdk.YwSyBase";

}
