/*
 * Connection contract for a subscription: an event flow per id, subscribe, skip, speed, priority
 * change, unsubscribe, and a nullable commit hook. Implementations must provide events, the
 * duration-based subscribe, skip, unsubscribe and commitIfLive. The options-based subscribe, speed
 * and changePriority have defaults, so a minimal implementation still compiles and reports those
 * features as unsupported. Callers work with result types instead of exceptions.
 */
package at.torbevo.tvheadend.sdk.playback

import kotlin.time.Duration

import kotlinx.coroutines.flow.Flow

@SubscriptionInfrastructureApi
public interface SubscriptionConnection {
    public fun events(id: SubscriptionId): Flow<SubscriptionEvent>

    public suspend fun subscribe(
        id: SubscriptionId,
        channelId: SubscriptionChannelId,
        timeshiftPeriod: Duration,
    ): SubscriptionOperationResult<SubscriptionConfirmation>

    /**
     * Without a stream profile this forwards only the timeshift period to the other overload; if a
     * profile UUID is set, it fails with NOT_SUPPORTED unless an implementation overrides it.
     */
    public suspend fun subscribe(
        id: SubscriptionId,
        channelId: SubscriptionChannelId,
        options: SubscriptionOptions,
    ): SubscriptionOperationResult<SubscriptionConfirmation> =
        if (options.streamProfileUuid == null) {
            subscribe(id, channelId, options.timeshiftPeriod)
        } else {
            SubscriptionOperationResult.Failed(TvheadendFailure.NOT_SUPPORTED)
        }

    public suspend fun skip(
        id: SubscriptionId,
        target: SubscriptionSeekTarget,
    ): SubscriptionOperationResult<Unit>

    /**
     * Fails with NOT_SUPPORTED by default.
     */
    public suspend fun speed(id: SubscriptionId, speed: Int): SubscriptionOperationResult<Unit> =
        SubscriptionOperationResult.Failed(TvheadendFailure.NOT_SUPPORTED)

    /**
     * Fails with NOT_SUPPORTED by default.
     */
    public suspend fun changePriority(
        id: SubscriptionId,
        priority: LiveSubscriptionPriority,
    ): SubscriptionOperationResult<Unit> =
        SubscriptionOperationResult.Failed(TvheadendFailure.NOT_SUPPORTED)

    public suspend fun unsubscribe(id: SubscriptionId): SubscriptionOperationResult<Unit>

    /**
     * Returns the block's result as nullable, so callers must handle a null.
     */
    public fun <T> commitIfLive(block: () -> T): T?
}
