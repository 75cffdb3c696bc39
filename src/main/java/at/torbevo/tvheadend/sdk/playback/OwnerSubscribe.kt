/*
 * Wraps a subscribe command outcome as an OwnerOutcome.Subscribe.
 */
package at.torbevo.tvheadend.sdk.playback

internal fun ownerSubscribe(outcome: CommandOutcome) = OwnerOutcome.Subscribe(outcome)
