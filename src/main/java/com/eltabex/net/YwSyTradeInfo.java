/*
 * Empty class with no fields or methods.
 */
package com.eltabex.net;

public class YwSyTradeInfo
{
}
