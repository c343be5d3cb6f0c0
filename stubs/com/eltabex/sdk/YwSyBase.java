// Stand-in for the platform's base plugin, which a game ships as base.jar inside assets/base.zip and
// YwSyEngine.factory loads by name. The real base signs players in and takes payments (sign-in and billing
// services): neither is rebuilt here. Login only marks the player logged in, and pay answers unpaid.
package com.eltabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.eltabex.net.Helper;
import com.eltabex.net.RequestPermissionListenter;
import com.eltabex.net.YwHaiWaiListener;
import com.eltabex.net.YwSyAppInfo;
import com.eltabex.net.YwSyAuthListener;
import com.eltabex.net.YwSyEngine;
import com.eltabex.net.YwSyGameInfo;
import com.eltabex.net.YwSyLog;
import com.eltabex.net.YwSyTradeInfo;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

public class YwSyBase extends YwSyEngine
{
    public static final String SDK_VERSION = "1.0.0.0";
    /** the intent extra that carries WeChat's pay result code to YwWXPayEntryActivity */
    public static final String EXTRA_ERR_CODE = "errCode";

    private final Observable mObservable = new Observable()
    {
        @Override
        public void notifyObservers(Object data)
        {
            setChanged();
            super.notifyObservers(data);
        }
    };
    private boolean mLogin = false;
    /** true while a game's call runs the engine's own method, whose reflective call back lands here */
    private boolean mEngineCall = false;

    public YwSyBase(Activity activity, YwSyGameInfo gameInfo)
    {
        new AppInfo(activity, gameInfo);
    }

    public void openDevLog(boolean open)
    {
        YwSyLog.i("base openDevLog " + open);
    }

    public Observable getObservable()
    {
        return mObservable;
    }

    public void onNotifyChanged(Object data)
    {
        YwSyLog.i("base onNotifyChanged " + data);
    }

    public Object invokePlugin(Context context, String action, Object params)
    {
        YwSyLog.i("base invokePlugin " + action + " " + params);
        return "base " + action + " " + params;
    }

    @Override
    public void setServerId(String serverId)
    {
        if (mEngineCall)
        {
            YwSyLog.i("base setServerId " + serverId);
            return;
        }
        mEngineCall = true;
        try
        {
            super.setServerId(serverId);
        }
        finally
        {
            mEngineCall = false;
        }
    }

    @Override
    public void bindTmpAccount(Context context, YwHaiWaiListener listener)
    {
        if (mEngineCall)
        {
            YwSyLog.i("base bindTmpAccount: no account service in this stand-in");
            return;
        }
        mEngineCall = true;
        try
        {
            super.bindTmpAccount(context, listener);
        }
        finally
        {
            mEngineCall = false;
        }
    }

    @Override
    public void checkPermissions(Context context, String permissionKey, String explain, RequestPermissionListenter listener)
    {
        if (mEngineCall)
        {
            boolean granted = context.checkCallingOrSelfPermission(permissionKey) == PackageManager.PERMISSION_GRANTED;
            YwSyLog.i("base checkPermissions " + permissionKey + " granted " + granted);
            return;
        }
        mEngineCall = true;
        try
        {
            super.checkPermissions(context, permissionKey, explain, listener);
        }
        finally
        {
            mEngineCall = false;
        }
    }

    @Override
    public void logIn(Activity activity, YwSyAuthListener listener)
    {
        reportError(activity);
        mLogin = true;
        mObservable.notifyObservers("login");
        startDownLoadPlugin(activity, new Bundle());
    }

    @Override
    public void logOut(Activity activity)
    {
        mLogin = false;
        mObservable.notifyObservers("logout");
    }

    @Override
    public boolean isLogin()
    {
        return mLogin;
    }

    @Override
    public void showPayView(Activity activity, YwSyTradeInfo ywSyTradeInfo, DialogInterface.OnDismissListener onDismissListener)
    {
        YwSyLog.i("base showPayView: unpaid, no billing service in this stand-in");
        if (onDismissListener != null)
        {
            onDismissListener.onDismiss(null);
        }
    }

    @Override
    public String getSdkVersion()
    {
        return SDK_VERSION;
    }

    @Override
    public boolean switchScreen(Activity activity)
    {
        boolean landscape = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        return true;
    }

    @Override
    public void createRoleLog(Activity activity, String type, String roleInfo)
    {
        YwSyLog.i("base createRoleLog " + type + " " + roleInfo);
    }

    @Override
    public void serverLog(Activity activity, String serverType)
    {
        YwSyLog.i("base serverLog " + serverType);
    }

    @Override
    public void onSuccessPay()
    {
        YwSyLog.i("base onSuccessPay");
    }

    @Override
    public void onWXEntryActivityCreate(Context context, Intent intent)
    {
        YwSyLog.i("base onWXEntryActivityCreate: no WeChat sign-in in this stand-in");
    }

    @Override
    public void onWXPayEntryActivityCreate(Context context, Intent intent)
    {
        BaseResp resp = new BaseResp()
        {
            @Override
            public int getType()
            {
                return 5;
            }
        };
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
        ((IWXAPIEventHandler) context).onResp(resp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        YwSyLog.i("base onActivityResult " + requestCode + " " + resultCode);
    }

    /**
     * 公共参数，从设备读取
     */
    public static class AppInfo extends YwSyAppInfo
    {
        AppInfo(Context context, YwSyGameInfo gameInfo)
        {
            mContext = context;
            gameId = gameInfo.gameId;
            clientKey = gameInfo.clientSecret;
            try
            {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            channelId = Helper.getChannelId(context);
            channel_id = channelId;
            nm = Helper.getNM(context);
            osVersion = Build.VERSION.RELEASE;
            device = Build.MODEL;
            _instance = this;
        }

        @Override
        public Map<String, String> getCommonParam()
        {
            Map<String, String> param = new LinkedHashMap<String, String>();
            param.put("gameId", gameId);
            param.put("appVersion", appVersion);
            param.put("deviceId", deviceId);
            param.put("channelId", channelId);
            param.put("nm", nm);
            param.put("os", os);
            param.put("osVersion", osVersion);
            param.put("device", device);
            param.put("serverId", serverId);
            return param;
        }

        @Override
        public String commonParamAsUri()
        {
            StringBuilder sb = new StringBuilder();
            try
            {
                for (Map.Entry<String, String> e : getCommonParam().entrySet())
                {
                    if (sb.length() > 0)
                    {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
            }
            catch (UnsupportedEncodingException e)
            {
                throw new IllegalStateException(e);
            }
            return sb.toString();
        }
    }
}
