// Stand-in for the platform's assistant plugin, which the API server hands out as assistant.zip and
// com.eltabex.net.Plugin loads by name. It keeps what it is told and answers invokePlugin with it.
package com.eltabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.eltabex.net.YwSyLog;

public class Plugin
{
    private String mName = "";
    private String mServerId = "0";

    public void init(Context context, Bundle bundle)
    {
        mName = bundle.getString("name");
        YwSyLog.i("plugin init " + mName);
    }

    public void setServerId(String serverId)
    {
        mServerId = serverId;
        YwSyLog.i("plugin setServerId " + serverId);
    }

    public void loadData(Activity activity)
    {
        YwSyLog.i("plugin loadData");
    }

    public void onNotifyChanged(Object data)
    {
        YwSyLog.i("plugin onNotifyChanged " + data);
    }

    public Object invokePlugin(Context context, String action, Object params)
    {
        return mName + " " + action + " " + params + " on server " + mServerId;
    }
}
