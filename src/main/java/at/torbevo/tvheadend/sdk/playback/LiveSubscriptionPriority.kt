/*
 * The three levels that changePriority sends to the connection.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public enum class LiveSubscriptionPriority {
    LOW,
    NORMAL,
    HIGH,
}
