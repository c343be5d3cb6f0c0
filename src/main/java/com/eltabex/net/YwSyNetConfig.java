/*
 * Holds the server addresses as static fields. getInstance creates the object on first use. init
 * must run before the addresses are read, because it picks the development or production API base
 * from YwSyEngine.isDevelope().
 */
package com.eltabex.net;

import android.content.Context;

public class YwSyNetConfig {

    public final static boolean IS_TEST = false;
    public static String mApiSite;
    public static String mPluginConfigSite;
    public static String mDcsSite;
    private static YwSyNetConfig mYwNetConfig;


    public static YwSyNetConfig getInstance() {

        if (mYwNetConfig == null) {
            mYwNetConfig = new YwSyNetConfig();
        }
        return mYwNetConfig;
    }

    public void init(Context context) {

        if(YwSyEngine.isDevelope()){
            mApiSite = "https://api.demo.gamevendor.example/";
        }else{
            mApiSite = "https://api.gamevendor.example/";
        }

        // Built from the chosen base, so it follows the same environment, and ends in
        // "plugin/config?" so query parameters can be appended.
        mPluginConfigSite = mApiSite + "plugin/config?";
    }

}
