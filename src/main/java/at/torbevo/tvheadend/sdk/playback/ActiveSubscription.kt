package at.torbevo.tvheadend.sdk.playback

import kotlinx.coroutines.flow.StateFlow

/** Handle of an opened live subscription. */
@SubscriptionInfrastructureApi
public interface ActiveSubscription {
    public val state: StateFlow<SubscriptionState>

    public val diagnostics: SubscriptionDiagnostics

    public suspend fun seek(target: SubscriptionSeekTarget): SubscriptionSeekResult

    public suspend fun pause(): SubscriptionOperationResult<Unit>

    public suspend fun resume(): SubscriptionOperationResult<Unit>

    public suspend fun changePriority(priority: LiveSubscriptionPriority): SubscriptionOperationResult<Unit>

    /** Ends the subscription and suspends until its cleanup has run. */
    public suspend fun close(): SubscriptionCloseResult
}
