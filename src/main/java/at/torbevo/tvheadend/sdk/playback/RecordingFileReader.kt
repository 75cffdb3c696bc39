/*
 * Stream-style recording reader: open fixes a start position and an optional length, then reads
 * continue from there until close.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public interface RecordingFileReader {
    public suspend fun open(
        position: Long,
        length: Long?,
    ): RecordingFileResult<Long>

    public suspend fun read(
        destination: ByteArray,
        destinationOffset: Int,
        length: Int,
    ): RecordingFileResult<Int>

    public suspend fun close(): RecordingFileResult<Unit>
}
