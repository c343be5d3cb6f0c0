package com.eltabex.net;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.eltabex.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * A game's activity and a fresh engine for each test; the engine's statics outlive a test in Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase
{
    protected Activity activity;
    protected ApiServer server;

    @Before
    public void freshEngine() throws Exception
    {
        // Engine singletons outlive a test in the sandbox, so each is cleared before the activity
        // is built.
        YwSyEngine.mBaseInstance = null;
        setStatic(Plugin.class, "mInstance", null);
        setStatic(YwSyNetConfig.class, "mYwNetConfig", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop();
        }
    }

    /**
     * Every test engine uses game id 1001 and the same secret.
     */
    protected YwSyEngine factory(int environmentType)
    {
        YwSyGameInfo info = new YwSyGameInfo();
        info.gameId = "1001";
        info.clientSecret = "secret";
        info.environmentType = environmentType;
        return YwSyEngine.factory(activity, info);
    }

    /** starts the API server stand-in and points the engine at it */
    protected void startServer() throws Exception
    {
        // Without the ywsy.server.dir property new File throws and the test fails.
        server = new ApiServer(new File(System.getProperty("ywsy.server.dir")));
        pointAt(server.url());
    }

    /** points the engine at the site, also when a base reload runs factory and so the config's init again */
    protected static void pointAt(final String site) throws Exception
    {
        YwSyNetConfig config = new YwSyNetConfig()
        {
            @Override
            public void init(Context context)
            {
                mApiSite = site;
                mPluginConfigSite = site + "plugin/config?";
            }
        };
        // init is called by hand once; the override makes later calls set the same site.
        config.init(null);
        setStatic(YwSyNetConfig.class, "mYwNetConfig", config);
    }

    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception
    {
        Field field = owner.getDeclaredField(name);
        // The fields are private, so access is forced.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** runs the main looper until the condition holds, 10 s at most */
    protected static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            // Main-thread callbacks from background tasks run only when the looper is idled; the
            // 20 ms sleep lets background threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
            {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /**
     * Counts lines under Constant.TAG that start with the prefix.
     */
    protected static int logged(String prefix)
    {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Constant.TAG))
        {
            if (item.msg.startsWith(prefix))
            {
                n++;
            }
        }
        return n;
    }
}
