package at.torbevo.tvheadend.sdk.playback

import java.util.concurrent.CancellationException

/** How event collection ended. */
internal sealed interface CollectionOutcome {
    data object Completed : CollectionOutcome

    data object Failed : CollectionOutcome

    /** A terminal reason was already set. */
    data object Terminal : CollectionOutcome

    class Cancelled(val cancellation: CancellationException) : CollectionOutcome
}
