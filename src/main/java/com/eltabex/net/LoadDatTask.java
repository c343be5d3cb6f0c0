/*
 * Runs Helper.loadProviderClazz for one DatEntry on an AsyncTask worker and reports the result on
 * the main thread. If loading threw, the listener gets loadFailure; otherwise it gets
 * loadInterface with the loader.
 */
package com.eltabex.net;

import android.content.Context;
import android.os.AsyncTask;

import dalvik.system.DexClassLoader;

/**
 * 后台解压并载入插件，主线程回调
 */
@SuppressWarnings("deprecation")
public class LoadDatTask extends AsyncTask<DatEntry, Integer, DexClassLoader>
{
    public interface LoadPlugInListener
    {
        void loadInterface(DexClassLoader loader);

        void loadFailure();
    }

    private final Context mContext;
    private final DatEntry mEntry;
    private final LoadPlugInListener mListener;
    /**
     * Written on the worker and read in onPostExecute. Only a thrown exception sets it, so a
     * missing zip or jar reaches loadInterface with a null loader.
     */
    private boolean mFailed = false;

    public LoadDatTask(Context context, DatEntry entry, LoadPlugInListener listener)
    {
        mContext = context;
        mEntry = entry;
        mListener = listener;
    }

    @Override
    protected DexClassLoader doInBackground(DatEntry... params)
    {
        try
        {
            return Helper.loadProviderClazz(mContext, mEntry);
        }
        catch (Exception e)
        {
            SLog.e(e);
            mFailed = true;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DexClassLoader loader)
    {
        if (mFailed)
        {
            mListener.loadFailure();
        }
        else
        {
            mListener.loadInterface(loader);
        }
    }
}
