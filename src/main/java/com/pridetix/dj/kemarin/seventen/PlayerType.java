package com.pridetix.dj.kemarin.seventen;

/**
 * How tracks are played; the app only streams (remote tracks are played from their URL).
 */
public enum PlayerType {
    /**
     * The only value, so every track is played as a stream.
     */
    STREAM
}
