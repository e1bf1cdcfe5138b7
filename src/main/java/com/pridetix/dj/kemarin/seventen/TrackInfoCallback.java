package com.pridetix.dj.kemarin.seventen;

/**
 * Receives the result of a live stream's status page lookup (TrackInfoLoader).
 */
public interface TrackInfoCallback {

    /**
     * The status page was read; ShoutcastInfo.empty() when it could not be (after onFailed).
     */
    void onFetched(ShoutcastInfo info);

    /**
     * The status page of the stream at url could not be used: -1 it could not be fetched, -3 it
     * is not a Shoutcast status page.
     */
    void onFailed(String url, int code);
}
