/*
 * Describes where a seek goes: an absolute position, a signed relative offset, or live. Each class
 * checks its duration in init, so an invalid target fails at construction with
 * IllegalArgumentException.
 */
package at.torbevo.tvheadend.sdk.playback

import kotlin.time.Duration

/** Target of a seek request. */
@SubscriptionInfrastructureApi
sealed interface SubscriptionSeekTarget {
    /** Finite, non-negative seek position. */
    class Absolute(
        val position: Duration,
    ) : SubscriptionSeekTarget {
        init {
            require(position.isFinite()) { "Absolute seek position must be finite" }
            require(!position.isNegative()) { "Absolute seek position must not be negative" }
        }

        /**
         * toString hides the position, and Relative hides its offset the same way.
         */
        override fun toString(): String = "SubscriptionSeekTarget.Absolute(<redacted>)"
    }

    /** Finite, signed seek offset. */
    class Relative(
        val offset: Duration,
    ) : SubscriptionSeekTarget {
        init {
            require(offset.isFinite()) { "Relative seek offset must be finite" }
        }

        override fun toString(): String = "SubscriptionSeekTarget.Relative(<redacted>)"
    }

    data object Live : SubscriptionSeekTarget {
        override fun toString(): String = "Live"
    }
}
