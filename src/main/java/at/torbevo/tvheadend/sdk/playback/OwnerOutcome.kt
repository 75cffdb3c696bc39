package at.torbevo.tvheadend.sdk.playback

/** Whichever of close, terminal signal, collection end and subscribe reply came first. */
internal sealed interface OwnerOutcome {
    data object Close : OwnerOutcome

    class Terminal(val reason: SubscriptionTerminalReason) : OwnerOutcome

    class Collection(val outcome: CollectionOutcome) : OwnerOutcome

    class Subscribe(val outcome: CommandOutcome) : OwnerOutcome
}
