/*
 * debug always writes to the Android debug log, while dev writes only when the public static
 * debugDev flag is set, which is off by default.
 */
package com.eltabex.net;

import android.util.Log;

public class DebugUtil
{
    /**
     * 是否输出开发日志
     */
    public static boolean debugDev = false;

    public static void debug(String tag, String msg)
    {
        Log.d(tag, msg);
    }

    public static void dev(String tag, String msg)
    {
        if (debugDev)
        {
            Log.d(tag, msg);
        }
    }
}
