/*
 * Checks options once, when they are built, so a malformed profile identifier or timeshift period
 * throws IllegalArgumentException before any open call uses it.
 */
package at.torbevo.tvheadend.sdk.playback

import kotlin.time.Duration

/** Options for opening a client-owned Tvheadend live subscription. */
@SubscriptionInfrastructureApi
public class SubscriptionOptions(
    public val streamProfileUuid: String? = null,
    public val timeshiftPeriod: Duration = Duration.ZERO,
    public val priority: LiveSubscriptionPriority = LiveSubscriptionPriority.NORMAL,
) {
    init {
        // Null means no profile; otherwise exactly 32 characters, so hyphenated 36-character UUIDs
        // fail.
        require(
            streamProfileUuid == null ||
                (streamProfileUuid.length == 32 && streamProfileUuid.all(::isLowercaseHexDigit)),
        ) {
            "Stream profile UUID must be a canonical lowercase 128-bit UUID"
        }
        // Needed because the upper bound below would admit negative periods.
        require(timeshiftPeriod.isFinite() && !timeshiftPeriod.isNegative()) {
            "Requested timeshift period must be finite and not negative"
        }
        // Whole seconds truncate, so 4294967295.9 seconds still passes.
        require(timeshiftPeriod.inWholeSeconds <= UInt.MAX_VALUE.toLong()) {
            "Requested timeshift period must be an unsigned 32-bit second count"
        }
    }

    override fun toString(): String = "SubscriptionOptions(<redacted>)"
}
