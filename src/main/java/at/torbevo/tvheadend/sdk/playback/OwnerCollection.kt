/*
 * Wraps an event collection outcome as an OwnerOutcome.Collection.
 */
package at.torbevo.tvheadend.sdk.playback

internal fun ownerCollection(outcome: CollectionOutcome) = OwnerOutcome.Collection(outcome)
