package at.torbevo.tvheadend.sdk.playback

/**
 * Failures carried by both subscription and recording file results: the values of
 * SubscriptionOperationFailure and RecordingFileFailure together.
 */
@SubscriptionInfrastructureApi
public enum class TvheadendFailure {
    SERVER_REJECTED,
    ACCESS_DENIED,
    CONNECTION_LIMIT,
    TIMEOUT,
    TRANSPORT_UNAVAILABLE,
    NOT_SUPPORTED,
    CONNECTION_CHANGED,
    FILE_UNAVAILABLE,
}
