/*
 * Suspends until the subscription's event collection ends, returning the outcome from
 * collectEvents.
 */
package at.torbevo.tvheadend.sdk.playback

internal suspend fun ActiveSubscriptionImpl.awaitCollection(): CollectionOutcome =
    collectEvents()
