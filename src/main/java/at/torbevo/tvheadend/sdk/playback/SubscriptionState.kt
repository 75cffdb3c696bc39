package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
sealed interface SubscriptionState {
    /** Subscription has been requested but is not yet playable. */
    data object Starting : SubscriptionState {
        override fun toString(): String = "Starting"
    }

    /** Subscription has tracks available for playback. */
    class Playable(
        val tracks: SubscriptionTracks,
    ) : SubscriptionState {
        /**
         * The tracks are never printed; Terminal likewise hides its reason.
         */
        override fun toString(): String = "SubscriptionState.Playable(<redacted>)"
    }

    /** Subscription has ended for the given reason. */
    class Terminal(
        val reason: SubscriptionTerminalReason,
    ) : SubscriptionState {
        override fun toString(): String = "SubscriptionState.Terminal(<redacted>)"
    }
}
