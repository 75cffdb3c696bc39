/*
 * Result carries the subscribe reply, Failed marks an ending without one, and Cancelled keeps the
 * CancellationException it ended with.
 */
package at.torbevo.tvheadend.sdk.playback

import java.util.concurrent.CancellationException

/** How the subscribe command ended. */
internal sealed interface CommandOutcome {
    class Result(val value: SubscriptionOperationResult<SubscriptionConfirmation>) : CommandOutcome

    data object Failed : CommandOutcome

    class Cancelled(val cancellation: CancellationException) : CommandOutcome
}
