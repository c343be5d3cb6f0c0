/*
 * Stores request parameters by key in insertion order. Adding an existing key replaces its value
 * but keeps its first position, and a missing key reads as null.
 */
package com.eltabex.net;

import java.util.LinkedHashMap;

/**
 * 有序的请求参数
 */
public class YwSyParameters
{
    private final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

    public void add(String key, String value)
    {
        mParams.put(key, value);
    }

    public String getValue(String key)
    {
        return mParams.get(key);
    }
}
