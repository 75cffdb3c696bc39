package at.torbevo.tvheadend.sdk.playback

/** Reason why an active seek command invalidated a subscription. */
@SubscriptionInfrastructureApi
public enum class SubscriptionSeekInvalidation {
    /** Tvheadend did not acknowledge the selected segment within a finite seek watchdog. */
    ACKNOWLEDGEMENT_TIMEOUT,
    /** The selected transport exceeded its bounded pending seek-request queue. */
    PENDING_QUEUE_OVERFLOW,
    /** A seek request ended without proving whether Tvheadend applied it. */
    UNCERTAIN_REQUEST_OUTCOME,
    /** Tvheadend acknowledged an identifier that did not match the single pending request. */
    UNRECOGNIZED_ACKNOWLEDGEMENT,
    /** The acknowledged segment cannot represent a committed playback continuity boundary. */
    RESUMED_SEGMENT_UNANCHORABLE,
}
