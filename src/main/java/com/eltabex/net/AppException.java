/*
 * Installs a crash handler that saves the stack trace through SLog, sends it through
 * YwSyEngine.onSendErrorLog, and then hands the same exception to the default handler that was
 * installed before. Because of that last step, the usual crash behaviour still follows.
 */
package com.eltabex.net;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理：记录异常并上报，再交给原来的默认处理器
 */
public class AppException implements Thread.UncaughtExceptionHandler
{
    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    private AppException(Context context, Thread.UncaughtExceptionHandler defaultHandler)
    {
        mContext = context;
        mDefaultHandler = defaultHandler;
    }

    public static Thread.UncaughtExceptionHandler getAppExceptionHandler(Context context)
    {
        // If the current default is already one of these handlers, it is returned as is. Otherwise
        // a second install would wrap the handler in itself and record and report every crash
        // twice.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof AppException)
        {
            return current;
        }
        // Keeps the application context rather than the given one, and remembers whatever default
        // was set before, which may be null.
        return new AppException(context.getApplicationContext(), current);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        SLog.e(ex);
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        YwSyEngine.onSendErrorLog(mContext, sw.toString());
        if (mDefaultHandler != null)
        {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
