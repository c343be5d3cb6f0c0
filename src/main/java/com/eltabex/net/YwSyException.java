/*
 * Checked exception that carries only a message.
 */
package com.eltabex.net;

public class YwSyException extends Exception
{
    public YwSyException(String message)
    {
        super(message);
    }
}
