/*
 * Names every way a subscription can end as a closed set, so a `when` over it needs no else
 * branch. Most reasons are payload-free singletons; only OperationFailed and SeekInvalidated carry
 * data.
 */
package at.torbevo.tvheadend.sdk.playback

/** Exhaustive reasons for subscription termination. */
@SubscriptionInfrastructureApi
public sealed interface SubscriptionTerminalReason {
    /**
     * Data objects compare equal by type and print only their simple name, such as Closed.
     */
    public data object Closed : SubscriptionTerminalReason
    public data object Stopped : SubscriptionTerminalReason
    public data object GenerationLost : SubscriptionTerminalReason
    public data object RemoteEof : SubscriptionTerminalReason
    public data object IoFailure : SubscriptionTerminalReason
    public data object FramingFailure : SubscriptionTerminalReason
    public data object MalformedMessage : SubscriptionTerminalReason
    public data object Timeout : SubscriptionTerminalReason
    public data object LocalRetirement : SubscriptionTerminalReason
    public data object PublicationFailure : SubscriptionTerminalReason
    public data object InternalFailure : SubscriptionTerminalReason
    public data object TransportClosed : SubscriptionTerminalReason
    public data object InvalidTracks : SubscriptionTerminalReason
    public data object TrackReconfigurationUnsupported : SubscriptionTerminalReason
    public data object UnexpectedStreamClosure : SubscriptionTerminalReason
    public data object ConsumerFailed : SubscriptionTerminalReason
    public data object InfrastructureFailed : SubscriptionTerminalReason

    /**
     * This is a plain class, not a data class, so two instances wrapping the same failure are
     * still unequal; match it with `is` rather than ==.
     */
    public class OperationFailed(public val failure: TvheadendFailure) : SubscriptionTerminalReason {
        /**
         * The fixed text keeps the wrapped failure out of string output.
         */
        override fun toString(): String = "SubscriptionTerminalReason.OperationFailed"
    }

    public class SeekInvalidated(public val cause: SubscriptionSeekInvalidation) : SubscriptionTerminalReason {
        override fun toString(): String = "SubscriptionTerminalReason.SeekInvalidated"
    }
}
