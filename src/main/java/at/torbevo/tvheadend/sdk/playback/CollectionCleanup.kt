package at.torbevo.tvheadend.sdk.playback

import java.util.concurrent.CancellationException

/** What cleanUpCollection gives: the close result and the cancellation collection ended with. */
internal class CollectionCleanup(
    val result: SubscriptionCloseResult,
    val cancellation: CancellationException?,
)
