/*
 * Wraps android.util.Log so every message goes out under Constant.TAG at the chosen level, but
 * only while the static open flag is true. openLog and closeLog switch that flag for all callers
 * at once, and logging starts enabled.
 */
package com.eltabex.net;

import android.util.Log;

public class YwSyLog
{
    /**
     *  是否输出日志
     */
    protected static boolean open = true;

    public static void v(String msg)
    {
        if (open)
        {
            Log.v(Constant.TAG, msg);
        }
    }

    public static void d(String msg)
    {
        if (open)
        {
            Log.d(Constant.TAG, msg);
        }
    }

    public static void i(String msg)
    {
        if (open)
        {
            Log.i(Constant.TAG, msg);
        }
    }

    public static void e(String msg)
    {
        if (open)
        {
            Log.e(Constant.TAG, msg);
        }
    }

    public static void w(String msg)
    {
        if (open)
        {
            Log.w(Constant.TAG, msg);
        }
    }
    
    /**
     * log日志打开，关闭
     */
    public static void openLog(){
        open = true;
    }
    
    public static void closeLog(){
        open = false;
    }
}
