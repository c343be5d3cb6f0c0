/*
 * Fetches a plugin's JSON config, builds a DatEntry from it and downloads the plugin zip, all on
 * an AsyncTask worker. The listener hears loadSuccess or loadFailure on that worker thread, not
 * the main thread. loadSuccess gets null when the body is empty or the plugin is disabled. The zip
 * first goes to a .part file; then the unpacked directory is deleted and the part renamed over the
 * old zip, so the next load unpacks fresh content.
 */
package com.eltabex.net;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 获取插件配置并下载插件压缩包；监听器在后台线程回调
 */
@SuppressWarnings("deprecation")
public class PrepareDatTask extends AsyncTask<String, Integer, Void>
{
    public interface PrePareLoadListener
    {
        void loadSuccess(DatEntry entry);

        void loadFailure();
    }

    private final Context mContext;
    private final String mUrl;
    private final PrePareLoadListener mListener;

    public PrepareDatTask(Context context, String url, PrePareLoadListener listener)
    {
        mContext = context;
        mUrl = url;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(String... params)
    {
        DatEntry entry;
        try
        {
            entry = prepare();
        }
        catch (Exception e)
        {
            SLog.e(e);
            mListener.loadFailure();
            return null;
        }
        // This call is outside the try, so an exception thrown by the listener's loadSuccess is
        // not turned into loadFailure.
        mListener.loadSuccess(entry);
        return null;
    }

    private DatEntry prepare() throws Exception
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        download(mUrl, body);
        // The whole body is buffered in memory and decoded as UTF-8; a body of only whitespace
        // counts as empty.
        String config = body.toString("UTF-8").trim();
        if (config.length() == 0)
        {
            return null;
        }
        JSONObject json = new JSONObject(config);
        DatEntry entry = new DatEntry();
        // name and zip are required, since getString throws when they are missing and that leads
        // to loadFailure; enable and openLog are optional.
        entry.setName(json.getString("name"));
        entry.setEnable(json.optString("enable", "1"));
        entry.setOpenLog("1".equals(json.optString("openLog")));
        entry.setDownloadUrl(json.getString("zip"));
        // Checked after parsing, so a disabled config still needs name and zip, and its zip URL is
        // never requested.
        if (!"1".equals(entry.getEnable()))
        {
            return null;
        }
        // Example: name "base" gives files/base.zip, files/base and files/base/base.jar.
        entry.setDatZipFileName(entry.getName() + ".zip");
        entry.setDatDexLoaderPath(Helper.getJarFilePath(mContext, entry.getName()));
        entry.setDatDexLoaderFile(Helper.getJarFile(mContext, entry.getName()));
        File zip = new File(Helper.getDirFilePath(mContext, entry.getDatZipFileName()));
        // Downloading into a side file leaves an existing zip untouched if the transfer fails.
        File part = new File(zip.getPath() + ".part");
        OutputStream out = new FileOutputStream(part);
        try
        {
            download(entry.getDownloadUrl(), out);
        }
        finally
        {
            out.close();
        }
        //新包替换旧包，旧的解压目录作废
        Helper.deleteFolder(new File(entry.getDatDexLoaderPath()));
        // renameTo returns false instead of throwing, so the failure is turned into an IOException
        // that reaches loadFailure.
        if (!part.renameTo(zip))
        {
            throw new IOException("cannot save " + zip);
        }
        return entry;
    }

    private void download(String url, OutputStream out) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try
        {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
            }
            // This is -1 when the server sends no length; progress is then not published and the
            // length check below is skipped.
            long total = conn.getContentLength();
            long done = 0;
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0)
                {
                    // Example: 4096 of 8192 bytes publishes 50; done is a long, so done * 100
                    // stays in range.
                    publishProgress((int) (done * 100 / total));
                }
            }
            in.close();
            // A body shorter or longer than the announced length fails; a length of 0 with an
            // empty body passes.
            if (total >= 0 && done != total)
            {
                throw new IOException("incomplete download " + url);
            }
        }
        finally
        {
            // Runs on every path, including the HTTP error path.
            conn.disconnect();
        }
    }
}
