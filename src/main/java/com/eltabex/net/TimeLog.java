/*
 * Records elapsed times per tag. start keeps the current time in memory and clears the tag's saved
 * text, and each toc appends a line with the milliseconds since that start and a message. A toc
 * without a start records 0. Saved text persists across restarts while start times do not, and
 * init must run before anything is saved.
 */
package com.eltabex.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 按标签记录耗时，每行为距 start 的毫秒数和信息
 */
public class TimeLog
{
    private static final String PREFER_FILE = "ywsy_timelog";
    private static final Map<String, Long> starts = new HashMap<String, Long>();
    private static SharedPreferences pref = null;

    public static void init(Context context)
    {
        pref = context.getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
    }

    public static synchronized void start(String tag)
    {
        starts.put(tag, System.currentTimeMillis());
        if (pref != null)
        {
            pref.edit().putString(tag, "").commit();
        }
    }

    public static synchronized void toc(String tag, String msg)
    {
        Long begin = starts.get(tag);
        long ms = begin == null ? 0 : System.currentTimeMillis() - begin;
        if (pref != null)
        {
            // Example: start at 1000 ms, then toc at 1250 ms with "done", appends "250 done" and a
            // newline.
            pref.edit().putString(tag, getSave(tag) + ms + " " + msg + "\n").commit();
        }
    }

    public static String getSave(String tag)
    {
        return pref == null ? "" : pref.getString(tag, "");
    }
}
