/*
 * Stream number wrapper that only accepts unsigned 32-bit values and hides its value when printed.
 */
package at.torbevo.tvheadend.sdk.playback

@JvmInline
@SubscriptionInfrastructureApi
public value class StreamIndex(val value: Long) {
    init {
        // 0xFFFFFFFF is 4,294,967,295, so -1 or 4,294,967,296 both throw.
        require(value in 0L..0xFFFFFFFFL) { "Stream index must be an unsigned 32-bit value" }
    }

    override fun toString(): String = "StreamIndex(<redacted>)"
}
