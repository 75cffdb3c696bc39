package at.torbevo.tvheadend.sdk.playback

import java.util.concurrent.CancellationException

/** Cancels a manager's scope on teardown, so subscriptions ended by it read as Stopped. */
internal class TeardownCancellation : CancellationException("Subscription manager closed")
