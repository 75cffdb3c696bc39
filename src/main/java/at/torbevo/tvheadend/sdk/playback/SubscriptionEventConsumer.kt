package at.torbevo.tvheadend.sdk.playback

/** Receives a subscription's events one at a time. */
@SubscriptionInfrastructureApi
public fun interface SubscriptionEventConsumer {
    public suspend fun onEvent(event: SubscriptionEvent)
}
