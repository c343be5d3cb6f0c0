/*
 * Declares an empty interface with no methods.
 */
package com.eltabex.net;

public interface YwHaiWaiListener
{
}
