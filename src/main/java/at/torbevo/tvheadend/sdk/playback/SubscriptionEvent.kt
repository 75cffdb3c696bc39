/*
 * Six event kinds: Started with the tracks, Packet with stream index, optional pts and payload,
 * Status with optional text and issue, Grace with its timeout, Skipped answering a seek, and
 * Terminated with how the stream ended. Every class redacts its toString, so a logged event shows
 * its kind but none of its content.
 */
package at.torbevo.tvheadend.sdk.playback

import kotlin.time.Duration

/** Event of a live subscription, as the connection reports it. */
@SubscriptionInfrastructureApi
public sealed interface SubscriptionEvent {
    public class Started(public val tracks: SubscriptionTracks) : SubscriptionEvent {
        override fun toString(): String = "SubscriptionEvent.Started(<redacted>)"
    }

    public class Packet(
        public val stream: StreamIndex,
        public val pts: Long?,
        public val payload: SubscriptionBinary,
    ) : SubscriptionEvent {
        override fun toString(): String = "SubscriptionEvent.Packet(<redacted>)"
    }

    public class Status(
        public val status: String?,
        public val error: SubscriptionIssue?,
    ) : SubscriptionEvent {
        override fun toString(): String = "SubscriptionEvent.Status(<redacted>)"
    }

    public class Grace(public val timeoutSeconds: Long) : SubscriptionEvent {
        override fun toString(): String = "SubscriptionEvent.Grace(<redacted>)"
    }

    /**
     * In the tests an ACCEPTED outcome with a null position makes seek return Accepted, while one
     * with a position gives AcceptedAt.
     */
    public class Skipped(
        public val outcome: SkipOutcome,
        public val position: Duration?,
    ) : SubscriptionEvent {
        override fun toString(): String = "SubscriptionEvent.Skipped(<redacted>)"
    }

    public class Terminated(public val termination: SubscriptionTermination) : SubscriptionEvent {
        override fun toString(): String = "SubscriptionEvent.Terminated(<redacted>)"
    }
}
