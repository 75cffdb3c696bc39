package at.torbevo.tvheadend.sdk.playback

import kotlin.time.Duration

/**
 * Cancellable lifecycle owner for live channel subscriptions.
 *
 * The manager must be closed so its subscriptions and transport cannot outlive the caller's
 * application or playback scope.
 */
@SubscriptionInfrastructureApi
public interface SubscriptionManager : SubscriptionOpener {
    /** Starts admitting new subscriptions. */
    public fun startAdmission()

    /** Stops admitting new subscriptions. */
    public fun stopAdmission()

    /**
     * Redeclared without a body. The options and zero-timeshift overloads inherited from
     * SubscriptionOpener still route into this method unless an implementation overrides them.
     */
    override suspend fun open(
        channelId: Long,
        consumer: SubscriptionEventConsumer,
        timeshiftPeriod: Duration,
    ): SubscriptionOpenResult

    /** Closes the manager and suspends until its teardown has completed. */
    public suspend fun closeAndJoin()
}
