/*
 * Tests YwSyEngine.cmpVersion and the uncaught-exception handler that
 * YwSyEngine.initUncaughtExceptionHandler installs. cmpVersion is checked to compare dotted
 * versions part by part as numbers, treating missing parts as zero. The handler must record each
 * crash, report it, and pass it on once even when installed twice.
 */
package com.eltabex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class EngineRulesTest extends EngineTestBase
{
    @Test
    public void cmpVersionTreatsTrailingZerosAsEqual()
    {
        assertEquals(0, YwSyEngine.cmpVersion("1.0", "1.0.0.0"));
        assertEquals(0, YwSyEngine.cmpVersion("1.0.0.0", "1.0"));
        assertEquals(0, YwSyEngine.cmpVersion("2.10.3", "2.10.3"));
        assertEquals(1, YwSyEngine.cmpVersion("1.0.0.1", "1.0"));
        assertEquals(-1, YwSyEngine.cmpVersion("1.0", "1.0.0.1"));
    }

    @Test
    public void cmpVersionComparesEachComponentAsNumber()
    {
        // Each pair first differs at one position, where the higher version has 10 and the lower a
        // smaller number followed by 9s. Later parts must not outweigh that earlier one.
        String[] lower = {"1.9.9.9", "2.1.9.9", "2.2.1.9", "2.2.2.9"};
        String[] higher = {"10.0.0.0", "2.10.0.0", "2.2.10.0", "2.2.2.10"};
        for (int i = 0; i < lower.length; i++)
        {
            // The version string serves as the assertion message, so a failure names the pair.
            assertEquals(higher[i], 1, YwSyEngine.cmpVersion(higher[i], lower[i]));
            assertEquals(higher[i], -1, YwSyEngine.cmpVersion(lower[i], higher[i]));
        }
    }

    @Test
    public void uncaughtHandlerRecordsAndPassesOnOnceWhenInstalledTwice()
    {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> passedOn = new ArrayList<Throwable>();
        // A recording handler is set as the previous default so the test can see what the
        // installed handler passes on.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                passedOn.add(e);
            }
        });
        try
        {
            Context context = RuntimeEnvironment.getApplication();
            SLog.init(context);
            // Clears saved traces so the later contains check sees only this crash.
            SLog.clearSave();
            YwSyEngine.initUncaughtExceptionHandler(context);
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            // Installing a second time must keep the same handler rather than wrap it.
            YwSyEngine.initUncaughtExceptionHandler(context);
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());

            RuntimeException crash = new IllegalStateException("game crashed");
            // Calls the handler directly instead of throwing, so no thread actually ends.
            installed.uncaughtException(Thread.currentThread(), crash);

            // Exactly one pass-on shows the handler did not chain to itself.
            assertEquals(1, passedOn.size());
            assertSame(crash, passedOn.get(0));
            assertTrue(SLog.getSave().contains("IllegalStateException: game crashed"));
            assertEquals(1, logged("YwSyEngine.onSendErrorLog : java.lang.IllegalStateException: game crashed"));
        }
        finally
        {
            // Restores the earlier default so later tests in the same JVM are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
