/*
 * Tests, under Robolectric, the online record kept by YwSyDataLog and the pay result screen
 * YwWXPayEntryActivity. The record holds the role level and a time in seconds that is a multiple
 * of 300 near now. The screen shows one dialog message per errCode, calls onSuccessPay only on
 * success, and finishes after five seconds.
 */
package com.eltabex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.eltabex.datalog.YwSyDataLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class DataLogPayTest extends EngineTestBase
{
    private String recordOnline(String roleLevel) throws Exception
    {
        final SharedPreferences pref = activity.getSharedPreferences("yw_info", 0);
        // Removing the old value lets waitFor detect the new record, which need not exist yet when
        // userOnlineLog returns.
        pref.edit().remove("onlineData").commit();
        YwSyDataLog.getInstance(activity, "1001").userOnlineLog(activity, roleLevel, "uid1", "nick", "7");
        waitFor(() -> !"".equals(pref.getString("onlineData", "")));
        return pref.getString("onlineData", "");
    }

    @Test
    public void onlineLogRecordsLevelAndFiveMinuteTimeUntilReleased() throws Exception
    {
        // Clears the YwSyDataLog singleton so this test starts from a new instance.
        setStatic(YwSyDataLog.class, "mYwSyInstance", null);

        // The record is the level, an underscore, and the time in seconds.
        String[] record = recordOnline("3").split("_");
        assertEquals("3", record[0]);
        long time = Long.parseLong(record[1]);
        // A multiple of 300 seconds, within 300 seconds of the current time, means a five-minute
        // slot.
        assertEquals(0, time % 300);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) <= 300);

        // After release, recording again with level 7 must store 7; the test releases again at the
        // end so no state is left behind.
        YwSyDataLog.getInstance(activity, "1001").release();
        assertTrue(recordOnline("7").startsWith("7_"));
        YwSyDataLog.getInstance(activity, "1001").release();
    }

    private String payResult(int errCode)
    {
        // Each call builds a new result screen for that errCode and reads the message of the
        // latest dialog.
        Robolectric.buildActivity(YwWXPayEntryActivity.class, new Intent().putExtra("errCode", errCode)).setup();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void payResultDialogCallsOnSuccessPayOnlyForSuccess()
    {
        factory(Constant.ENV_PRODUCTION);
        assertEquals("微信支付结果 成功", payResult(0));
        // onSuccessPay is counted through log lines under Constant.TAG; after cancel, failure and
        // an unknown code, the count must still be 1.
        assertEquals(1, logged("base onSuccessPay"));
        assertEquals("微信支付结果 用户取消支付", payResult(-2));
        assertTrue(payResult(-1).startsWith("微信支付结果 失败"));
        assertEquals("微信支付结果 未知错误码:42", payResult(42));
        assertEquals(1, logged("base onSuccessPay"));
    }

    @Test
    public void payResultScreenClosesAfterFiveSeconds()
    {
        factory(Constant.ENV_PRODUCTION);
        Activity screen = Robolectric.buildActivity(YwWXPayEntryActivity.class, new Intent().putExtra("errCode", -2)).setup().get();
        // 4900 ms of main-looper time leaves the screen open; 100 ms more reaches 5000 ms, and the
        // screen must then be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(screen.isFinishing());
    }
}
