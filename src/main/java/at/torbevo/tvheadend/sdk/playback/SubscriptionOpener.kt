package at.torbevo.tvheadend.sdk.playback

import kotlin.time.Duration

/** Opener for live channel subscriptions. */
@SubscriptionInfrastructureApi
public interface SubscriptionOpener {
    /** Opens a subscription to [channelId] with the requested [timeshiftPeriod]. */
    public suspend fun open(
        channelId: Long,
        consumer: SubscriptionEventConsumer,
        timeshiftPeriod: Duration,
    ): SubscriptionOpenResult

    /**
     * Opens a subscription with explicit [options]. By default a requested stream profile is
     * reported as unavailable.
     */
    public suspend fun open(
        channelId: Long,
        consumer: SubscriptionEventConsumer,
        options: SubscriptionOptions,
    ): SubscriptionOpenResult =
        if (options.streamProfileUuid == null) {
            // Without a profile the call reduces to the timeshift overload. The requested priority
            // is not passed on, so it is dropped unless this method is overridden.
            open(channelId, consumer, options.timeshiftPeriod)
        } else {
            // Any non-null profile returns this without calling open, ignoring the timeshift and
            // priority.
            SubscriptionOpenResult.ProfileUnavailable
        }

    /** Opens a subscription without a timeshift period. */
    public suspend fun open(
        channelId: Long,
        consumer: SubscriptionEventConsumer,
    ): SubscriptionOpenResult = open(channelId, consumer, Duration.ZERO)
}
