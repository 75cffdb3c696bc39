/*
 * Eleven flat termination kinds without payloads; SUBSCRIBE_REJECTED has no same-named counterpart
 * among the sealed reasons.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public enum class SubscriptionTermination {
    GENERATION_LOST,
    REMOTE_EOF,
    IO_FAILURE,
    FRAMING_FAILURE,
    MALFORMED_MESSAGE,
    TIMEOUT,
    LOCAL_RETIREMENT,
    SUBSCRIBE_REJECTED,
    PUBLICATION_FAILURE,
    INTERNAL_FAILURE,
    TRANSPORT_CLOSED,
}
