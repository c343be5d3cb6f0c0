/*
 * Keeps one process-wide plugin object created by reflection and forwards calls to it by method
 * name. initParam must run first with a loaded class loader. Until then, and whenever a lookup or
 * call throws, each forwarding method does nothing and returns null. All calls go through invoke,
 * which looks up a public method with the exact parameter types on every call.
 */
package com.eltabex.net;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import dalvik.system.DexClassLoader;

/**
 * 助手插件：载入后通过反射调用插件的方法，未载入时不做任何事
 */
public class Plugin
{
    private static Plugin mInstance = null;
    private Class<?> mClazz = null;
    private Object mPlugin = null;

    public static synchronized Plugin getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new Plugin();
        }
        return mInstance;
    }

    public void initParam(DatEntry entry, DexClassLoader loader) throws Exception
    {
        mClazz = loader.loadClass(entry.getDatPackageName());
        // The plugin class needs a public no-argument constructor; any loading or construction
        // failure propagates to the caller.
        mPlugin = mClazz.getConstructor().newInstance();
    }

    public void init(Context context, Bundle bundle)
    {
        invoke("init", new Class<?>[]{Context.class, Bundle.class}, context, bundle);
    }

    public void setServerId(String serverId)
    {
        invoke("setServerId", new Class<?>[]{String.class}, serverId);
    }

    public void loadData(Activity activity)
    {
        invoke("loadData", new Class<?>[]{Activity.class}, activity);
    }

    public void notifyChanged(Object data)
    {
        invoke("onNotifyChanged", new Class<?>[]{Object.class}, data);
    }

    /**
     * pluginType is not passed on; the plugin method receives only context, action and params.
     */
    public Object invokePlugin(Context context, int pluginType, String action, Object params)
    {
        return invoke("invokePlugin", new Class<?>[]{Context.class, String.class, Object.class}, context, action, params);
    }

    private Object invoke(String name, Class<?>[] types, Object... args)
    {
        if (mPlugin == null)
        {
            return null;
        }
        try
        {
            // getMethod finds public methods only, including inherited ones, and the parameter
            // types must match those the plugin declares exactly.
            return mClazz.getMethod(name, types).invoke(mPlugin, args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            SLog.e(e);
            return null;
        }
    }
}
