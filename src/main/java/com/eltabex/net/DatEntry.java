/*
 * Describes one plugin. PrepareDatTask fills the name, enable flag, log flag and download URL from
 * the server's JSON and derives the zip name and paths from the name. Helper.loadProviderClazz
 * reads the zip name, unpack directory and jar path. Plugin.initParam takes datPackageName as the
 * class to construct.
 */
package com.eltabex.net;

/**
 * 插件描述：名称、压缩包、解压目录、jar 文件和入口类
 */
public class DatEntry
{
    private String name;
    /**
     * Kept as text; PrepareDatTask treats only "1" as enabled and defaults it to "1" when the JSON
     * omits it.
     */
    private String enable;
    private boolean openLog = false;
    private String downloadUrl;
    private String datZipFileName;
    /**
     * Directory the zip unpacks into, under the app's files directory and named after the plugin.
     */
    private String datDexLoaderPath;
    /**
     * Full jar path inside the unpack directory; whether this file exists decides if Helper unzips
     * again.
     */
    private String datDexLoaderFile;
    /**
     * Fully qualified class name that Plugin.initParam loads and constructs with no arguments.
     */
    private String datPackageName;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getEnable()
    {
        return enable;
    }

    public void setEnable(String enable)
    {
        this.enable = enable;
    }

    public boolean isOpenLog()
    {
        return openLog;
    }

    public void setOpenLog(boolean openLog)
    {
        this.openLog = openLog;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl)
    {
        this.downloadUrl = downloadUrl;
    }

    public String getDatZipFileName()
    {
        return datZipFileName;
    }

    public void setDatZipFileName(String datZipFileName)
    {
        this.datZipFileName = datZipFileName;
    }

    public String getDatDexLoaderPath()
    {
        return datDexLoaderPath;
    }

    public void setDatDexLoaderPath(String datDexLoaderPath)
    {
        this.datDexLoaderPath = datDexLoaderPath;
    }

    public String getDatDexLoaderFile()
    {
        return datDexLoaderFile;
    }

    public void setDatDexLoaderFile(String datDexLoaderFile)
    {
        this.datDexLoaderFile = datDexLoaderFile;
    }

    public String getDatPackageName()
    {
        return datPackageName;
    }

    public void setDatPackageName(String datPackageName)
    {
        this.datPackageName = datPackageName;
    }
}
