/*
 * Values confirmed by the server after subscribing; each one may be absent, and all are hidden
 * when printed.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public class SubscriptionConfirmation(
    public val ninetyKhz: Boolean?,
    public val normalizedTimestamps: Boolean?,
    public val weight: Long?,
    public val timeshiftPeriodSeconds: Long?,
) {
    override fun toString(): String = "SubscriptionConfirmation(<redacted>)"
}
