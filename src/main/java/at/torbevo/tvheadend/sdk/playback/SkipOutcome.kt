/*
 * Result of a skip request, with UNKNOWN for when neither acceptance nor rejection is known.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public enum class SkipOutcome {
    ACCEPTED,
    REJECTED,
    UNKNOWN,
}
