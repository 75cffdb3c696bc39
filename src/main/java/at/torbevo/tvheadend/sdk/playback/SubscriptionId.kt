/*
 * Wraps a Long that must fit in unsigned 32 bits, 0 to 0xFFFFFFFF, checked at construction;
 * toString hides it.
 */
package at.torbevo.tvheadend.sdk.playback

@JvmInline
@SubscriptionInfrastructureApi
public value class SubscriptionId(val value: Long) {
    init {
        require(value in 0L..0xFFFFFFFFL) { "Subscription ID must be an unsigned 32-bit value" }
    }

    override fun toString(): String = "SubscriptionId(<redacted>)"
}
