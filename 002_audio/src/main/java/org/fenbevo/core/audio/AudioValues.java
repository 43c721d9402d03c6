package org.fenbevo.core.audio;

/**
 * What a channel reports while it runs: the input or output level from 0 to 100, and the time and
 * duration in milliseconds.
 */
public class AudioValues {

    public int level;

    public long time;

    public long duration;

}
