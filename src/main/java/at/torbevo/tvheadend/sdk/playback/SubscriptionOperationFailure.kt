package at.torbevo.tvheadend.sdk.playback

/**
 * Same names as the first six TvheadendFailure values, which SubscriptionOperationResult.Failed
 * carries.
 */
@SubscriptionInfrastructureApi
public enum class SubscriptionOperationFailure {
    SERVER_REJECTED,
    ACCESS_DENIED,
    CONNECTION_LIMIT,
    TIMEOUT,
    TRANSPORT_UNAVAILABLE,
    NOT_SUPPORTED,
}
