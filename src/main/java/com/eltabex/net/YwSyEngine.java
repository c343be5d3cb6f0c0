/*
 * Bootstraps a game SDK whose working code sits in a separately stored dex archive. factory wipes
 * the cached archive when the saved SDK version differs, loads the base class through a
 * DexClassLoader, builds it as a YwSyEngine subclass and keeps it as the shared singleton. Several
 * public calls are forwarded to that base object by reflection through the static mClazz and
 * mLibrary fields, and they do nothing when loading failed. An optional second plugin is
 * downloaded and loaded asynchronously and driven through the Plugin singleton. Failure paths keep
 * counters and a diagnostic text in shared preferences, can re-fetch the base and retry login on
 * the handler's thread, and send logs through background tasks.
 */
package com.eltabex.net;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

/**
 * Abstract face of the SDK. Games hold a YwSyEngine reference, but factory returns an instance of
 * the base class loaded from the archive, which must extend this type and supply the abstract
 * methods. The concrete members here handle loading, reloading, error bookkeeping and reflective
 * forwarding.
 */
@SuppressWarnings("deprecation")
public abstract class YwSyEngine {

    //初始化前调用，获取实例需要初始化
    public static String gameId;
    /**
     * Copied from YwSyGameInfo.clientSecret by factory; like gameId it stays null until factory
     * has run.
     */
    public static String clientKey;
    public static String region;
    /**
     * Game info from the last factory call. It is also handed to the base constructor, reused by
     * reLoadBase and read by isDevelope, so isDevelope must not be called before factory.
     */
    public static YwSyGameInfo ywSyGameInfo;

    private static String PREFER_KEY_INFO = "ywsy_infos";
    //用户名key
    private static final String PREFER_DATA_USER_NAME = "ywsy_user_name";

    /**
     * Tag under which TimeLog collects the login timing trail that reportError and reportLog
     * attach to their uploads.
     */
    public static String TAG_LOGIN = "sdklogin";

    public static final String mPickImageFromCamera = "pickImageFromCamera";
    public static final String mPickImageFromLocal = "pickImageFromLocal";
    /**
     * Created in the constructor with no Looper argument, so it is bound to the thread that builds
     * the engine, and reload results posted from background callbacks are handled there.
     */
    private Handler mHandler;//消息处理

    //初始化结果返回
    public final static int CODE_SUCCEED = 1;  //= 初始化成功
    public final static int CODE_FAILED = 2;   //= 初始化失败
    public final static int CODE_CANCEL = 3;   //= 取消初始化

    //插件类型
    public static final int PLUGIN_BASE = 0;
    /**
     * Together with PLUGIN_BASE, selects the route in invokePlugin: base calls go through
     * reflection, assistant calls through the Plugin singleton.
     */
    public static final int PLUGIN_ASSISTANT = 1;

    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private String mSuid;
    /**
     * Set by factory and used later as context for the reload toast, for setServerId's data load
     * and for both upload tasks.
     */
    private static Activity mActivity;
    /**
     * Class loaded from the base archive and the instance built from it, which is the same object
     * as mBaseInstance; every reflective forwarder checks or uses these two.
     */
    private static Class<?> mClazz;
    private static Object mLibrary;

    /**
     * Preferences file holding the SDK version under PREFER_KEY; getErrorInfoStr also reads "base"
     * and "assistant" version entries from it.
     */
    private static final String PREFER_FILE = "sdkVersion";
    private static final String PREFER_KEY = "sdk";
    /**
     * Compared with the saved value to decide whether cached plugin files are wiped. Cut to its
     * first two parts, it is also compared with the base's own version.
     */
    public static final String VERSION = "1.0.0.0";
    /**
     * Null until initLoadBase builds the base class. reLoadBase resets it to null so that factory
     * does a full reload instead of returning the old object.
     */
    protected static YwSyEngine mBaseInstance = null;//base 的 引擎实例
    /**
     * The archive file and the unpacked directory are always deleted together whenever the cache
     * is cleared.
     */
    private static final String DEX_LOADER_FILENAME = "base.zip";
    private static final String PLUGIN_DIR_NAME = "base";
    private final String DEX_LOADER_CLASSNAME = "com.eltabex.sdk.Plugin";
    /**
     * Loader of the base archive; it is cleared before each load, so a failed load leaves it null.
     */
    private static DexClassLoader mDexClassLoader = null;

    private YwSyPluginListener mPluginListener;
    /**
     * Set only after the optional plugin has initialised successfully. startLoadPlugin skips work
     * once it is true, while a failed attempt leaves it false so a later call can try again.
     */
    private boolean hasLoadPlugin = false;

    /**
     * Preferences file that keeps the plugin error count, the reload count and the last diagnostic
     * text between runs.
     */
    private static String PREFER_PLUGIN = "plugin_data";
    private static String KEY_PLUGIN_ERROR = "key_plugin_error";
    private static String KEY_PLUGIN_RELOAD_COUNT = "key_plugin_reload_count";    //重载base 次数
    private static String KEY_PLUGIN_ERROR_INFO = "key_plugin_error_info";

    /**
     * Runs when the loaded base class is built by reflection. The handler turns the two reload
     * messages into actions on its own thread. RELOAD_AUTHORIZE, sent after a successful re-fetch,
     * shows a toast and rebuilds the base; RELOAD_FAILED reports a YwSyException to the listener
     * saved by doLoadBaseWhenError.
     */
    protected YwSyEngine() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case RELOAD_AUTHORIZE:
                        // Both are set only by doLoadBaseWhenError; without them the message is
                        // ignored.
                        if (reLoadContext != null && reLoadYwSyAuthListener != null) {
                            Toast.makeText(mActivity, "\u6b63\u5728\u5c1d\u8bd5\u91cd\u65b0\u542f\u52a8... errCode:1003", Toast.LENGTH_SHORT).show();
                            reLoadBase(reLoadContext, reLoadYwSyAuthListener);

                        }
                        break;
                    case RELOAD_FAILED:
                        if (reLoadYwSyAuthListener != null) {
                            reLoadYwSyAuthListener.onYwSyException(new YwSyException("\u52a0\u8f7d\u5f02\u5e38 102"));
                        }

                        break;
                }
            }
        };
    }

    /**
     * Returns null until factory succeeds, and again after reLoadBase has cleared the instance but
     * before factory rebuilds it.
     */
    public static synchronized YwSyEngine getInstance() {
        return mBaseInstance;
    }

    /**
     * Synchronized so that concurrent callers share one load; a later call returns the existing
     * instance and ignores its arguments. ywSyGameInfo must be non-null. A null or empty gameId
     * throws IllegalArgumentException. The result is null when the base could not be loaded or
     * built, which callers such as reLoadBase check.
     */
    public static synchronized YwSyEngine factory(Activity activity, YwSyGameInfo ywSyGameInfo) {
        if (null != mBaseInstance) {
            return mBaseInstance;
        }
        // Logging is set up first so the timing trail covers the whole start-up.
        SLog.init(activity);
        TimeLog.init(activity);
        TimeLog.start(TAG_LOGIN);
        TimeLog.toc(TAG_LOGIN, "=== call factory ===");
        //注册未捕获异常
        initUncaughtExceptionHandler(activity);

        // Stored before loading, so later reflective calls and upload tasks have a context even
        // when the load fails.
        mActivity = activity;
        //判断app 版本
        if (isVersionChange(activity)) {
            //删除base
            Helper.deleteFolder(new File(Helper.getDirFilePath(activity, PLUGIN_DIR_NAME)));
            // Both the unpacked directory and the archive are removed, so a base cached under
            // another SDK version is not loaded against this one. The new version is saved only
            // after the wipe.
            Helper.deleteFolder(new File(Helper.getDirFilePath(activity, DEX_LOADER_FILENAME)));
            TimeLog.toc(TAG_LOGIN, "sdk changed, del");
            //更新版本号
            saveNewVersion(activity);
        }
        // These statics are filled before the network config and before the gameId check, so even
        // a call that then throws leaves them set.
        YwSyEngine.gameId = ywSyGameInfo.gameId;
        YwSyEngine.clientKey = ywSyGameInfo.clientSecret;
        YwSyEngine.ywSyGameInfo = ywSyGameInfo;
        //run网络配置，进行库的正式环境配置区分
        YwSyNetConfig.getInstance().init(mActivity);

        // Checked only after the version wipe and the network config, so a bad gameId still leaves
        // those side effects in place.
        if (gameId == null || "".equals(gameId)) {
            throw new IllegalArgumentException("\u83b7\u53d6\u5b9e\u4f8b\u524d\u8bf7\u5148\u521d\u59cb\u5316 gameId\uff0c\u8c03\u7528\u7684\u65b9\u6cd5\uff1aYwSyEngine.factory(GAME_ID, CLIENT_KEY);");
        }
        // Loading must come before initObserver, which asks the freshly built base object for its
        // Observable.
        initLoadBase(activity);
        //初始化监听者
        initObserver();
        //初始化完成
        DebugUtil.debug(TAG_LOGIN, "Init sdk end");
        // May be null when the base failed to load, because initLoadBase logs the failure but does
        // not throw.
        return mBaseInstance;
    }

    /**
     * 加载JAR包
     *
     * @param activity
     */
    @SuppressLint("NewApi")
    private static void initLoadBase(Activity activity) {
        // Describes the base archive for Helper.loadProviderClazz: where the unpacked jar sits,
        // the zip name and the class to load.
        DatEntry baseDatEntry = new DatEntry();
        baseDatEntry.setDatDexLoaderFile(Helper.getJarFile(activity, PLUGIN_DIR_NAME));
        baseDatEntry.setDatDexLoaderPath(Helper.getJarFilePath(activity, PLUGIN_DIR_NAME));
        baseDatEntry.setDatZipFileName(DEX_LOADER_FILENAME);
        baseDatEntry.setDatPackageName("com.eltabex.sdk.YwSyBase");
        baseDatEntry.setEnable("1");
        baseDatEntry.setName("base");
        // Cleared first so that, if any step below fails, the null checks at the end show which
        // stage was not reached and the reflective forwarders see no stale object.
        mDexClassLoader = null;
        mClazz = null;
        mLibrary = null;
        DexClassLoader loader = Helper.loadProviderClazz(activity, baseDatEntry);

        DebugUtil.debug("YwSySDK", "loaded 1st");
        // A null loader is treated as a damaged cache. The directory and archive are deleted and
        // loading is tried once more; the second result is used as it is, even if null.
        if (loader == null) {//重新补，不再下载
            DebugUtil.debug("YwSySDK", "loaded 1st null");
            Helper.deleteFolder(new File(Helper.getDirFilePath(activity, PLUGIN_DIR_NAME)));
            Helper.deleteFolder(new File(Helper.getDirFilePath(activity, DEX_LOADER_FILENAME)));
            TimeLog.toc(TAG_LOGIN, "loader 1st null, del");
            loader = Helper.loadProviderClazz(activity, baseDatEntry);
            TimeLog.toc("YwSySDK", "loaded 2nd");
        } else {
            DebugUtil.debug("YwSySDK", "Success to load base 1st");
        }

        //加载 base 类
        try {
            // If the retry also returned null, loadClass throws NullPointerException, which the
            // catch below absorbs, leaving all three fields null.
            mDexClassLoader = loader;
            mClazz = loader.loadClass(baseDatEntry.getDatPackageName());
            // The base class must declare a public constructor taking (Activity, YwSyGameInfo) and
            // must extend YwSyEngine. Otherwise reflection or the cast throws, and the exception
            // is caught below.
            mBaseInstance = (YwSyEngine) mClazz.getConstructor(Activity.class, YwSyGameInfo.class).newInstance(activity, ywSyGameInfo);
            mLibrary = mBaseInstance;
            openDevLog(baseDatEntry.isOpenLog());
            // 版本号检查
            String baseVersion = getBaseVersion();
            if (null != baseVersion && baseVersion.trim().length() > 0) {
                int ldIdx = baseVersion.indexOf(".", baseVersion.indexOf(".") + 1);
                // indexOf returns -1 when there is no second dot, and any value <= 0 falls back to
                // the full length.
                if (ldIdx <= 0) ldIdx = baseVersion.length();
                String bv = baseVersion.substring(0, ldIdx);

                ldIdx = VERSION.indexOf(".", VERSION.indexOf(".") + 1);
                if (ldIdx <= 0) ldIdx = VERSION.length();
                String sv = VERSION.substring(0, ldIdx);

                // A mismatch is only logged as an error; loading carries on and the instance is
                // still returned.
                if (0 != cmpVersion(bv, sv)) {
                    YwSyLog.e("\u6ce8\u610f\uff1abase\u7684\u7248\u672c\u53f7\u4e0eSDK\u7684\u7248\u672c\u53f7\u4e0d\u5339\u914d\uff01\u8bf7\u68c0\u67e5\u662f\u5426\u5df2\u4f7f\u7528\u5339\u914d\u7684base\uff0c\u5426\u5219\u53ef\u80fd\u5bfc\u81f4SDK\u4e0d\u80fd\u6b63\u5e38\u5de5\u4f5c\uff01");
                    YwSyLog.e("SDK\u7684\u7248\u672c\u53f7\u4e3a\uff1a" + VERSION + "\uff0cbase\u7684\u7248\u672c\u53f7\u4e3a\uff1a" + baseVersion);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            SLog.e(e);
            YwSyLog.i("load Exception " + e.getMessage());
            TimeLog.toc("YwSySDK", "load Exception " + e.getMessage());
        }
        // The three null checks log distinct codes telling which stage was not reached: loader,
        // class or instance.
        if (mDexClassLoader == null) {
            YwSyLog.i("factory error 3");
            TimeLog.toc("YwSySDK", "load err null 1");
        }
        if (mClazz == null) {
            YwSyLog.i("factory error 5");
            TimeLog.toc("YwSySDK", "load err null 2");
        }
        if (mLibrary == null) {
            YwSyLog.i("factory error 7");
            TimeLog.toc("YwSySDK", "load err null 3");
        }
    }

    /**
     * <p>
     * 重新加载 base 并登录
     * </p>
     */
    private void reLoadBase(Activity context, YwSyAuthListener listener) {
        // Clearing mBaseInstance forces factory past its early return, so the archive is loaded
        // again from disk. The plugin listener is carried over to the new engine before login is
        // retried with the saved listener.
        TimeLog.toc("YwSySDK", "reload base");
        mBaseInstance = null;
        YwSyEngine engine = factory(context, ywSyGameInfo);
        // factory returns null when the reload failed; that failure goes through the handler, so
        // the listener hears it on the same path as a failed download.
        if (engine == null) {
            mHandler.sendEmptyMessage(RELOAD_FAILED);
            return;
        }
        engine.setPluginListener(mPluginListener);
        engine.logIn(context, listener);
    }


    /**
     * debug模式
     *
     * @param isOpen
     */
    private static void openDevLog(boolean isOpen) {
        // Sets the local debug flag first, then mirrors it into the base through its
        // openDevLog(boolean). A missing method or an unloaded base is logged and ignored.
        DebugUtil.debugDev = isOpen;
        try {
            if (mLibrary != null) {
                Method method = mClazz.getMethod("openDevLog", boolean.class);
                method.invoke(mLibrary, isOpen);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SLog.e(e);
        }
    }

    @SuppressLint("NewApi")
    protected void startDownLoadPlugin(final Context context, final Bundle bundle) {    //下载插件信息任务
        // The request URL is the plugin config site with the common parameters appended.
        // PrepareDatTask fetches the entry description in the background and answers through the
        // listener.
        String prepareUrl = YwSyNetConfig.mPluginConfigSite + YwSyAppInfo.instance().commonParamAsUri();
        YwSyLog.i("startDownLoadPlugin\u63d2\u4ef6\u914d\u7f6e\u5730\u5740: " + prepareUrl);
        PrepareDatTask prepareTask = new PrepareDatTask(context, prepareUrl, new PrepareDatTask.PrePareLoadListener() {
            @Override
            public void loadSuccess(final DatEntry entry) {
                if (entry != null) {
                    YwSyLog.d("startDownLoadPlugin\u63d2\u4ef6\u52a0\u8f7d\u6210\u529f: " + entry.getName());
                    TimeLog.toc("YwSySDK", "dl " + entry.getName() + " ok");
                    // An entry named "base" only updates the debug-log flag. Any other name is
                    // treated as the optional plugin: it gets the plugin class name and is loaded
                    // with its name added to the caller's bundle.
                    if (!"base".equals(entry.getName())) {
                        entry.setDatPackageName("com.eltabex.sdk.Plugin");
                        bundle.putString("name", entry.getName());
                        startLoadPlugin(context, entry, bundle);
                    } else {
                        openDevLog(entry.isOpenLog());
                    }
                } else {
                    TimeLog.toc(TAG_LOGIN, "dl null");
                }
            }

            @Override
            public void loadFailure() {
                TimeLog.toc(TAG_LOGIN, "dl plugin failed");
                DebugUtil.debug("", "dl plugin failed");
            }
        });
        Helper.getNM(context);
        try {
            // Runs on the shared thread pool; if that call throws, plain execute is used instead.
            prepareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            prepareTask.execute();
        }
    }

    @SuppressLint("NewApi")
    private void startLoadPlugin(final Context context, final DatEntry pluginEntry, final Bundle common) {

        DebugUtil.debug("", "start load plugin, " + hasLoadPlugin);
        // The flag is set only after a successful init, so once a plugin is running further
        // downloads are ignored, while failed attempts allow another try.
        if (!hasLoadPlugin) {
            LoadDatTask loadDatTask = new LoadDatTask(context, pluginEntry, new LoadDatTask.LoadPlugInListener() {
                @Override
                public void loadInterface(DexClassLoader loader) {
                    // The Plugin singleton is given the entry and loader first and then
                    // initialised with the shared bundle. onSuccess is sent only when both calls
                    // return without an exception.
                    if (loader != null) {
                        try {
                            Plugin.getInstance().initParam(pluginEntry, loader);
                            Plugin.getInstance().init(context, common);
                            TimeLog.toc(TAG_LOGIN, "load " + pluginEntry.getName() + " end");
                            DebugUtil.debug("", "load " + pluginEntry.getName() + " end");
                            hasLoadPlugin = true;
                            if (mPluginListener != null) {
                                mPluginListener.onSuccess();
                            }
                        } catch (Exception e) {
                            TimeLog.toc(TAG_LOGIN, "load " + (null == pluginEntry ? "" : pluginEntry.getName()) + " Exception " + e.getMessage());
                            e.printStackTrace();
                            SLog.e(e);
                        }
                    } else {
                        DebugUtil.debug("", "load " + (null == pluginEntry ? "" : pluginEntry.getName()) + " loader null");
                        TimeLog.toc(TAG_LOGIN, "load " + (null == pluginEntry ? "" : pluginEntry.getName()) + " loader null");
                    }
                }

                @Override
                public void loadFailure() {
                    DebugUtil.debug("", "load fail");
                }
            });
            try {
                // Takes the major part of the Android release string. For example "4.4.2" gives 4,
                // so the thread pool is used; 3 or lower uses execute. A first part that is not a
                // number makes parseInt throw, which also falls back to execute.
                String majorVersion = Build.VERSION.RELEASE.split("\\.")[0];
                if (Integer.parseInt(majorVersion) <= 3) {
                    loadDatTask.execute();
                } else {
                    loadDatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } catch (Exception e) {
                loadDatTask.execute();
            }
            // Logged right after the task is queued, so it marks the start of the load, not its
            // end.
            TimeLog.toc(TAG_LOGIN, "load " + pluginEntry.getName() + " start");
        }
    }

    //设置插件载入错误次数
    protected int setPluginError(Context context) {
        // Increments a persisted counter and returns the new value, so a stored 2 becomes 3.
        // commit writes synchronously before returning.
        SharedPreferences pref = context.getSharedPreferences(PREFER_PLUGIN, Context.MODE_PRIVATE);
        int error = pref.getInt(KEY_PLUGIN_ERROR, 0);
        error++;
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(KEY_PLUGIN_ERROR, error);
        edit.commit();
        return error;
    }

    /**
     * Resets the counter to zero and returns the value it held before, so the caller learns how
     * many errors had built up.
     */
    protected int clearPluginError(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFER_PLUGIN, Context.MODE_PRIVATE);
        int error = pref.getInt(KEY_PLUGIN_ERROR, 0);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(KEY_PLUGIN_ERROR, 0);
        edit.commit();
        return error;
    }


    /**
     * Same pattern as setPluginError, applied to the reload counter: a stored 0 is written as 1
     * and 1 is returned.
     */
    protected int setPluginReloadCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFER_PLUGIN, Context.MODE_PRIVATE);
        int count = pref.getInt(KEY_PLUGIN_RELOAD_COUNT, 0);
        count++;
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(KEY_PLUGIN_RELOAD_COUNT, count);
        edit.commit();
        return count;
    }

    /**
     * Returns the count as it was before the reset.
     */
    protected int clearPluginReloadCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFER_PLUGIN, Context.MODE_PRIVATE);
        int count = pref.getInt(KEY_PLUGIN_RELOAD_COUNT, 0);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(KEY_PLUGIN_RELOAD_COUNT, 0);
        edit.commit();
        return count;
    }

    /**
     * Returns an empty string when nothing is saved, which reportError treats as no pending
     * report.
     */
    private static String getErrorInfo(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFER_PLUGIN, Context.MODE_PRIVATE);
        return pref.getString(KEY_PLUGIN_ERROR_INFO, "");
    }

    /**
     * Overwrites any earlier text; saving "" marks a delivered report as sent.
     */
    private static void saveErrorInfo(Context context, String info) {
        SharedPreferences pref = context.getSharedPreferences(PREFER_PLUGIN, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(KEY_PLUGIN_ERROR_INFO, info);
        edit.commit();
    }

    /**
     * Reads the static game info, so it must only be called after factory.
     */
    public static boolean isDevelope() {
        return ywSyGameInfo.environmentType == Constant.ENV_DEVELOPE;
    }

    /**
     * Message codes for mHandler. reLoadContext and reLoadYwSyAuthListener keep the arguments of
     * the last doLoadBaseWhenError call so the handler can finish the retry later.
     */
    private static final int RELOAD_AUTHORIZE = 0x1;
    private static final int RELOAD_FAILED = 0x2;
    private Activity reLoadContext;
    private YwSyAuthListener reLoadYwSyAuthListener;


    @SuppressLint("NewApi")
    protected void doLoadBaseWhenError(final Activity context, YwSyAuthListener listener) {
        // Stores the activity and listener that the handler later needs to rebuild the base and
        // log in again. A second call before the first finishes replaces them.
        reLoadContext = context;
        reLoadYwSyAuthListener = listener;
        String prepareUrl = YwSyNetConfig.mApiSite
                + "service/version/plugin?" + getCommonParameter(context);

        PrepareDatTask prepareTask = new PrepareDatTask(context, prepareUrl,
                new PrepareDatTask.PrePareLoadListener() {

                    @Override
                    public void loadSuccess(DatEntry entry) {
                        // The returned entry is not inspected. Success clears the error count and
                        // posts RELOAD_AUTHORIZE, so reloading and login run on the handler's
                        // thread rather than in the task callback.
                        clearPluginError(context);
                        Message msg = new Message();
                        msg.what = RELOAD_AUTHORIZE;
                        mHandler.sendMessage(msg);
                        TimeLog.toc(TAG_LOGIN, "reload ok");
                    }

                    @Override
                    public void loadFailure() {
                        // On failure the cached files are removed so the next start gets a fresh
                        // base, and RELOAD_FAILED notifies the saved listener.
                        Helper.deleteFolder(new File(Helper.getDirFilePath(context, PLUGIN_DIR_NAME)));
                        Helper.deleteFolder(new File(Helper.getDirFilePath(context, DEX_LOADER_FILENAME)));
                        Message msg = new Message();
                        msg.what = RELOAD_FAILED;
                        mHandler.sendMessage(msg);
                        TimeLog.toc(TAG_LOGIN, "reload failed");
                    }
                }) {
            int last = 0;

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (values[0] != last) {
                }
            }

            protected void onPostExecute(Void result) {
            }
        };
        DebugUtil.debug("", prepareUrl);
        try {
            // Same version-based choice as in startLoadPlugin; here the URL is also passed as the
            // task argument.
            String majorVersion = Build.VERSION.RELEASE.split("\\.")[0];
            if (Integer.parseInt(majorVersion) <= 3) {
                prepareTask.execute(prepareUrl);
            } else {
                prepareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, prepareUrl);
            }
        } catch (Exception e) {
            prepareTask.execute(prepareUrl);
        }
    }


    /**
     * The listener gets onSuccess after the optional plugin initialises and after each setServerId
     * call; reLoadBase copies it to the new engine.
     */
    public void setPluginListener(YwSyPluginListener listener) {
        mPluginListener = listener;
    }

    private String getCommonParameter(Context context) {
        return YwSyAppInfo.instance().commonParamAsUri();
    }


    protected void doPluginError(Activity context) {
        // The diagnostic snapshot is saved before the cached base is deleted, so its md5 entry is
        // taken from the archive that failed.
        saveError(context);
        //删除base
        Helper.deleteFolder(new File(Helper.getDirFilePath(context, PLUGIN_DIR_NAME)));
        Helper.deleteFolder(new File(Helper.getDirFilePath(context, DEX_LOADER_FILENAME)));

        String msg = "\u767b\u5f55\u9519\u8bef\u5566\uff01\u8bf7\u9000\u51fa\u91cd\u8bd5\uff01";
        DebugUtil.debug("SDK YwSyEngine", "doPluginError() = " + msg);
        // The Thread object serves only as a Runnable. Its run executes on the UI thread after
        // 1500 ms and resets the error counter; no new thread is started.
        context.getWindow().getDecorView().postDelayed(new Thread() {
            public void run() {
                clearPluginError(context);
            }
        }, 1500);

    }

    /**
     * Schedules the app's launch intent through AlarmManager, delay milliseconds from now with
     * RTC_WAKEUP, then kills the current process so the app starts again fresh.
     */
    private void reboot(Context context, int delay) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + delay, restartIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void saveError(Context context) {
        saveError(context, "");
    }

    /**
     * Builds the diagnostic text and stores it as the pending report that reportError sends later.
     */
    protected void saveError(Context context, String addInfo) {
        String errorInfo = getErrorInfoStr(context, addInfo);
        saveErrorInfo(context, errorInfo);
    }

    private String getErrorInfoStr(Context context, String addInfo) {
        String errorInfo = "";

        String baseVersion = context.getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE).getString("base", "0.0.0.0");
        String assistantVersion = context.getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE).getString("assistant", "0.0.0.0");

        errorInfo += "baseVersion: " + baseVersion;
        errorInfo += " \npackage: " + context.getPackageName();
        errorInfo += " \nbaseSign: " + Helper.md5sum(Helper.getDirFilePath(context, DEX_LOADER_FILENAME));
        errorInfo += " \nmac: " + Helper.getMac(context);
        errorInfo += " \nassistantVersion: " + assistantVersion;
        if (null != addInfo && addInfo.trim().length() > 0) {
            errorInfo += " \n" + addInfo;
        }
        return errorInfo;
    }

    //验证的上传错误日志
    protected boolean reportError(Context context) {
        // Returns true only when a saved diagnostic existed and an upload task was started. The
        // saved text is cleared only when the result is "1", so an unsent report stays for the
        // next call.
        boolean ret = false;
        if (context != null) {
            String err = getErrorInfo(context);
            if (null != err && err.trim().length() > 0) {
                //登录时间日志
                String timeLog = TimeLog.getSave(TAG_LOGIN);
                String sLog = SLog.getSave();
                // The upload holds the saved error, the login timing trail and the SLog buffer,
                // separated by a marker line.
                String errorInfo = err +
                        "\n\n==========  ==========\n" + timeLog +
                        "\n\n" + sLog;
                new ReportErrorTask() {
                    protected void onPostExecute(String result) {
                        if ("1".equalsIgnoreCase(result)) {
                            // Clears the saved report through the static mActivity, not through
                            // the context passed to this method.
                            saveErrorInfo(mActivity, "");
                        }
                    }
                }.execute(errorInfo);
                ret = true;
            }
        }
        return ret;
    }

    //上传日志
    protected boolean reportLog(Context context) {
        // Unlike reportError, sends a fresh snapshot plus the logs whether or not an error was
        // saved, and flags the upload with ".log". A "1" result clears the SLog buffer.
        boolean ret = true;

        String timeLog = TimeLog.getSave(TAG_LOGIN);
        String sLog = SLog.getSave();
        String err = getErrorInfoStr(context, "");
        String errorInfo = err +
                "\n\n==========  ==========\n" + timeLog +
                "\n\n" + sLog;

        if (null != errorInfo && errorInfo.trim().length() > 0) {
            new ReportErrorTask() {
                @Override
                protected String doInBackground(String... params) {
                    return postError(mActivity, "sdk_error.php", params[0], ".log");
                }

                protected void onPostExecute(String result) {
                    if ("1".equalsIgnoreCase(result)) {
                        SLog.clearSave();
                    }
                }
            }.execute(errorInfo);
        } else {
            ret = false;
        }
        return ret;
    }


    public static void initUncaughtExceptionHandler(Context context) {
        // Replaces the process-wide default handler for uncaught exceptions; factory installs it
        // before loading begins.
        Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler(context));
    }


    protected static void onSendErrorLog(Context context, String errorInfo) {
        YwSyLog.e("YwSyEngine.onSendErrorLog : " + errorInfo);
    }

    /**
     * Posts its first argument through postError in the background, using the static mActivity as
     * context. The subclasses above override onPostExecute to act on the result string.
     */
    private static class ReportErrorTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return postError(mActivity, "sdk_error.php", params[0]);
        }

    }

    /**
     * Delegates with an empty versionFlag; reportLog's task uses the four-argument form with
     * ".log" instead.
     */
    public static String postError(Context context, String urlExtName, String errorInfo) {
        return postError(context, urlExtName, errorInfo, "");
    }

    /**
     * Only logs the text at error level and returns an empty string.
     */
    public static String postError(Context context, String urlExtName, String errorInfo, String versionFlag) {
        YwSyLog.e("YwSyEngine.postError: " + errorInfo);
        return "";
    }

    /**
     * 登录
     *
     * @param activity
     * @param listener
     */
    public abstract void logIn(Activity activity, YwSyAuthListener listener);

    /**
     * 注销
     *
     * @param activity
     */
    public abstract void logOut(Activity activity);

    /**
     * 判断是否 已经登陆
     *
     * @return 已经登陆，返回 true; 没有登陆，返回 false
     */
    public abstract boolean isLogin();

    /**
     * 展示支付界面
     *
     * @param activity
     * @param ywSyTradeInfo
     * @param onDismissListener
     */
    public abstract void showPayView(Activity activity, YwSyTradeInfo ywSyTradeInfo, DialogInterface.OnDismissListener onDismissListener);

    /**
     * 获取 base 的 版本号
     *
     * @return
     */
    public abstract String getSdkVersion();

    /**
     * 切换横竖屏
     *
     * @param activity
     * @return
     */
    public abstract boolean switchScreen(Activity activity);

    /**
     * 上传用户角色信息
     *
     * @param activity
     * @param type
     * @param roleInfo 角色信息
     */

    public abstract void createRoleLog(Activity activity, String type, String roleInfo);

    /**
     * SDK 支付后，服务器日志上传
     *
     * @param activity
     * @param serverType
     */
    public abstract void serverLog(Activity activity, String serverType);

    /**
     * 开发者模式 注册支付成功回调
     */
    public abstract void onSuccessPay();

    /**
     * 微信授权登陆回调
     *
     * @param context
     * @param intent
     */
    public abstract void onWXEntryActivityCreate(Context context, Intent intent);

    /**
     * 微信支付的回调
     *
     * @param context
     * @param intent
     */
    public abstract void onWXPayEntryActivityCreate(Context context, Intent intent);

    public abstract void onActivityResult(final int requestCode, final int resultCode, Intent data);

    /**
     * Order of steps: the Plugin singleton gets the server id and reloads its data for the factory
     * activity, the listener hears onSuccess, and only then is the id forwarded to the base by
     * reflection. The base call is skipped when loading failed.
     */
    public void setServerId(String serverId) {

        Plugin.getInstance().setServerId(serverId);
        Plugin.getInstance().loadData(mActivity);
        if (null != mPluginListener) {
            mPluginListener.onSuccess();
        }
        if (mClazz != null && mLibrary != null) {
            try {
                Method method = mClazz.getMethod("setServerId", String.class);
                method.invoke(mLibrary, serverId);
            } catch (Exception e) {
                e.printStackTrace();
                SLog.e(e);
            }
        }

    }

    /**
     * Uses mBaseInstance directly, so it may only run after the instance is set, as it is inside
     * initLoadBase.
     */
    private static String getBaseVersion() {
        return mBaseInstance.getSdkVersion();
    }

    /**
     * Compares part by part as integers and returns -1, 0 or 1. For "1.2" against "1.10", 1 equals
     * 1, then 2 < 10 gives -1, where plain string order would put "1.2" after "1.10". A part that
     * is not a number makes Integer.parseInt throw NumberFormatException.
     */
    public static int cmpVersion(String v1, String v2) {
        String[] v1List = Utility.explode(".", v1);
        String[] v2List = Utility.explode(".", v2);

        int i = 0;
        int num = Math.min(v1List.length, v2List.length);
        while (i < num) {
            int a = Integer.parseInt(v1List[i]);
            int b = Integer.parseInt(v2List[i]);
            if (a < b) return -1;
            else if (a > b) return 1;
            i++;
        }

        // Extra parts on the longer side count only when they are non-zero: "1.0.0" against "1.0"
        // gives 0, but "1.0.1" against "1.0" gives 1.
        if (v1List.length > num) {
            i = num;
            while (i < v1List.length) {
                if (Integer.parseInt(v1List[i]) != 0)
                    return 1;
                i++;
            }
        } else if (v2List.length > num) {
            i = num;
            while (i < v2List.length) {
                if (Integer.parseInt(v2List[i]) != 0)
                    return -1;
                i++;
            }
        }
        return 0;
    }


    /**
     * Registered on the base's Observable; each update published by the base is fanned out by
     * notifyPlugs.
     */
    private static class PluginObserver implements Observer {

        public PluginObserver() {
        }

        @Override
        public void update(Observable observable, Object data) {
            notifyPlugs(data);
        }
    }

    private static PluginObserver mObserver = null;

    /**
     * Creates the single observer lazily and returns the same object afterwards. Because
     * Observable.addObserver ignores an observer it already holds, repeated registration on one
     * Observable adds no duplicates.
     */
    public static Observer getObserver() {
        if (mObserver == null) {
            mObserver = new PluginObserver();
        }
        return mObserver;
    }

    /**
     * Does nothing when the base is absent or lacks getObservable, since getObservableBase then
     * returns null.
     */
    private static void initObserver() {
        Observable o = getObservableBase();
        if (o != null) {
            o.addObserver(getObserver());
        }
    }

    /**
     * Notifies in a fixed order: the SDK side (an empty method), then the base through
     * onNotifyChanged, then the Plugin singleton. The base therefore also receives the change it
     * published itself.
     */
    protected static void notifyPlugs(Object data) {
        DebugUtil.dev("sdk", "notify");
        notifyChangedSdk(data);
        notifyChangedBase(data);
        Plugin.getInstance().notifyChanged(data);
    }

    private static void notifyChangedSdk(Object data) {
    }

    /**
     * Calls the base's getObservable by reflection. Returns null when the base is not loaded or
     * the call fails; failures are logged.
     */
    private static Observable getObservableBase() {
        Observable ret = null;
        if (mClazz != null && mLibrary != null) {
            try {
                Method method = mClazz.getMethod("getObservable");
                ret = (Observable) method.invoke(mLibrary);
            } catch (Exception e) {
                e.printStackTrace();
                SLog.e(e);
            }
        }
        return ret;
    }

    /**
     * Skipped when the base is not loaded; reflection errors are logged, not thrown.
     */
    private static void notifyChangedBase(Object data) {
        if (mClazz != null && mLibrary != null) {
            try {
                Method method = mClazz.getMethod("onNotifyChanged", Object.class);
                method.invoke(mLibrary, data);
            } catch (Exception e) {
                e.printStackTrace();
                SLog.e(e);
            }
        }
    }

    /**
     * Base calls go through the base's invokePlugin(Context, String, Object) and drop pluginType.
     * Assistant calls go to the Plugin singleton with the type kept. Any other type, or a failed
     * reflective call, returns null. With no base loaded, mClazz is null and the resulting
     * NullPointerException is caught the same way.
     */
    public Object invokePlugin(Context context, int pluginType, String action, Object params) {
        DebugUtil.debug("sdk", "invokePlugin, action = " + action
                + ", params = " + params);
        Object ret = null;
        if (pluginType == YwSyEngine.PLUGIN_BASE) {
            try {
                Method method = mClazz.getMethod("invokePlugin", Context.class, String.class, Object.class);
                ret = method.invoke(mLibrary, context, action, params);
            } catch (Exception e) {
                e.printStackTrace();
                SLog.e(e);
            }
        } else if (pluginType == YwSyEngine.PLUGIN_ASSISTANT) {
            ret = Plugin.getInstance().invokePlugin(context, pluginType, action, params);
        }
        return ret;
    }

    protected static boolean isVersionChange(Context context) {
        // A missing entry reads as "", so a first start counts as a change and clears the caches;
        // the comparison ignores case.
        String savedVersion = context.getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE).getString(PREFER_KEY, "");
        return !VERSION.equalsIgnoreCase(savedVersion);
    }

    protected static void saveNewVersion(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // commit writes synchronously, so the version is stored before factory goes on to load the
        // base.
        edit.putString(PREFER_KEY, VERSION);
        edit.commit();
    }

    // 临时账号  绑定账号
    public void bindTmpAccount(Context context, final YwHaiWaiListener listener) {
        // Forwards to the base's bindTmpAccount(Context, YwHaiWaiListener). When the base is not
        // loaded nothing happens, and the listener is not called from here.
        if (mClazz != null && mLibrary != null) {
            try {
                Method method = mClazz.getMethod("bindTmpAccount", Context.class,YwHaiWaiListener.class);
                method.invoke(mLibrary, context,listener);
            } catch (Exception e) {
                e.printStackTrace();
                SLog.e(e);
            }
        }
    }

    /**
     * requestPermissions : 请求权限
     * @param context  上下文
     * @param permissionKey  权限name
     * @param explain    弹框的内容
     * @param listener       回调的结果
     */
    public void checkPermissions(Context context, String permissionKey,
                                 String explain,  RequestPermissionListenter listener) {
        // Forwards all four arguments to the base's checkPermissions. Without a loaded base, or
        // when reflection fails, the listener gets no answer from this method.
        if (mClazz != null && mLibrary != null) {
            try {
                Method method = mClazz.getMethod("checkPermissions", Context.class, String.class,
                        String.class,RequestPermissionListenter.class);
                method.invoke(mLibrary, context, permissionKey, explain, listener);
            } catch (Exception e) {
                e.printStackTrace();
                SLog.e(e);
            }
        }
    }
}
