/*
 * Callback with one method; PluginTest counts its calls to know that a plugin has loaded.
 */
package com.eltabex.net;

public interface YwSyPluginListener
{
    void onSuccess();
}
