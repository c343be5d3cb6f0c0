/*
 * Tests how YwSyEngine fetches and loads plugins over HTTP. Login downloads and loads the
 * assistant plugin, and calls reach it through Plugin. Reloading the base plugin replaces the
 * engine and logs in again, a disabled or failing base config loads nothing, and a plugin error
 * deletes the base files and is reported later. Requests go to ApiServer through startServer, or
 * to a local HttpServer that answers every request alike, both set through pointAt.
 */
package com.eltabex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class PluginTest extends EngineTestBase
{
    /**
     * Messages of every YwSyException reported to authListener, in arrival order.
     */
    private final List<String> exceptions = new ArrayList<String>();
    private final YwSyAuthListener authListener = new YwSyAuthListener()
    {
        @Override
        public void onYwSyException(YwSyException e)
        {
            exceptions.add(e.getMessage());
        }
    };
    private HttpServer fixed;
    /**
     * Incremented by the plugin listener; tests wait until it is above zero.
     */
    private int pluginLoaded = 0;

    @After
    public void stopFixed()
    {
        if (fixed != null)
        {
            fixed.stop(0);
        }
    }

    /** a server that gives every request the same answer */
    private void answerAll(final int code, String body) throws Exception
    {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free loopback port, which pointAt then uses.
        fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixed.createContext("/", exchange -> {
            // Every path gets the same status and body, so the config request and any zip download
            // see identical answers.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixed.start();
        pointAt("http://127.0.0.1:" + fixed.getAddress().getPort() + "/");
    }

    private YwSyEngine loginWithAssistant() throws Exception
    {
        YwSyEngine engine = factory(Constant.ENV_PRODUCTION);
        startServer();
        // The listener counts plugin loads, and waitFor then runs the main looper until the first
        // one.
        engine.setPluginListener(() -> pluginLoaded++);
        engine.logIn(activity, authListener);
        waitFor(() -> pluginLoaded > 0);
        return engine;
    }

    private File files(String name)
    {
        return new File(Helper.getDirFilePath(activity, name));
    }

    @Test
    public void loginDownloadsAndLoadsAssistantPlugin() throws Exception
    {
        loginWithAssistant();
        assertEquals(1, pluginLoaded);
        assertEquals(1, logged("plugin init assistant"));
        // The jar must exist where Helper.getJarFile places it, files/assistant/assistant.jar.
        assertTrue(new File(Helper.getJarFile(activity, "assistant")).isFile());
    }

    @Test
    public void setServerIdAndInvokePluginReachAssistant() throws Exception
    {
        YwSyEngine engine = loginWithAssistant();
        engine.setServerId("7");
        assertEquals(1, logged("plugin setServerId 7"));
        // The assistant's answer combines the action, the params and the server id set just
        // before.
        assertEquals("assistant open mail on server 7", engine.invokePlugin(activity, YwSyEngine.PLUGIN_ASSISTANT, "open", "mail"));
    }

    @Test
    public void reloadDownloadsBaseAndLogsInAgain() throws Exception
    {
        YwSyEngine engine = factory(Constant.ENV_PRODUCTION);
        startServer();
        // Deleting base.zip makes the reload download it from the server.
        Helper.deleteFolder(files("base.zip"));
        engine.setPluginListener(() -> pluginLoaded++);

        engine.doLoadBaseWhenError(activity, authListener);
        waitFor(() -> pluginLoaded > 0);

        // The reload leaves a new engine instance that is logged in, while the original stays
        // logged out.
        assertNotSame(engine, YwSyEngine.getInstance());
        assertTrue(YwSyEngine.getInstance().isLogin());
        assertFalse(engine.isLogin());
        assertTrue(files("base.zip").isFile());
        assertTrue(exceptions.isEmpty());
    }

    @Test
    public void reloadOfDisabledBaseLoadsNothing() throws Exception
    {
        final YwSyEngine engine = factory(Constant.ENV_PRODUCTION);
        Helper.deleteFolder(files("base.zip"));
        // enable "0" makes PrepareDatTask return null, so the zip URL on port 1 is never
        // requested.
        answerAll(200, "{\"name\":\"base\",\"zip\":\"http://127.0.0.1:1/base.zip\",\"enable\":\"0\"}");

        engine.doLoadBaseWhenError(activity, authListener);
        waitFor(() -> YwSyEngine.getInstance() != engine && YwSyEngine.getInstance().isLogin());

        // No zip is written, because the disabled config stops before the download.
        assertFalse(files("base.zip").exists());
        assertTrue(exceptions.isEmpty());
    }

    @Test
    public void reloadFailureReports102AndDeletesBase() throws Exception
    {
        // A server error and an unparsable body must both end in error code 102, with neither the
        // zip nor the unpack directory left.
        String[][] answers = {{"500", "down"}, {"200", "{bad json"}};
        for (String[] answer : answers)
        {
            exceptions.clear();
            // Each round clears the engine instance so factory builds a new one.
            YwSyEngine.mBaseInstance = null;
            YwSyEngine engine = factory(Constant.ENV_PRODUCTION);
            answerAll(Integer.parseInt(answer[0]), answer[1]);

            engine.doLoadBaseWhenError(activity, authListener);
            waitFor(() -> !exceptions.isEmpty());
            // Stops this round's server so the next round's answerAll can start its own.
            fixed.stop(0);

            assertTrue(answer[1], exceptions.get(0).endsWith(" 102"));
            assertFalse(files("base.zip").exists());
            assertFalse(files("base").exists());
        }
    }

    @Test
    public void pluginErrorIsSavedThenReported() throws Exception
    {
        YwSyEngine engine = factory(Constant.ENV_PRODUCTION);
        // Signs the base zip before the error handling deletes it; 32 characters is an MD5 digest
        // in hex.
        String baseSign = Helper.md5sum(files("base.zip").getPath());
        assertEquals(32, baseSign.length());
        engine.setPluginError(activity);

        engine.doPluginError(activity);

        assertFalse(files("base.zip").exists());
        assertFalse(files("base").exists());
        // The key_plugin_error counter is 1 right after doPluginError, and back to 0 once 1500 ms
        // of main-looper time have run.
        assertEquals(1, activity.getSharedPreferences("plugin_data", Context.MODE_PRIVATE).getInt("key_plugin_error", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0, activity.getSharedPreferences("plugin_data", Context.MODE_PRIVATE).getInt("key_plugin_error", 0));

        // reportError returns true, and the posted report holds the base version, the package and
        // the MD5 sign taken earlier.
        assertTrue(engine.reportError(activity));
        waitFor(() -> logged("YwSyEngine.postError: baseVersion") == 1);
        assertEquals(1, logged("YwSyEngine.postError: baseVersion: 0.0.0.0 \npackage: com.pridevio.mytyj \nbaseSign: " + baseSign));
    }
}
