/*
 * Public limits and a factory for recording readers; the factory wraps any opener in the buffered
 * reader implementation with a chosen read-ahead size.
 */
@file:JvmName("RecordingFileReaderKt")

package at.torbevo.tvheadend.sdk.playback

/**
 * 16 * 1024 * 1024 = 16,777,216 bytes.
 */
@SubscriptionInfrastructureApi
public const val MAX_RECORDING_READ_BYTES: Int = 16 * 1_024 * 1_024

/**
 * 256 * 1024 = 262,144 bytes.
 */
@SubscriptionInfrastructureApi
public const val DEFAULT_RECORDING_READ_AHEAD_BYTES: Int = 256 * 1_024

/**
 * Negative, so it cannot be confused with a byte count.
 */
@SubscriptionInfrastructureApi
public const val RECORDING_END_OF_INPUT: Int = -1

@SubscriptionInfrastructureApi
public fun createRecordingFileReader(
    opener: RecordingFileOpener,
    readAheadBytes: Int = DEFAULT_RECORDING_READ_AHEAD_BYTES,
): RecordingFileReader = BufferedRecordingFileReader(
    opener = opener,
    readAheadBytes = readAheadBytes,
)
