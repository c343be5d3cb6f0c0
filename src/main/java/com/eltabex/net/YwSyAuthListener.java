/*
 * Callback that receives an error as a YwSyException.
 */
package com.eltabex.net;

public interface YwSyAuthListener
{
    void onYwSyException(YwSyException e);
}
