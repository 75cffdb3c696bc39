/*
 * Lists every outcome a seek request can end with. Outcomes that carry data (a reached position, a
 * server failure or an invalidation cause) are classes, and the rest are singletons. Each one
 * overrides toString to print only its name.
 */
package at.torbevo.tvheadend.sdk.playback

import kotlin.time.Duration

/** Result of a seek request. */
@SubscriptionInfrastructureApi
sealed interface SubscriptionSeekResult {
    data object Accepted : SubscriptionSeekResult {
        override fun toString(): String = "Accepted"
    }

    /**
     * The constructor is internal, so only this module builds it. init throws
     * IllegalArgumentException for an infinite or negative reached position.
     */
    class AcceptedAt internal constructor(
        val position: Duration,
    ) : SubscriptionSeekResult {
        init {
            require(position.isFinite() && !position.isNegative()) {
                "Reached position must be finite and non-negative"
            }
        }

        /**
         * The position is left out of toString, as the failure and the cause are left out in
         * Refused and Invalidated.
         */
        override fun toString(): String = "SubscriptionSeekResult.AcceptedAt"
    }
    data object Rejected : SubscriptionSeekResult {
        override fun toString(): String = "Rejected"
    }
    class Refused(val failure: TvheadendFailure) : SubscriptionSeekResult {
        override fun toString(): String = "SubscriptionSeekResult.Refused"
    }
    data object NotSeekable : SubscriptionSeekResult {
        override fun toString(): String = "NotSeekable"
    }
    data object AlreadyPending : SubscriptionSeekResult {
        override fun toString(): String = "AlreadyPending"
    }
    data object NotAcknowledged : SubscriptionSeekResult {
        override fun toString(): String = "NotAcknowledged"
    }
    class Invalidated(val cause: SubscriptionSeekInvalidation) : SubscriptionSeekResult {
        override fun toString(): String = "SubscriptionSeekResult.Invalidated"
    }
    data object SubscriptionEnded : SubscriptionSeekResult {
        override fun toString(): String = "SubscriptionEnded"
    }
    data object SegmentUnavailable : SubscriptionSeekResult {
        override fun toString(): String = "SegmentUnavailable"
    }
}
