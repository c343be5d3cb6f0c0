/*
 * Reads the active network mode through Helper and the operator name from the telephony service.
 * Both return an empty string instead of null, so callers can compare with "" directly.
 */
package com.eltabex.datalog;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.eltabex.net.Helper;

public class Utility
{
    /**
     * 网络模式：wifi、mobile，无网络时为空
     */
    public static String getNM(Context context)
    {
        return Helper.getNM(context);
    }

    /**
     * 运营商名称
     */
    public static String getMno(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    public static boolean checkNet(Context context)
    {
        // True only when Helper reports wifi or mobile, since Helper returns "" whenever no
        // network is connected.
        return !"".equals(getNM(context));
    }
}
