/*
 * Holds a subscription's condition, grace timeout and counters as immutable values; toString hides
 * every value, so callers print the fields one by one.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public class SubscriptionDiagnostics(
    public val condition: SubscriptionCondition,
    public val graceTimeoutSeconds: Long?,
    public val droppedPacketCount: Long,
    public val droppedPacketCountOverflowed: Boolean,
    public val timestampAnchorCount: Long,
    public val rebaseDiscardedPacketCount: Long,
    public val consumerDrainTimedOut: Boolean,
) {
    override fun toString(): String = "SubscriptionDiagnostics(<redacted>)"
}
