/*
 * Which details a subscription report carried: none, status, error, or both.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public enum class SubscriptionCondition {
    NO_DETAIL,
    STATUS_REPORTED,
    ERROR_REPORTED,
    STATUS_AND_ERROR_REPORTED,
}
