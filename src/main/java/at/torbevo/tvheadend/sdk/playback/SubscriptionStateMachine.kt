/*
 * Runs live subscriptions on one connection. A manager admits them and numbers them, and each
 * subscription runs in the manager's scope, handles connection events one at a time under a
 * delivery mutex and publishes its lifecycle through a state flow. While a seek is pending, events
 * are held. They are then replayed, or dropped once the server acknowledges the skip, and after
 * that packet pts values are rebased to continue from the last delivered one. Per-subscription
 * fields are guarded by one lock, the first terminal reason wins, and deferreds carry startup,
 * seek answers and the close result between coroutines.
 */
package at.torbevo.tvheadend.sdk.playback

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

internal val DEFAULT_SEEK_ACKNOWLEDGEMENT_TIMEOUT: Duration = 5.toDuration(DurationUnit.SECONDS)
internal val DEFAULT_RESTART_TIMEOUT: Duration = 5.toDuration(DurationUnit.SECONDS)
/**
 * cleanUpCollection waits at most this long for a cancelled collection before it records a
 * consumer drain timeout. It reuses the restart timeout.
 */
internal val TEARDOWN_CONSUMER_GRACE: Duration = DEFAULT_RESTART_TIMEOUT
internal const val DEFAULT_SEEK_PENDING_EVENTS = 2048
internal const val DEFAULT_SEEK_PENDING_BYTES = 16777216L
/**
 * These are the speed values that pause and resume send.
 */
private const val PAUSED_SUBSCRIPTION_SPEED = 0
private const val NORMAL_SUBSCRIPTION_SPEED = 100

/**
 * This is the public entry point, with the default seek gate, default rebase settings and no
 * teardown hook.
 */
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
 * This overload lets callers set the seek gate and rebase limits. It also takes a hook that
 * closeAndJoin runs before it cancels the scope.
 */
internal fun createSubscriptionManager(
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
 * Every subscription starts with these diagnostics: no condition, no grace timeout, all counters
 * at zero and both flags false.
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
 * Every parameter defaults to the current value, so callers name only the fields they change, e.g.
 * with(consumerDrainTimedOut = true).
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
 * Stops at Long.MAX_VALUE instead of wrapping to Long.MIN_VALUE. A caller that must know a counter
 * saturated checks for MAX_VALUE before incrementing, as settle does.
 */
internal fun Long.saturatingIncrement(): Long =
    if (this == Long.MAX_VALUE) this else this + 1

// Walks the cause chain, guarding against cycles, looking for a teardown cancellation.
internal fun CancellationException.causedByTeardown(): Boolean {
    val seen = HashSet<Throwable>()
    var current: Throwable? = this
    // seen.add returns false for a throwable already visited, which ends the loop on a cycle. A
    // chain that ends in null also ends the loop.
    while (current != null && seen.add(current)) {
        if (current is TeardownCancellation) return true
        current = current.cause
    }
    return false
}

/**
 * Only Completed and Failed map to a reason. Callers must handle Terminal and Cancelled first,
 * because both throw IllegalStateException here. A stream that closes without a terminal reason
 * counts as UnexpectedStreamClosure.
 */
internal fun CollectionOutcome.toTerminalReason(): SubscriptionTerminalReason = when (this) {
    CollectionOutcome.Completed -> SubscriptionTerminalReason.UnexpectedStreamClosure
    CollectionOutcome.Failed -> SubscriptionTerminalReason.InfrastructureFailed
    CollectionOutcome.Terminal -> error("Terminal collection already has a terminal reason")
    is CollectionOutcome.Cancelled -> error("Cancelled collection is handled separately")
}

/**
 * Call this only on Failed, because Ok throws IllegalStateException.
 */
internal fun SubscriptionOperationResult<*>.toFailure(): TvheadendFailure = when (this) {
    is SubscriptionOperationResult.Ok -> error("Successful operation has no failure")
    is SubscriptionOperationResult.Failed -> failure
}

/**
 * Each termination maps to the reason of the same name, except that a rejected subscribe becomes
 * OperationFailed with SERVER_REJECTED. The when has no else, so an unmapped new value fails to
 * compile.
 */
private fun SubscriptionTermination.toTerminalReason(): SubscriptionTerminalReason = when (this) {
    SubscriptionTermination.GENERATION_LOST -> SubscriptionTerminalReason.GenerationLost
    SubscriptionTermination.REMOTE_EOF -> SubscriptionTerminalReason.RemoteEof
    SubscriptionTermination.IO_FAILURE -> SubscriptionTerminalReason.IoFailure
    SubscriptionTermination.FRAMING_FAILURE -> SubscriptionTerminalReason.FramingFailure
    SubscriptionTermination.MALFORMED_MESSAGE -> SubscriptionTerminalReason.MalformedMessage
    SubscriptionTermination.TIMEOUT -> SubscriptionTerminalReason.Timeout
    SubscriptionTermination.LOCAL_RETIREMENT -> SubscriptionTerminalReason.LocalRetirement
    SubscriptionTermination.SUBSCRIBE_REJECTED ->
        SubscriptionTerminalReason.OperationFailed(TvheadendFailure.SERVER_REJECTED)
    SubscriptionTermination.PUBLICATION_FAILURE -> SubscriptionTerminalReason.PublicationFailure
    SubscriptionTermination.INTERNAL_FAILURE -> SubscriptionTerminalReason.InternalFailure
    SubscriptionTermination.TRANSPORT_CLOSED -> SubscriptionTerminalReason.TransportClosed
}

/**
 * lock guards admitting and nextId. All subscriptions share this scope.
 */
internal class SubscriptionManagerImpl(
    private val connection: SubscriptionConnection,
    dispatcher: CoroutineDispatcher,
    private val seekGate: SeekGateSettings = SeekGateSettings(),
    private val rebase: TimestampRebaseSettings = TimestampRebaseSettings(),
    private val beforeTeardownCancellation: (suspend () -> Unit)? = null,
) : SubscriptionManager {
    /**
     * SupervisorJob keeps a failed subscription run or seek driver from cancelling its siblings.
     * Only closeAndJoin cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val lock = Any()
    private var admitting = false
    /**
     * Ids start at 1 and are never reused. nextId advances only when commitIfLive runs the factory
     * lambda.
     */
    private var nextId = 1L

    override fun startAdmission() {
        synchronized(lock) { admitting = true }
    }

    override fun stopAdmission() {
        synchronized(lock) { admitting = false }
    }

    override suspend fun open(
        channelId: Long,
        consumer: SubscriptionEventConsumer,
        timeshiftPeriod: Duration,
    ): SubscriptionOpenResult {
        val channel = SubscriptionChannelId(channelId)
        // The admission check, the id check and creation all happen under one lock, so two
        // concurrent opens never get the same id. If commitIfLive yields null, open reports
        // NotReady.
        val subscription = synchronized(lock) {
            if (!admitting) return SubscriptionOpenResult.NotReady
            // Once id 0xFFFFFFFF has been handed out, every later open returns IdExhausted.
            if (nextId > 0xFFFFFFFFL) return SubscriptionOpenResult.IdExhausted
            connection.commitIfLive {
                ActiveSubscriptionImpl(
                    connection = connection,
                    id = SubscriptionId(nextId++),
                    channelId = channel,
                    timeshiftPeriod = timeshiftPeriod,
                    consumer = consumer,
                    scope = scope,
                    seekGate = seekGate,
                    rebase = rebase,
                )
            } ?: return SubscriptionOpenResult.NotReady
        }
        // The run starts outside the lock. awaitStartup returns null once the subscribe is
        // accepted, which gives Opened. If a terminal reason is set first, it returns that reason,
        // which gives Failed.
        subscription.start()
        return when (val failure = subscription.awaitStartup()) {
            null -> SubscriptionOpenResult.Opened(subscription)
            else -> SubscriptionOpenResult.Failed(failure)
        }
    }

    /**
     * The order matters. Admission closes first, so no new subscription joins the scope. The hook
     * runs while the subscriptions are still live. The scope is then cancelled with
     * TeardownCancellation, so runs report Stopped, and join waits for every run and seek driver
     * launched in the scope.
     */
    override suspend fun closeAndJoin() {
        stopAdmission()
        beforeTeardownCancellation?.invoke()
        scope.cancel(TeardownCancellation())
        scope.coroutineContext.job.join()
    }
}

/**
 * Represents one subscription. lock guards the mutable fields, and the delivery mutex serializes
 * event handling between collection and seek drivers. start hands this object to
 * ActiveSubscriptionRunOwner inside the shared scope.
 */
internal class ActiveSubscriptionImpl(
    private val connection: SubscriptionConnection,
    private val id: SubscriptionId,
    private val channelId: SubscriptionChannelId,
    private val timeshiftPeriod: Duration,
    private val consumer: SubscriptionEventConsumer,
    private val scope: CoroutineScope,
    private val seekGate: SeekGateSettings,
    private val rebase: TimestampRebaseSettings,
) : ActiveSubscription {
    /** Events held while a seek is pending, and the seek's result once it is settled. */
    private class PendingSeek {
        val held = ArrayList<SubscriptionEvent>()
        /**
         * Counts only packet payload bytes; other held events grow held but not this.
         */
        var heldBytes = 0L
        /**
         * Completed by settle, either from a Skipped event or from the seek driver. seek returns
         * whichever completion came first.
         */
        val answer = CompletableDeferred<SubscriptionSeekResult>()
    }

    internal val lock = Any()
    /**
     * Completed by close; the close result comes back later through closed.
     */
    internal val closeRequested = CompletableDeferred<Unit>()
    /**
     * Completed once, with the first terminal reason, by setTerminal.
     */
    internal val terminalSignal = CompletableDeferred<SubscriptionTerminalReason>()
    /**
     * tryPublishPlayable does nothing until this is true.
     */
    internal var subscribeAccepted = false
    /**
     * A value of null or 0 makes seek return NotSeekable.
     */
    internal var grantedTimeshiftSeconds: Long? = null
    /**
     * Once this is true, seek returns SubscriptionEnded.
     */
    internal var seekAdmissionClosed = false
    /**
     * Holds the running seek drivers; each driver removes itself when it completes.
     */
    internal val seekDrivers = LinkedHashSet<Job>()
    /**
     * Completed with null when the subscribe is accepted, or with the terminal reason if
     * termination comes first. Later completions are ignored.
     */
    private val startup = CompletableDeferred<SubscriptionTerminalReason?>()
    private val closed = CompletableDeferred<SubscriptionCloseResult>()
    /**
     * If this holds a value when finish runs, that value becomes the result of closed; otherwise
     * closed gets CLOSED.
     */
    private val closeResult = Ref.ObjectRef<SubscriptionCloseResult?>()
    // Held by whichever coroutine hands events to the consumer, so they arrive one at a time and
    // in order.
    private val delivery = Mutex()
    /**
     * Moves from Starting to Playable to Terminal. Terminal is final because setTerminal writes
     * only once, and Playable is never published after it.
     */
    private val mutableState = MutableStateFlow<SubscriptionState>(SubscriptionState.Starting)
    private var terminal: SubscriptionTerminalReason? = null
    private var tracks: SubscriptionTracks? = null
    private var pendingSeek: PendingSeek? = null
    /**
     * Set by an acknowledged seek and cleared by the next packet that carries a pts.
     */
    private var anchorPending = false
    /**
     * Counts pts-less packets discarded while an anchor is pending; settle resets it for each
     * acknowledged seek.
     */
    private var unanchoredPackets = 0
    /**
     * Added to every packet pts. It is 0 until the first anchor and is recomputed at each anchor.
     */
    private var ptsOffset = 0L
    /**
     * Holds the last rebased pts handed on for delivery; a new segment is anchored to this value.
     */
    private var lastDeliveredPts: Long? = null

    override val state: StateFlow<SubscriptionState> = mutableState.asStateFlow()

    /**
     * Volatile so that readers outside the lock see the latest snapshot; all writes go through
     * updateDiagnostics.
     */
    @Volatile
    override var diagnostics: SubscriptionDiagnostics = emptyDiagnostics()
        private set

    internal fun start() {
        // The owner may fill this slot with a cancellation. finish prefers it over the thrown
        // failure, so a teardown recorded there still yields Stopped.
        val primaryCancellation = Ref.ObjectRef<CancellationException?>()
        scope.launch {
            val failure = try {
                ActiveSubscriptionRunOwner(primaryCancellation, this@ActiveSubscriptionImpl, closeResult)(this)
                null
            } catch (thrown: Throwable) {
                thrown
            }
            finish(primaryCancellation.element ?: failure)
            // The failure is rethrown so the job completes with it. invokeOnCompletion then calls
            // finish again, which changes nothing because both of its completions are first-wins.
            failure?.let { throw it }
        }.invokeOnCompletion(::finish)
    }

    // Runs when the owner returns, and again on completion for a run that never started.
    private fun finish(cause: Throwable?) {
        // Only a CancellationException whose cause chain holds TeardownCancellation counts as
        // teardown and reports Stopped; any other cause, or none, reports Closed. An earlier
        // terminal reason or close result is kept.
        val teardown = (cause as? CancellationException)?.causedByTeardown() == true
        setTerminal(if (teardown) SubscriptionTerminalReason.Stopped else SubscriptionTerminalReason.Closed)
        closed.complete(closeResult.element ?: SubscriptionCloseResult.CLOSED)
    }

    /** Null once the subscribe reply was accepted, else the reason the subscription ended. */
    internal suspend fun awaitStartup(): SubscriptionTerminalReason? = startup.await()

    internal fun currentTerminal(): SubscriptionTerminalReason? = synchronized(lock) { terminal }

    /**
     * The first reason wins, and later calls return without touching the state. The deferreds are
     * completed outside the lock. Completing startup here makes awaitStartup return this reason,
     * unless startup already completed with null.
     */
    internal fun setTerminal(reason: SubscriptionTerminalReason) {
        synchronized(lock) {
            if (terminal != null) return
            terminal = reason
            mutableState.value = SubscriptionState.Terminal(reason)
        }
        terminalSignal.complete(reason)
        startup.complete(reason)
    }

    internal fun setStartupFailure(reason: SubscriptionTerminalReason) = setTerminal(reason)

    /**
     * Does nothing before subscribeAccepted is set or after a terminal reason. Once accepted,
     * startup completes with null even without tracks. Playable is published only when tracks are
     * known, and not again if the state is already Playable.
     */
    internal fun tryPublishPlayable() {
        synchronized(lock) {
            if (!subscribeAccepted || terminal != null) return
            startup.complete(null)
            val tracks = tracks ?: return
            if (mutableState.value !is SubscriptionState.Playable) {
                mutableState.value = SubscriptionState.Playable(tracks)
            }
        }
    }

    /**
     * A cancellation becomes a Cancelled outcome that carries the exception instead of being
     * rethrown. Any other exception becomes Failed, with no details kept.
     */
    internal suspend fun invokeSubscribe(): CommandOutcome = try {
        CommandOutcome.Result(connection.subscribe(id, channelId, timeshiftPeriod))
    } catch (cancellation: CancellationException) {
        CommandOutcome.Cancelled(cancellation)
    } catch (failure: Exception) {
        CommandOutcome.Failed
    }

    internal suspend fun collectEvents(): CollectionOutcome = try {
        // Each event is handled under the delivery mutex. takeWhile stops the flow once receive
        // reports a terminal reason, which yields Terminal. A flow that ends on its own without a
        // terminal reason yields Completed.
        connection.events(id).takeWhile { event -> delivery.withLock { receive(event) } }.collect()
        if (currentTerminal() != null) CollectionOutcome.Terminal else CollectionOutcome.Completed
    } catch (cancellation: CancellationException) {
        CollectionOutcome.Cancelled(cancellation)
    } catch (failure: Exception) {
        CollectionOutcome.Failed
    }

    /**
     * Cancels the collection, waits up to TEARDOWN_CONSUMER_GRACE for it, then always tries to
     * unsubscribe. The result combines both steps. For example, drained with a failed or throwing
     * unsubscribe gives CLEANUP_FAILED, and not drained but unsubscribed gives
     * CONSUMER_DRAIN_TIMED_OUT.
     */
    internal suspend fun cleanUpCollection(collection: Deferred<CollectionOutcome>): CollectionCleanup {
        collection.cancel()
        val drained = withTimeoutOrNull(TEARDOWN_CONSUMER_GRACE) { collection.join() } != null
        // When the collection did not drain, no cancellation is reported, and the diagnostics
        // record the timeout instead.
        val cancellation = if (!drained) {
            updateDiagnostics { it.with(consumerDrainTimedOut = true) }
            null
        } else {
            // If the deferred was cancelled before it produced an outcome, await throws
            // CancellationException, and that exception is reported instead.
            try {
                (collection.await() as? CollectionOutcome.Cancelled)?.cancellation
            } catch (cancelled: CancellationException) {
                cancelled
            }
        }
        val unsubscribed = try {
            connection.unsubscribe(id) is SubscriptionOperationResult.Ok
        } catch (failure: Exception) {
            false
        }
        val result = when {
            drained && unsubscribed -> SubscriptionCloseResult.CLOSED
            drained -> SubscriptionCloseResult.CLEANUP_FAILED
            unsubscribed -> SubscriptionCloseResult.CONSUMER_DRAIN_TIMED_OUT
            else -> SubscriptionCloseResult.CLEANUP_FAILED_AND_CONSUMER_DRAIN_TIMED_OUT
        }
        return CollectionCleanup(result = result, cancellation = cancellation)
    }

    // Called with the delivery lock held; false ends collection.
    private suspend fun receive(event: SubscriptionEvent): Boolean {
        // A Skipped event answers a pending seek and is never delivered; with no seek pending it
        // is dropped. Terminated sets the terminal reason without delivery. Any other event is
        // delivered, or held while a seek is pending.
        when (event) {
            is SubscriptionEvent.Skipped -> synchronized(lock) { pendingSeek }?.let { pending ->
                val resolution = when (event.outcome) {
                    SkipOutcome.ACCEPTED -> SeekResolution.Acknowledged
                    SkipOutcome.REJECTED -> SeekResolution.Replay(SubscriptionSeekResult.Rejected)
                    SkipOutcome.UNKNOWN -> SeekResolution.Replay(SubscriptionSeekResult.NotAcknowledged)
                }
                settle(pending, resolution, event.position)
            }

            is SubscriptionEvent.Terminated -> setTerminal(event.termination.toTerminalReason())

            else -> {
                // The event joins the held queue under the lock, and the limits are checked
                // afterwards. Exceeding a limit means strictly greater: with maximumPendingEvents
                // 2048, the 2049th held event invalidates the seek and ends the subscription.
                val pending = synchronized(lock) {
                    pendingSeek?.also { pending ->
                        pending.held += event
                        if (event is SubscriptionEvent.Packet) pending.heldBytes += event.payload.size
                    }
                }
                when {
                    pending == null -> deliver(event)
                    pending.held.size > seekGate.maximumPendingEvents ||
                        pending.heldBytes > seekGate.maximumPendingBytes -> settle(
                        pending,
                        SeekResolution.Invalidate(SubscriptionSeekInvalidation.PENDING_QUEUE_OVERFLOW),
                        null,
                    )
                }
            }
        }
        // Returning false stops takeWhile, so any terminal reason set while handling this event
        // ends collection.
        return currentTerminal() == null
    }

    // Called with the delivery lock held, for events that passed the seek gate.
    private suspend fun deliver(event: SubscriptionEvent) {
        // Only rebased packets replace the event; every other event is passed on as received.
        var delivered = event
        when (event) {
            is SubscriptionEvent.Started -> {
                // The first Started stores the tracks. An empty stream list, or a second Started,
                // ends the subscription instead, and that event never reaches the consumer.
                val invalid = synchronized(lock) {
                    when {
                        event.tracks.streams.isEmpty() -> SubscriptionTerminalReason.InvalidTracks
                        tracks != null -> SubscriptionTerminalReason.TrackReconfigurationUnsupported
                        else -> null.also { tracks = event.tracks }
                    }
                }
                if (invalid != null) return setTerminal(invalid)
                tryPublishPlayable()
            }

            is SubscriptionEvent.Packet -> when (val decision = rebasePacket(event)) {
                is RebaseDecision.Deliver -> {
                    // anchored is true only for the packet that fixed a new offset, so the count
                    // rises once per acknowledged seek that found a pts.
                    if (decision.anchored) {
                        updateDiagnostics { it.with(timestampAnchorCount = it.timestampAnchorCount.saturatingIncrement()) }
                    }
                    delivered = decision.event
                }

                // Pts-less packets seen before an anchor are counted and not delivered.
                RebaseDecision.Discard -> return updateDiagnostics {
                    it.with(rebaseDiscardedPacketCount = it.rebaseDiscardedPacketCount.saturatingIncrement())
                }

                RebaseDecision.Unanchorable -> return setTerminal(
                    SubscriptionTerminalReason.SeekInvalidated(
                        SubscriptionSeekInvalidation.RESUMED_SEGMENT_UNANCHORABLE,
                    ),
                )
            }

            is SubscriptionEvent.Status -> updateDiagnostics {
                // Records only which of status and error were present, not their contents.
                it.with(
                    condition = when {
                        event.status != null && event.error != null -> SubscriptionCondition.STATUS_AND_ERROR_REPORTED
                        event.status != null -> SubscriptionCondition.STATUS_REPORTED
                        event.error != null -> SubscriptionCondition.ERROR_REPORTED
                        else -> SubscriptionCondition.NO_DETAIL
                    },
                )
            }

            is SubscriptionEvent.Grace -> updateDiagnostics { it.with(graceTimeoutSeconds = event.timeoutSeconds) }

            else -> Unit
        }
        // A consumer exception other than cancellation ends the subscription as ConsumerFailed,
        // after which receive returns false and collection stops. A cancellation propagates
        // unchanged.
        try {
            consumer.onEvent(delivered)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            setTerminal(SubscriptionTerminalReason.ConsumerFailed)
        }
    }

    // After an accepted seek, the first packet with a pts anchors the new segment so that it
    // continues from the last pts delivered before the seek.
    private fun rebasePacket(packet: SubscriptionEvent.Packet): RebaseDecision = synchronized(lock) {
        // Worked case: the last pts delivered before the seek is 90000 and the first new pts is
        // 450000, so the offset is -360000. That packet goes out at 90000, and a later one at
        // 453600 goes out at 93600. If nothing was delivered before, the offset is 0.
        val pts = packet.pts
        val anchored = anchorPending
        if (anchored) {
            // Until a pts arrives, pts-less packets are discarded. Once more than
            // maximumUnanchoredPackets have been discarded, the segment is unanchorable and the
            // subscription ends.
            if (pts == null) {
                unanchoredPackets += 1
                return if (unanchoredPackets > rebase.maximumUnanchoredPackets) {
                    RebaseDecision.Unanchorable
                } else {
                    RebaseDecision.Discard
                }
            }
            anchorPending = false
            ptsOffset = (lastDeliveredPts ?: pts) - pts
        }
        // The offset applies to all later packets until the next acknowledged seek. Packets
        // without a pts pass with a null pts and do not move lastDeliveredPts.
        val shifted = pts?.plus(ptsOffset)
        if (shifted != null) lastDeliveredPts = shifted
        // When the pts is unchanged, the original packet object is reused.
        val event = if (shifted == pts) packet else SubscriptionEvent.Packet(packet.stream, shifted, packet.payload)
        RebaseDecision.Deliver(event, anchored)
    }

    // Called with the delivery lock held; only the first resolution of a pending seek counts.
    private suspend fun settle(pending: PendingSeek, resolution: SeekResolution, position: Duration?) {
        // The identity check makes a late resolution a no-op. A Skipped reply after the driver's
        // timeout, or the driver after a Skipped reply, finds pendingSeek cleared or replaced.
        synchronized(lock) {
            if (pendingSeek !== pending) return
            pendingSeek = null
            // Setting anchorPending makes the next packet with a pts re-anchor the timeline.
            if (resolution is SeekResolution.Acknowledged) {
                anchorPending = true
                unanchoredPackets = 0
            }
        }
        val result = when (resolution) {
            SeekResolution.Acknowledged -> {
                // The held events are dropped, not delivered, and each one adds to
                // droppedPacketCount whatever its kind. overflowed becomes true if the count was
                // already at Long.MAX_VALUE before any increment.
                updateDiagnostics {
                    var dropped = it.droppedPacketCount
                    var overflowed = it.droppedPacketCountOverflowed
                    repeat(pending.held.size) {
                        overflowed = overflowed || dropped == Long.MAX_VALUE
                        dropped = dropped.saturatingIncrement()
                    }
                    it.with(droppedPacketCount = dropped, droppedPacketCountOverflowed = overflowed)
                }
                // If the Skipped event reported a position, the result is AcceptedAt with that
                // position; otherwise it is Accepted.
                position?.let { SubscriptionSeekResult.AcceptedAt(it) } ?: SubscriptionSeekResult.Accepted
            }

            is SeekResolution.Replay -> {
                // Held events are replayed in arrival order, and replay stops as soon as one of
                // them ends the subscription. Because the delivery lock is held, newer events wait
                // and come after the replayed ones.
                for (event in pending.held) {
                    if (currentTerminal() != null) break
                    deliver(event)
                }
                resolution.result
            }

            is SeekResolution.Invalidate -> {
                // An invalidated seek ends the whole subscription, not just the seek.
                setTerminal(SubscriptionTerminalReason.SeekInvalidated(resolution.cause))
                SubscriptionSeekResult.Invalidated(resolution.cause)
            }
        }
        // Completing the answer wakes a driver that is waiting for acknowledgement and gives seek
        // its result.
        pending.answer.complete(result)
    }

    /**
     * The change runs under lock, so concurrent read-modify-write updates are not lost.
     */
    private fun updateDiagnostics(change: (SubscriptionDiagnostics) -> SubscriptionDiagnostics) {
        synchronized(lock) { diagnostics = change(diagnostics) }
    }

    /**
     * Checks, in order: the subscription has ended or admission is closed, no timeshift was
     * granted, or another seek is pending. Otherwise, under the same lock, it installs the pending
     * seek and launches the driver, so events are held from then on.
     */
    override suspend fun seek(target: SubscriptionSeekTarget): SubscriptionSeekResult {
        val pending = PendingSeek()
        val driver = synchronized(lock) {
            when {
                seekAdmissionClosed || terminal != null -> return SubscriptionSeekResult.SubscriptionEnded
                grantedTimeshiftSeconds.let { it == null || it == 0L } -> return SubscriptionSeekResult.NotSeekable
                pendingSeek != null -> return SubscriptionSeekResult.AlreadyPending
            }
            // From here on events are held until the seek is settled.
            pendingSeek = pending
            scope.launch { drive(pending, target) }.also { seekDrivers += it }
        }
        // The removal runs whether the driver settled or was cancelled, and join waits for either
        // case.
        driver.invokeOnCompletion { synchronized(lock) { seekDrivers -= driver } }
        driver.join()
        // A settled seek keeps its result even when teardown cancelled the driver right after.
        return if (pending.answer.isCompleted) pending.answer.await() else SubscriptionSeekResult.SubscriptionEnded
    }

    /**
     * Sends the skip and settles the seek unless a Skipped event settles it first. With no reply,
     * the seek is invalidated. A failed reply replays the held events and gives Refused. An Ok
     * reply waits for the Skipped answer and returns once it arrives, or invalidates the seek
     * after acknowledgementTimeout.
     */
    private suspend fun CoroutineScope.drive(pending: PendingSeek, target: SubscriptionSeekTarget) {
        val reply = runCommandOutcome { connection.skip(id, target) }
        // A cancellation during the command stops the driver here, before settle, so seek reports
        // SubscriptionEnded.
        ensureActive()
        val resolution = when (val sent = reply.getOrNull()) {
            null -> SeekResolution.Invalidate(SubscriptionSeekInvalidation.UNCERTAIN_REQUEST_OUTCOME)
            is SubscriptionOperationResult.Failed -> SeekResolution.Replay(SubscriptionSeekResult.Refused(sent.failure))
            is SubscriptionOperationResult.Ok -> withTimeoutOrNull(seekGate.acknowledgementTimeout) {
                pending.answer.await()
            }?.let { return } ?: SeekResolution.Invalidate(SubscriptionSeekInvalidation.ACKNOWLEDGEMENT_TIMEOUT)
        }
        // Settling under the delivery mutex keeps replay ordered with collection, which takes the
        // same mutex for each event.
        delivery.withLock { settle(pending, resolution, null) }
    }

    override suspend fun pause(): SubscriptionOperationResult<Unit> =
        connection.speed(id, PAUSED_SUBSCRIPTION_SPEED)

    override suspend fun resume(): SubscriptionOperationResult<Unit> =
        connection.speed(id, NORMAL_SUBSCRIPTION_SPEED)

    override suspend fun changePriority(priority: LiveSubscriptionPriority): SubscriptionOperationResult<Unit> =
        connection.changePriority(id, priority)

    /**
     * Only signals closeRequested and then waits for closed, which finish completes. Repeated
     * calls all get the same result.
     */
    override suspend fun close(): SubscriptionCloseResult {
        closeRequested.complete(Unit)
        return closed.await()
    }
}
