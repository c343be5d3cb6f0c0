/*
 * Appends caught exception stack traces to one string in a private SharedPreferences file, so they
 * survive a restart until clearSave removes them. init must run first; before that, e drops the
 * trace and getSave returns "".
 */
package com.eltabex.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 保存捕获的异常堆栈，下次启动时仍可上传
 */
public class SLog
{
    private static final String PREFER_FILE = "ywsy_slog";
    private static final String KEY_SAVE = "slog";
    private static SharedPreferences pref = null;

    public static void init(Context context)
    {
        pref = context.getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
    }

    public static synchronized void e(Throwable e)
    {
        if (pref == null)
        {
            return;
        }
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        // Reads, appends and commits synchronously inside the synchronized method, so concurrent e
        // calls do not overwrite each other's entries.
        pref.edit().putString(KEY_SAVE, getSave() + sw + "\n").commit();
    }

    public static String getSave()
    {
        return pref == null ? "" : pref.getString(KEY_SAVE, "");
    }

    public static void clearSave()
    {
        if (pref != null)
        {
            pref.edit().remove(KEY_SAVE).commit();
        }
    }
}
