/*
 * Random-access handle on an open recording, with an optional size and seek, positional read and
 * close calls that each return a result.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public interface RecordingFile {
    /**
     * Null when the size is not known.
     */
    public val sizeBytes: Long?

    public suspend fun seek(position: Long): RecordingFileResult<Long>

    public suspend fun read(
        position: Long,
        destination: ByteArray,
        destinationOffset: Int,
        length: Int,
    ): RecordingFileResult<Int>

    public suspend fun close(): RecordingFileResult<Unit>
}
