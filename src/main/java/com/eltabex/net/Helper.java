/*
 * Static helpers for plugin files and device facts. A plugin lives under the app's files directory
 * as a zip named after it, next to a directory of the same name holding name.jar.
 * loadProviderClazz unpacks the zip, copied from assets when absent, and returns a class loader
 * over the jar. The other methods report the network mode, hash a file with MD5, read the Wi-Fi
 * MAC address and read the channel_id manifest meta-data.
 */
package com.eltabex.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings("deprecation")
public class Helper
{
    /**
     * 删除目录及其内容，或单个文件
     */
    public static void deleteFolder(File file)
    {
        // listFiles gives null for a plain file or a missing path, so the same call deletes files
        // and directories alike. Children go first because a directory must be empty before delete
        // succeeds, and failures are ignored.
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteFolder(child);
            }
        }
        file.delete();
    }

    public static String getDirFilePath(Context context, String name)
    {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    /**
     * 插件压缩包的解压目录
     */
    public static String getJarFilePath(Context context, String name)
    {
        return getDirFilePath(context, name);
    }

    public static String getJarFile(Context context, String name)
    {
        // Example: name "assistant" gives files/assistant/assistant.jar.
        return getJarFilePath(context, name) + File.separator + name + ".jar";
    }

    /**
     * 解压插件（压缩包不在 files 目录时先从 assets 复制）并返回其类加载器
     */
    public static DexClassLoader loadProviderClazz(Context context, DatEntry entry)
    {
        File jar = new File(entry.getDatDexLoaderFile());
        // An existing jar is reused as is; only a missing jar triggers unpacking, so old content
        // stays until its directory is deleted, as PrepareDatTask does after a new download.
        if (!jar.exists())
        {
            File zip = new File(getDirFilePath(context, entry.getDatZipFileName()));
            try
            {
                if (!zip.exists())
                {
                    // assets.open throws when the asset is missing as well, which lands in the
                    // catch and gives a null result.
                    copy(context.getAssets().open(entry.getDatZipFileName()), zip);
                }
                unzip(zip, new File(entry.getDatDexLoaderPath()));
            }
            catch (IOException e)
            {
                DebugUtil.debug(Constant.TAG, "no plugin zip " + entry.getDatZipFileName() + ": " + e.getMessage());
                return null;
            }
            // The zip may unpack without a jar of the expected name, which returns null just like
            // a missing zip.
            if (!jar.exists())
            {
                return null;
            }
        }
        // Optimized dex output goes inside the plugin directory, so deleting that directory also
        // clears it.
        File optimized = new File(entry.getDatDexLoaderPath(), "dex");
        optimized.mkdirs();
        // The host app's class loader is the parent, so plugin classes resolve host and framework
        // classes through it.
        return new DexClassLoader(jar.getAbsolutePath(), optimized.getAbsolutePath(), null, context.getClassLoader());
    }

    private static void unzip(File zip, File dir) throws IOException
    {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try
        {
            ZipEntry item;
            while ((item = in.getNextEntry()) != null)
            {
                File target = new File(dir, item.getName());
                if (item.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }
                // Parents are created here because a zip need not list directory entries before
                // the files inside them.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try
                {
                    // ZipInputStream reports end of stream at the end of each entry, so pipe
                    // copies only the current entry.
                    pipe(in, out);
                }
                finally
                {
                    out.close();
                }
            }
        }
        finally
        {
            in.close();
        }
    }

    private static void copy(InputStream in, File target) throws IOException
    {
        OutputStream out = new FileOutputStream(target);
        try
        {
            pipe(in, out);
        }
        finally
        {
            // Closes the input as well, so the caller hands the asset stream over to this method.
            in.close();
            out.close();
        }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        int n;
        // With a non-empty buffer, read returns -1 at the end or at least one byte, so > 0 stops
        // exactly at end of stream.
        while ((n = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
    }

    /**
     * 网络模式：wifi、mobile，无网络时为空
     */
    public static String getNM(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A known but disconnected network counts as none and gives the empty string.
        if (info == null || !info.isConnected())
        {
            return "";
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String md5sum(String path)
    {
        File file = new File(path);
        // Missing paths and directories give "" rather than an exception.
        if (!file.isFile())
        {
            return "";
        }
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try
            {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                {
                    md5.update(buffer, 0, n);
                }
            }
            finally
            {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md5.digest())
            {
                // Each of the 16 digest bytes becomes two lowercase hex digits, and a negative
                // byte such as -1 prints as ff, so the result always has 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            SLog.e(e);
            return "";
        }
    }

    public static String getMac(Context context)
    {
        try
        {
            // Any exception, including a null service or a denied read, gives "".
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            return mac == null ? "" : mac;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public static String getChannelId(Context context)
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // Read through get and String.valueOf because a numeric meta-data value is stored as a
            // number, not a string.
            if (meta != null && meta.get("channel_id") != null)
            {
                return String.valueOf(meta.get("channel_id"));
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Reached when the meta-data or the key is missing, or when the package lookup fails.
        return Constant.DEAFULT_CHANNEL_ID;
    }
}
