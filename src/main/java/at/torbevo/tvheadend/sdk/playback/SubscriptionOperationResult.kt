package at.torbevo.tvheadend.sdk.playback

/** Result of an active-subscription operation that can encounter a Tvheadend failure. */
@SubscriptionInfrastructureApi
public sealed interface SubscriptionOperationResult<out T> {
    /** The operation succeeded. */
    public class Ok<out T>(public val value: T) : SubscriptionOperationResult<T> {
        /**
         * The value is redacted. Failed is a data class, so it keeps its generated toString and
         * equality.
         */
        override fun toString(): String = "SubscriptionOperationResult.Ok(<redacted>)"
    }

    /** The operation failed with [failure]. */
    public data class Failed(
        public val failure: TvheadendFailure,
    ) : SubscriptionOperationResult<Nothing>
}
