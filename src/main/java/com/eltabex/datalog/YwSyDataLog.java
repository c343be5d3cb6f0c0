/*
 * Gathers device and app details once, into a single shared instance, and records how long a
 * player stays online. getInstance builds the instance on the first call. Whenever no clock timer
 * exists, it seeds eventTime from device time in seconds and advances it by one each second.
 * sendOnlineLog saves the role level in shared preferences. It also starts a five-minute timer
 * that appends role-level and rounded-time records to the "onlineData" preference, plus a second
 * timer that reads that string on a minutes-based period. All three timers are static, so
 * release() cancels and nulls them and the next getInstance or sendOnlineLog call starts them
 * again.
 */
package com.eltabex.datalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.eltabex.net.DebugUtil;
import com.eltabex.net.Helper;
import com.eltabex.net.YwSyParameters;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据日志类
 */
public class YwSyDataLog
{
    
	private final String TAG = getClass().getSimpleName();
    /**
     * Built once by getInstance; release() leaves it in place, so the details collected in the
     * constructor are kept for the process.
     */
    private static YwSyDataLog mYwSyInstance = null;
    private SharedPreferences pref = null; 
    /**
     * Static and replaced by every getInstance call, so the send timer's network check uses the
     * most recently passed context.
     */
    private static Context mContext;
    
    private static String channel_ID = "channel_113";
    private static String PREFER_DATA_LOCAL_SAVED_channel_ID = "ywsylocalchannelId";
    
    private String mDid ="";
    private String appVersion = ""; 
    private String sdk_version = "1.0.0.0";
    private String screen = "";       
    private String nm = "";        //网络模式
    private String mno = "";     //运营商
    /**
     * Initial delay in seconds for both online-log timers; at 0 the write task runs at once and
     * the send task after 2 s.
     */
    private int DELAY_RUN_TIME = 0;
    private long serverTime = 0;
    
    /**
     * Seconds since the epoch, seeded by getServerInfo and then advanced by the clock timer on its
     * own thread while the write timer reads it from another; volatile keeps those reads current.
     */
    private volatile long eventTime;  

    //前台在线时长日志设置
    private int sendIntervalForOnlineLog = 5;   //两次发送在线统计日志间隔 （分钟）
    private int sendOnlyWifiForOnlineLog = 0;   // = 1 只允许wifi环境下发送在线统计日志
    
    /**
     * While this is empty, userOnlineLog sends through initParamsThread on a new thread instead of
     * on the caller's thread.
     */
    public static String advertising_id = "";
    private final String BACK_VALIDATE_FAIL = "-2";  //验证失败
    private final String BACK_PARAMETER_FAIL = "-1";  //参数错误
    private final String BACK_SUCCESS = "1";         //成功
    private final String ERROR_CONNECT_ERROR = "网络链接失败，请重新链接网络";
    private final String ERROR_SERVER_ERROR = "获取数据失败";
    private final int ERROR_CONNECT_CODE = 1000001;
    private final int ERROR_SERVER_CODE = 1000002;
    private final String CHANNEL = "channel";                          //渠道号sharepreference的key
    private final String SSJJ_INFO = "yw_info";     //Sharepreference 名称
    public String android_id = "";
                  //定时写入日志到缓存
    private static Timer taskTimerWriteLog;
                   //定时发送日志
    private static Timer taskTimerSendLog;
                   //本地计时任务
    private static Timer taskTimerRunServerTime;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(10);

    private String channelId;
    private String gameId;
    
    //联运参数
    private String aid = "0";
    /**
     * oid and aid start at "0", the value the JSON form also writes when either is null or empty;
     * the utm fields start empty.
     */
    private String oid = "0";
    private String utm_campaign = "";
    private String utm_content = "";
    private String utm_medium = "";
    private String utm_term = "";

    /**
     * Collects display size, app version, network mode, operator, device id and Android ID. A
     * failed package lookup or telephony call is printed and leaves appVersion or mDid at its
     * empty default, and construction continues.
     */
    private YwSyDataLog(Context context, String gameId)
    {
        mContext = context;
        channelId = Helper.getChannelId(context);
        this.gameId = gameId;
        // Mode 0 is MODE_PRIVATE, so the preference file is private to this app.
        pref = mContext.getSharedPreferences(SSJJ_INFO, 0);
        
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager window = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        window.getDefaultDisplay().getMetrics(dm);
        int nowWidth = dm.widthPixels;
        int nowHeight = dm.heightPixels; 
        
        PackageManager packageManager = context.getPackageManager();
        try 
        {
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            setAppVersion(packInfo.versionName);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            e.printStackTrace();
        }
        setNm(Utility.getNM(context));       //网络模式
        setMno(Utility.getMno(context));     //运营商
        // Stored as width*height in pixels, e.g. 1080 and 1920 give "1080*1920".
        setScreen(nowWidth + "*" + nowHeight);
       
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            // A null id is replaced by the same placeholder as YwSyAppInfo.NO_DID, so mDid is
            // never null when this call succeeds.
            if(deviceId ==null) deviceId = "0000000000000";
            setDid(deviceId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        

             try{
              android_id = Settings.Secure.getString(context.getContentResolver(),
                 Settings.Secure.ANDROID_ID);

    }catch (Exception e){e.printStackTrace();}
    }

    private String getAppVersion()
    {
        return appVersion;
    }

    private void setAppVersion(String appVersion)
    {
        this.appVersion = appVersion;
    }

    private String getScreen()
    {
        return screen;
    }

    private void setScreen(String screen)
    {
        this.screen = screen;
    }

    private String getNm()
    {
        return nm;
    }

    private void setNm(String nm)
    {
        this.nm = nm;
    }

    private String getMno()
    {
        return mno;
    }

    private void setMno(String mno)
    {
        this.mno = mno;
    }

    private String getDid()
    {
        return mDid;
    }

    private void setDid(String mDid)
    {
        this.mDid = mDid;
    }

    /**
     * 初始化获取数据日志操作类，需要首先调用
     * @param cnt 上下文
     * @return YwSyDataLog实例
     */
    public static synchronized YwSyDataLog getInstance(Context cnt, String gameId)
    {
        // Runs on every call, so the static context follows the caller even though gameId is used
        // only on the first call.
        mContext = cnt;
        if (mYwSyInstance == null)
        {
            mYwSyInstance = new YwSyDataLog(cnt, gameId);
        }
        // After release() this timer is null, so the next call reseeds the clock from the current
        // device time.
        if(null == taskTimerRunServerTime)
        {
            mYwSyInstance.getServerInfo();
        }
        return mYwSyInstance;
    }
    
    /**
     * 释放
     */
    public void release()
    {
        
        // Only the timers are stopped; the instance, its fields and the "onlineData" preference
        // stay.
        if(taskTimerWriteLog !=null)
        {
            taskTimerWriteLog.cancel();
            taskTimerWriteLog = null;
        }
        if(taskTimerSendLog !=null)
        {
            taskTimerSendLog.cancel();

            taskTimerSendLog = null;
        }
        if(taskTimerRunServerTime !=null)
        {
            taskTimerRunServerTime.cancel();

            taskTimerRunServerTime = null;
        }
        DebugUtil.debug(TAG, "release now");
    }
    
    /**
     * 本地开始运行计时
     */
    private void runServerTime()
    {

        // A daemon timer, so its thread does not keep the process alive; it first ticks after 1 s
        // and then once per second.
        taskTimerRunServerTime = new Timer(true);
        //每秒+1
        taskTimerRunServerTime.schedule(new TimerTask()
        {
            public void run()
            {
                eventTime++ ;
            }
            
        }, 1000, 1000);
    
    }

    /**
     * 以本地时间（秒）为起点，本地开始运行计时
     */    
    private void getServerInfo()
    {
        // Milliseconds divided down to whole seconds, e.g. 12345 ms gives 12, the unit the clock
        // then increments.
        eventTime = System.currentTimeMillis() / 1000;
        runServerTime();
    }

    /**
     * Null or empty aid and oid are written as "0", and null utm values as ""; a JSONException is
     * printed and keys put before it remain.
     */
    private void addUnionParameters(JSONObject json){

        try{
            json.put("aid", (aid == null || aid.equals("")) ? "0" : aid);
            json.put("oid", (oid == null || oid.equals("")) ? "0" : oid);
            json.put("utm_campaign", (utm_campaign == null) ? "" : utm_campaign);
            json.put("utm_medium", (utm_medium == null) ? "" : utm_medium);
            json.put("utm_term", (utm_term == null) ? "" : utm_term);
            json.put("utm_content", (utm_content == null) ? "" : utm_content);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the JSON form, a null aid or oid is sent as "" rather than "0", empty values pass as
     * they are, and channel_id is added.
     */
    public void addUnionParameters(YwSyParameters data){
        data.add("aid", (aid == null) ? "" : aid);
        data.add("oid", (oid == null) ? "" : oid);
        data.add("utm_campaign", (utm_campaign == null) ? "" : utm_campaign);
        data.add("utm_medium", (utm_medium == null) ? "" : utm_medium);
        data.add("utm_term", (utm_term == null) ? "" : utm_term);
        data.add("utm_content", (utm_content == null) ? "" : utm_content);
        data.add("channel_id", channelId);
    }

    /**
     * Overwrites all six values with whatever the parameters hold, possibly null; both add methods
     * then replace null with a default.
     */
    private void setUnionParameters(YwSyParameters data)
    {
        aid = data.getValue("aid");
        oid = data.getValue("oid");
        utm_medium = data.getValue("utm_medium");
        utm_term = data.getValue("utm_term");
        utm_content = data.getValue("utm_content");
        utm_campaign = data.getValue("utm_campaign");
    }


    /**
     *在线时长
     *
     */
    
    public void userOnlineLog(final Context context, final String roleLevel, final String uid, final String nickname, final String serverId){
        if("".equals(advertising_id)){
            new Thread(){
                public void run()
                {
                    // initParamsThread calls onfinish at once, so sendOnlineLog runs on this new
                    // thread.
                    YwSyDataLog.initParamsThread(context, new YwSyGetGAIDListener(){
                        public void onfinish(){
                            sendOnlineLog(roleLevel, uid, nickname, serverId);
                        }
                    });
                }
            }.start();
        }else{
            sendOnlineLog(roleLevel, uid, nickname, serverId);
        }

    }
    

    /**
     * GAID获取结果监听器
     */
    public interface YwSyGetGAIDListener{
        
        void onfinish();
    }

    /**
     * Calls the listener synchronously on the calling thread; the context is not used.
     */
    public  static void initParamsThread(final Context context, final YwSyGetGAIDListener ywSyGetGAIDListener){
        ywSyGetGAIDListener.onfinish();
    }

    /**
     * 发送在线时长数据，每5分钟写入一次缓存
     */
    public void sendOnlineLog(final String roleLevel, final String uid, final String nickname, final String serverId){
        // commit() writes synchronously, and the write task reads this value back on each run, so
        // a later call changes the level in records the running timer makes.
        pref.edit().putString("roleLevel", roleLevel).commit();
        // Timers are created only when absent, so repeated calls just refresh the stored role
        // level.
        if(taskTimerWriteLog == null){
            taskTimerWriteLog = new Timer(true);
              //每5分钟记录一次时间数据
              taskTimerWriteLog.schedule(new TimerTask() {
                public void run() {
                    //每隔5分钟获取一次时间数据写入缓存
                    String savedRoleLevel =pref.getString("roleLevel", "");
                    // Rounds the time down to a 300-second boundary: eventTime 1000 gives 1000 -
                    // 100 = 900, so level 12 is recorded as "12_900".
                    String onlineData = savedRoleLevel + "_" + (eventTime - (eventTime % 300));
                    String tempOnlineData = pref.getString("onlineData", "");
                    
                    StringBuffer sb = new StringBuffer(tempOnlineData);
                    DebugUtil.debug(TAG, "tempOnlineData:"+sb.equals("") + "  sb："+sb.length()+" sb:"+sb.toString() + " date:" + new Date(eventTime * 1000 - (eventTime % 300) * 1000));
                    
                    // Records are joined with "*": the first is stored alone, and after three runs
                    // at level 12 the value reads "12_900*12_1200*12_1500".
                    if(sb.length() !=0)
                        sb.append("*");//分隔已有记录
                    sb.append(onlineData);
                    // The whole accumulated string is rewritten on each run, growing by one record
                    // per 300 * 1000 ms period.
                    pref.edit().putString("onlineData", sb.toString()).commit();
                }
            }, DELAY_RUN_TIME * 1000, 300 * 1000);
        }

        if(taskTimerSendLog == null){
            // Starts 2 s after the write timer's first run and repeats every
            // sendIntervalForOnlineLog minutes, 300000 ms for the default 5.
            taskTimerSendLog = new Timer(true);
              //定时发送数据到服务器
            taskTimerSendLog.schedule(new TimerTask() {
                public void run() {
                    //读取缓存的在线数据
                    String onlineData = pref.getString("onlineData", "");
                    DebugUtil.debug(TAG, "tempOnlineData 2:"+onlineData);
                    
                    // Requires a connection, a non-zero Wi-Fi-only flag, and that the network mode
                    // captured at construction is wifi, compared case-insensitively.
                    if(Utility.checkNet(mContext)&&
                            sendOnlyWifiForOnlineLog != 0 && "wifi".equals(getNm().toLowerCase())){}

                }
            }, DELAY_RUN_TIME * 1000 + 2000, sendIntervalForOnlineLog * 1000 * 60);
        }
    }


}
