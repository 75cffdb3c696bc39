package at.torbevo.tvheadend.sdk.playback

/** Result of opening a subscription through a connection-independent owner. */
@SubscriptionInfrastructureApi
public sealed interface SubscriptionOpenResult {
    /** Opened subscription handle. */
    public class Opened(public val subscription: ActiveSubscription) : SubscriptionOpenResult {
        /**
         * Hides the handle so that logging a result never prints subscription details. Not a data
         * class, so equality is by identity.
         */
        override fun toString(): String = "SubscriptionOpenResult.Opened(<redacted>)"
    }

    /** No active Tvheadend transport is currently available for a new subscription request. */
    public data object NotReady : SubscriptionOpenResult
    /** The client subscription identifier space is currently exhausted. */
    public data object IdExhausted : SubscriptionOpenResult
    /** This client cannot select the requested Tvheadend streaming profile. */
    public data object ProfileUnavailable : SubscriptionOpenResult
    /** Opening the subscription failed with a redacted typed reason. */
    public class Failed(
        public val reason: SubscriptionTerminalReason,
    ) : SubscriptionOpenResult {
        /**
         * The reason is redacted here too. Read reason directly when branching rather than parsing
         * this text.
         */
        override fun toString(): String = "SubscriptionOpenResult.Failed(<redacted>)"
    }
}
