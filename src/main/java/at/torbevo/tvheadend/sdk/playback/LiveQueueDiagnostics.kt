/*
 * Holds one snapshot of live queue counters: packets, bytes, the buffered media span, dropped B-,
 * P- and I-frame counts, and an optional error count. Instances compare by value over all seven
 * fields, and toString never includes any of them.
 */
package at.torbevo.tvheadend.sdk.playback

import kotlin.time.Duration

public class LiveQueueDiagnostics(
    public val packetCount: Long,
    public val byteCount: Long,
    public val mediaSpan: Duration?,
    public val droppedBFrameCount: Long,
    public val droppedPFrameCount: Long,
    public val droppedIFrameCount: Long,
    public val errorCount: Long?,
) {
    /**
     * Truncates to whole microseconds, so 1.5 ms gives 1500; null when mediaSpan is null.
     */
    public val mediaSpanMicroseconds: Long?
        get() = mediaSpan?.inWholeMicroseconds

    override fun equals(other: Any?): Boolean =
        other is LiveQueueDiagnostics &&
            packetCount == other.packetCount &&
            byteCount == other.byteCount &&
            mediaSpan == other.mediaSpan &&
            droppedBFrameCount == other.droppedBFrameCount &&
            droppedPFrameCount == other.droppedPFrameCount &&
            droppedIFrameCount == other.droppedIFrameCount &&
            errorCount == other.errorCount

    /**
     * Combines the same fields as equals with the 31 multiplier; a null field adds 0.
     */
    override fun hashCode(): Int {
        var result = packetCount.hashCode()
        result = 31 * result + byteCount.hashCode()
        result = 31 * result + (mediaSpan?.hashCode() ?: 0)
        result = 31 * result + droppedBFrameCount.hashCode()
        result = 31 * result + droppedPFrameCount.hashCode()
        result = 31 * result + droppedIFrameCount.hashCode()
        result = 31 * result + (errorCount?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String = "LiveQueueDiagnostics(<redacted>)"
}
