package com.telteria;

/**
 * Gets the details of a track, or null when they could not be fetched.
 */
interface TrackDetailsListener {
    void onTrackDetails(TrackDetails trackDetails);
}
