/*
 * Outcomes of rebasing one subscription event: deliver it, with an anchored flag, drop it, or
 * report it as unanchorable.
 */
package at.torbevo.tvheadend.sdk.playback

internal sealed interface RebaseDecision {
    class Deliver(
        internal val event: SubscriptionEvent,
        internal val anchored: Boolean,
    ) : RebaseDecision

    data object Discard : RebaseDecision

    data object Unanchorable : RebaseDecision
}
