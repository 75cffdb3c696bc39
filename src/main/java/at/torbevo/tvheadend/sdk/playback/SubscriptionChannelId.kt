/*
 * Channel identifier limited to the unsigned 32-bit range, kept in a Long, and hidden from
 * toString.
 */
package at.torbevo.tvheadend.sdk.playback

@JvmInline
@SubscriptionInfrastructureApi
public value class SubscriptionChannelId(val value: Long) {
    init {
        require(value in 0L..0xFFFFFFFFL) { "Channel ID must be an unsigned 32-bit value" }
    }

    override fun toString(): String = "SubscriptionChannelId(<redacted>)"
}
