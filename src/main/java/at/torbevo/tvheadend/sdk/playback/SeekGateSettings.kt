/*
 * Validated limits for the seek gate: how long to wait for an acknowledgement and how many events
 * and bytes may wait.
 */
package at.torbevo.tvheadend.sdk.playback

import kotlin.time.Duration

internal class SeekGateSettings(
    internal val acknowledgementTimeout: Duration = DEFAULT_SEEK_ACKNOWLEDGEMENT_TIMEOUT,
    internal val maximumPendingEvents: Int = DEFAULT_SEEK_PENDING_EVENTS,
    internal val maximumPendingBytes: Long = DEFAULT_SEEK_PENDING_BYTES,
) {
    /**
     * Rejects zero or negative values at construction, so a gate never starts with an unusable
     * timeout or capacity.
     */
    init {
        require(acknowledgementTimeout > Duration.ZERO) {
            "Seek acknowledgement timeout must be positive"
        }
        require(maximumPendingEvents > 0) { "Seek gate capacity must be positive" }
        require(maximumPendingBytes > 0L) { "Seek gate byte capacity must be positive" }
    }
}
