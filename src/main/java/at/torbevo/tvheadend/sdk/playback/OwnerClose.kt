/*
 * Holds the OwnerOutcome.Close value under a top-level internal name.
 */
package at.torbevo.tvheadend.sdk.playback

internal val ownerClose = OwnerOutcome.Close
