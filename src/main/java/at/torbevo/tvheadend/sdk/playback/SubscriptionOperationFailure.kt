package at.torbevo.tvheadend.sdk.playback

/**
 * Same names as the six non-Ok SubscriptionOperationResult cases.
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
