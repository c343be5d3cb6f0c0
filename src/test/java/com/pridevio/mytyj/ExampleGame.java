/*
 * Plays through the engine calls a game makes, in order, and prints each result followed by the
 * base and plugin log lines it produced. The local server starts after factory, and the plugin
 * listener is set before logIn, so the listener is already in place when the plugin download that
 * YwSyBase.logIn starts finishes. The run waits for that load, and later for the data log's online
 * record, before going on.
 */
package com.pridevio.mytyj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.eltabex.datalog.YwSyDataLog;
import com.eltabex.net.EngineTestBase;
import com.eltabex.net.YwSyEngine;
import com.eltabex.net.YwSyPluginListener;
import com.eltabex.net.YwWXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The game's part, run by its own command: mvn -q test -Dtest=ExampleGame
 */
public class ExampleGame extends EngineTestBase
{
    /**
     * Index of the first YwSySDK log entry printLog has not yet looked at; it persists across
     * calls, so each call prints only the entries added since the previous one.
     */
    private int shown = 0;
    private boolean pluginLoaded = false;

    @Test
    public void play() throws Exception
    {
        YwSyEngine engine = factory(2);
        System.out.println("factory: " + engine.getClass().getName() + ", base version " + engine.getSdkVersion());
        startServer();
        engine.setPluginListener(new YwSyPluginListener()
        {
            @Override
            public void onSuccess()
            {
                pluginLoaded = true;
            }
        });

        engine.logIn(activity, null);
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return pluginLoaded;
            }
        });
        System.out.println("logIn: isLogin " + engine.isLogin() + ", assistant plugin loaded " + pluginLoaded);
        printLog("logIn");
        engine.setServerId("7");
        printLog("setServerId");
        System.out.println("invokePlugin base: " + engine.invokePlugin(activity, YwSyEngine.PLUGIN_BASE, "share", "level 12"));
        printLog("invokePlugin base");
        System.out.println("invokePlugin assistant: " + engine.invokePlugin(activity, YwSyEngine.PLUGIN_ASSISTANT, "open", "mail"));
        engine.bindTmpAccount(activity, null);
        printLog("bindTmpAccount");
        engine.checkPermissions(activity, YwSyEngine.READ_PHONE_STATE, "", null);
        printLog("checkPermissions");
        // YwSyBase here calls onDismiss with a null dialog straight away, so the dismissal line
        // prints before the showPayView log lines.
        engine.showPayView(activity, null, new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                System.out.println("showPayView: pay view dismissed");
            }
        });
        printLog("showPayView");
        // YwSyBase.switchScreen requests portrait if landscape was requested and landscape
        // otherwise, so an activity with no request made (-1) prints "-1 -> 0".
        int before = activity.getRequestedOrientation();
        System.out.println("switchScreen: " + engine.switchScreen(activity) + ", orientation " + before + " -> " + activity.getRequestedOrientation());
        engine.createRoleLog(activity, "create", "role 12");
        printLog("createRoleLog");

        // Kept final so the anonymous Callable below can read it.
        final Context context = activity;
        YwSyDataLog.getInstance(context, "1001").userOnlineLog(context, "12", "uid1", "nick", "7");
        waitFor(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return !"".equals(context.getSharedPreferences("yw_info", 0).getString("onlineData", ""));
            }
        });
        System.out.println("userOnlineLog: onlineData " + context.getSharedPreferences("yw_info", 0).getString("onlineData", ""));
        YwSyDataLog.getInstance(context, "1001").release();

        // The extra's key equals YwSyBase.EXTRA_ERR_CODE, which the base's
        // onWXPayEntryActivityCreate reads (-1 when absent) into a BaseResp that it passes to the
        // context's onResp.
        Robolectric.buildActivity(YwWXPayEntryActivity.class, new Intent().putExtra("errCode", 0)).setup();
        System.out.println("pay result dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        printLog("pay result");

        engine.logOut(activity);
        System.out.println("logOut: isLogin " + engine.isLogin());
    }

    /** what the stand-ins logged since the last call */
    private void printLog(String call)
    {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("YwSySDK");
        // The loop resumes at shown and moves it past every entry, printed or not; only messages
        // starting "base " or "plugin ", the prefixes YwSyBase and the assistant Plugin use, are
        // printed.
        for (; shown < items.size(); shown++)
        {
            if (items.get(shown).msg.startsWith("base ") || items.get(shown).msg.startsWith("plugin "))
            {
                System.out.println(call + ": " + items.get(shown).msg);
            }
        }
    }
}
