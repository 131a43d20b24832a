/*
 * The counter starts at 1 in every new process, and synchronization keeps concurrent callers from
 * getting the same code.
 */
package com.ixtato.woscanguro;

/**
 * Hands out a new request code on each call, so PendingIntents are not merged.
 */
public class RequestCodeGenerator
{
    private static int nextCode = 1;

    public static synchronized int next()
    {
        return nextCode++;
    }
}
