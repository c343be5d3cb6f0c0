/*
 * Splits on a literal separator: Pattern.quote keeps characters such as . or | from acting as
 * regex, and split drops trailing empty pieces.
 */
package com.eltabex.net;

import java.util.regex.Pattern;

public class Utility
{
    /**
     * 按字面分隔符拆分字符串
     */
    public static String[] explode(String separator, String s)
    {
        return s.split(Pattern.quote(separator));
    }
}
