/*
 * Wraps a subscription's terminal reason as an OwnerOutcome.Terminal.
 */
package at.torbevo.tvheadend.sdk.playback

internal fun ownerTerminal(reason: SubscriptionTerminalReason) = OwnerOutcome.Terminal(reason)
