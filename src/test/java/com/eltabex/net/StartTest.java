/*
 * Exercises YwSyEngine.factory and the engine it returns, which the tests expect to be
 * com.eltabex.sdk.YwSyBase. They cover the first load from assets, unpacking again when the stored
 * SDK version differs, the API site chosen by environment, refusal of an empty game id, and login,
 * logout, server id and plugin calls passed on to the base. Tests that call factory twice set
 * YwSyEngine.mBaseInstance to null between the calls.
 */
package com.eltabex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

public class StartTest extends EngineTestBase
{
    @Test
    public void factoryLoadsBaseFromAssetsOnFirstRun()
    {
        YwSyEngine engine = factory(Constant.ENV_PRODUCTION);

        assertEquals("com.eltabex.sdk.YwSyBase", engine.getClass().getName());
        assertTrue(new File(Helper.getDirFilePath(activity, "base.zip")).isFile());
        assertTrue(new File(Helper.getJarFile(activity, "base")).isFile());
        // Every line logged under Constant.TAG must rank below Log.ERROR, so warnings pass but any
        // error fails with its message as the reason.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Constant.TAG))
        {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }

    @Test
    public void factoryUnpacksBaseAgainWhenSdkVersionChanged() throws Exception
    {
        factory(Constant.ENV_PRODUCTION);
        File stale = new File(Helper.getJarFilePath(activity, "base"), "stale");
        assertTrue(stale.createNewFile());
        activity.getSharedPreferences("sdkVersion", Context.MODE_PRIVATE).edit().putString("sdk", "0.9.0.0").commit();
        YwSyEngine.mBaseInstance = null;

        YwSyEngine engine = factory(Constant.ENV_PRODUCTION);

        assertFalse(stale.exists());
        assertTrue(new File(Helper.getJarFile(activity, "base")).isFile());
        assertEquals("com.eltabex.sdk.YwSyBase", engine.getClass().getName());
        assertEquals(YwSyEngine.VERSION, activity.getSharedPreferences("sdkVersion", Context.MODE_PRIVATE).getString("sdk", ""));
    }

    @Test
    public void environmentChoosesDevelopmentOrProductionSite()
    {
        factory(Constant.ENV_DEVELOPE);
        assertEquals("https://api.demo.gamevendor.example/", YwSyNetConfig.mApiSite);
        YwSyEngine.mBaseInstance = null;
        factory(Constant.ENV_PRODUCTION);
        assertEquals("https://api.gamevendor.example/", YwSyNetConfig.mApiSite);
        assertEquals("https://api.gamevendor.example/plugin/config?", YwSyNetConfig.mPluginConfigSite);
    }

    @Test(expected = IllegalArgumentException.class)
    public void factoryRefusesEmptyGameId()
    {
        YwSyGameInfo info = new YwSyGameInfo();
        info.gameId = "";
        YwSyEngine.factory(activity, info);
    }

    @Test
    public void loginAndLogoutReachBaseThroughObserver() throws Exception
    {
        YwSyEngine engine = factory(Constant.ENV_PRODUCTION);
        pointAt("http://127.0.0.1:1/");

        // YwSyBase.logIn notifies its Observable with "login", and the expected line is what
        // YwSyBase.onNotifyChanged logs for that value. A count of 1 shows the notice reached the
        // base once through whatever observes getObservable.
        engine.logIn(activity, null);
        assertTrue(engine.isLogin());
        assertEquals(1, logged("base onNotifyChanged login"));

        engine.logOut(activity);
        assertFalse(engine.isLogin());
        assertEquals(1, logged("base onNotifyChanged logout"));
    }

    @Test
    public void setServerIdReachesBaseOnce()
    {
        YwSyEngine engine = factory(Constant.ENV_PRODUCTION);
        // YwSyBase.setServerId logs only on the nested call made while mEngineCall is true, when
        // the engine's own setServerId calls back into the base, so 1 means exactly one call came
        // back.
        engine.setServerId("7");
        assertEquals(1, logged("base setServerId 7"));
    }

    @Test
    public void invokePluginReachesBase()
    {
        YwSyEngine engine = factory(Constant.ENV_PRODUCTION);
        // YwSyBase.invokePlugin answers "base " + action + " " + params, so "share" and "level"
        // give "base share level".
        assertEquals("base share level", engine.invokePlugin(activity, YwSyEngine.PLUGIN_BASE, "share", "level"));
    }
}
