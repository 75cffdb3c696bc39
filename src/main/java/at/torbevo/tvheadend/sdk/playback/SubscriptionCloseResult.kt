/*
 * Close outcomes, including the case where cleanup failure and consumer drain timeout both occur.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public enum class SubscriptionCloseResult {
    CLOSED,
    CLEANUP_FAILED,
    CONSUMER_DRAIN_TIMED_OUT,
    CLEANUP_FAILED_AND_CONSUMER_DRAIN_TIMED_OUT,
}
