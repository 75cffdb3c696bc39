/*
 * Suspends on the subscription's subscribe command and returns its command outcome unchanged.
 */
package at.torbevo.tvheadend.sdk.playback

internal suspend fun ActiveSubscriptionImpl.awaitSubscribe(): CommandOutcome = invokeSubscribe()
