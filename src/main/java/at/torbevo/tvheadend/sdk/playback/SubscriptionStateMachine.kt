package at.torbevo.tvheadend.sdk.playback

import java.util.HashSet
import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineDispatcher

internal val DEFAULT_SEEK_ACKNOWLEDGEMENT_TIMEOUT: Duration = 5.toDuration(DurationUnit.SECONDS)
internal val DEFAULT_RESTART_TIMEOUT: Duration = 5.toDuration(DurationUnit.SECONDS)
/**
 * Tied to the restart timeout, so changing DEFAULT_RESTART_TIMEOUT also changes this grace (both 5
 * s).
 */
internal val TEARDOWN_CONSUMER_GRACE: Duration = DEFAULT_RESTART_TIMEOUT
private const val DEFAULT_SEEK_PENDING_EVENTS = 2048
/**
 * 16777216 = 16 × 1024 × 1024 bytes (16 MiB).
 */
private const val DEFAULT_SEEK_PENDING_BYTES = 16777216L
private const val PAUSED_SUBSCRIPTION_SPEED = 0
private const val NORMAL_SUBSCRIPTION_SPEED = 100

@SubscriptionInfrastructureApi
fun createSubscriptionManager(
    connection: SubscriptionConnection,
    dispatcher: CoroutineDispatcher,
): SubscriptionManager =
    SubscriptionManagerImpl(
        connection = connection,
        dispatcher = dispatcher,
    )

/**
 * Rebase settings default to TimestampRebaseSettings() and the teardown hook defaults to null
 * (none).
 */
fun createSubscriptionManager(
    connection: SubscriptionConnection,
    dispatcher: CoroutineDispatcher,
    seekGate: SeekGateSettings,
    rebase: TimestampRebaseSettings = TimestampRebaseSettings(),
    beforeTeardownCancellation: (suspend () -> Unit)? = null,
): SubscriptionManager =
    SubscriptionManagerImpl(
        connection = connection,
        dispatcher = dispatcher,
        seekGate = seekGate,
        rebase = rebase,
        beforeTeardownCancellation = beforeTeardownCancellation,
    )

/**
 * Baseline: all counters zero, both flags false, no grace timeout.
 */
internal fun emptyDiagnostics() = SubscriptionDiagnostics(
    condition = SubscriptionCondition.NO_DETAIL,
    graceTimeoutSeconds = null,
    droppedPacketCount = 0,
    droppedPacketCountOverflowed = false,
    timestampAnchorCount = 0,
    rebaseDiscardedPacketCount = 0,
    consumerDrainTimedOut = false,
)

/**
 * Copy helper where each omitted argument keeps the receiver's value, so callers name only the
 * fields that change.
 */
private fun SubscriptionDiagnostics.with(
    condition: SubscriptionCondition = this.condition,
    graceTimeoutSeconds: Long? = this.graceTimeoutSeconds,
    droppedPacketCount: Long = this.droppedPacketCount,
    droppedPacketCountOverflowed: Boolean = this.droppedPacketCountOverflowed,
    timestampAnchorCount: Long = this.timestampAnchorCount,
    rebaseDiscardedPacketCount: Long = this.rebaseDiscardedPacketCount,
    consumerDrainTimedOut: Boolean = this.consumerDrainTimedOut,
) = SubscriptionDiagnostics(
    condition = condition,
    graceTimeoutSeconds = graceTimeoutSeconds,
    droppedPacketCount = droppedPacketCount,
    droppedPacketCountOverflowed = droppedPacketCountOverflowed,
    timestampAnchorCount = timestampAnchorCount,
    rebaseDiscardedPacketCount = rebaseDiscardedPacketCount,
    consumerDrainTimedOut = consumerDrainTimedOut,
)

/**
 * Stops at the maximum instead of wrapping, e.g. Long.MAX_VALUE.saturatingIncrement() ==
 * Long.MAX_VALUE, not Long.MIN_VALUE.
 */
internal fun Long.saturatingIncrement(): Long =
    if (this == Long.MAX_VALUE) this else this + 1

// Walks the cause chain, guarding against cycles, looking for a teardown cancellation.
internal fun CancellationException.causedByTeardown(): Boolean {
    val seen = HashSet<Throwable>()
    var current: Throwable? = this
    // seen.add returns false for a throwable already visited, ending the walk on a cause cycle;
    // reaching a null cause means no teardown was found.
    while (current != null && seen.add(current)) {
        if (current is TeardownCancellation) return true
        current = current.cause
    }
    return false
}

internal fun CollectionOutcome.toTerminalReason(): SubscriptionTerminalReason = when (this) {
    // The stream completed without a terminal signal, so this counts as an unexpected closure.
    CollectionOutcome.Completed -> SubscriptionTerminalReason.UnexpectedStreamClosure
    CollectionOutcome.Failed -> SubscriptionTerminalReason.InfrastructureFailed
    // Terminal and Cancelled throw IllegalStateException; callers must handle both before
    // converting.
    CollectionOutcome.Terminal -> error("Terminal collection already has a terminal reason")
    is CollectionOutcome.Cancelled -> error("Cancelled collection is handled separately")
}

/**
 * Call only on Failed results; an Ok result throws IllegalStateException.
 */
internal fun SubscriptionOperationResult<*>.toFailure(): TvheadendFailure = when (this) {
    is SubscriptionOperationResult.Ok -> error("Successful operation has no failure")
    is SubscriptionOperationResult.Failed -> failure
}
