/*
 * Lists the ways audio screens play tracks, and STREAM is the only one.
 */
package com.mivorio.dev633959.app858346;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType
{
    STREAM
}
