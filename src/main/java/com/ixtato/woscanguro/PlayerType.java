/*
 * A single-value enum naming the streaming kind of player.
 */
package com.ixtato.woscanguro;

/**
 * The kind of player the screens ask for. Only streaming is used.
 */
public enum PlayerType
{
    STREAM
}
