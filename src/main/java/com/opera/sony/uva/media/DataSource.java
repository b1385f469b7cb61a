package com.opera.sony.uva.media;

import java.util.List;

/**
 * A data source prepares streams for playback.
 *
 * Example usage:
 * prepare() -> getTracks() -> ... prepared -> ... onPrepared() -> ...
 * select/deselect tracks -> ...
 */
interface DataSource
{
    /**
     * Callbacks through which a data source reports buffering, preparation, seeks, duration and
     * download state.
     */
    interface DataSourceListener
    {
        /**
         * Called when buffering have started. Position is the point in the stream where the buffer
         * is emptied, but it can still be outside the current buffered range.
         */
        void onBufferingStarted(long position);

        /**
         * Called by a data source when buffering has finished.
         */
        void onBufferingFinished();

        /**
         * Called by a data source when prepare and seek are completed.
         *
         * @param tracks the initialized tracks for the prepared data source
         */
        void onPrepared(Track[] tracks);

        /**
         * Reports the byte count downloaded along with the currently buffered start and end times.
         */
        void onBufferedTimeRangeChanged(long bytesDownloaded, double startTime, double endTime);

        void onDownloadProgress();

        /**
         * Reported when downloading stops without an error.
         */
        void onDownloadIdle();

        void onSeekCompleted();

        void onDurationChanged(double duration);

        void onDownloadError();
    }

    /**
     * Starts preparing the streams for playback. Normally a data source
     * should start to download and cache the data as soon as possible. If
     * startTime > 0, a data source should seek to given startTime to load
     * data corresponding to sample time startTime.
     *
     * @param startTime start time in seconds
     * @param streams   list of string URLs, one per stream
     */
    void prepare(double startTime, List<String> streams, DataSourceListener listener);

    /**
     * Stops all loading and releases data source resources.
     */
    void release();

    /**
     * Make sure to request data corresponding to timestamp position.
     *
     * @param position time in seconds
     */
    void seekTo(double position);

    /**
     * @return all tracks the data source is aware of.
     */
    Track[] getTracks();
}
