/*
 * Helpers for the playback tests: they build byte channels and a one-track layout, record the
 * events a subscription delivers, start a manager on the test scheduler and open a subscription up
 * to its Playable state. A test usually starts a manager with startedManager, calls openPlayable
 * with a Recorder, then waits on awaitPackets or terminalReason. Each of these waits suspends on a
 * state flow until its condition holds.
 */
package at.torbevo.tvheadend.sdk.playback

import at.torbevo.tvheadend.sdk.playback.stubs.PACKET_BYTES
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope

/**
 * Byte i holds i cut to a byte, so values wrap every 256 bytes; for example, 3 packets give 564
 * bytes.
 */
internal fun channelBytes(packets: Int) = ByteArray(packets * PACKET_BYTES) { it.toByte() }

internal val oneTrack = SubscriptionTracks(mapOf(StreamIndex(0) to SubscriptionStreamType.H264))

/** Keeps every event it is handed, in order. */
internal class Recorder : SubscriptionEventConsumer {
    val events = MutableStateFlow<List<SubscriptionEvent>>(emptyList())
    val packets get() = events.value.filterIsInstance<SubscriptionEvent.Packet>()

    override suspend fun onEvent(event: SubscriptionEvent) = events.update { it + event }

    // Suspends until at least count packets are recorded, and returns at once if that many are
    // already there.
    suspend fun awaitPackets(count: Int) = events.first { list -> list.count { it is SubscriptionEvent.Packet } >= count }
}

internal fun SubscriptionEvent.Packet.bytes() = ByteArray(payload.size).also { payload.copyInto(it) }

/**
 * The manager runs on a StandardTestDispatcher that shares the scope's scheduler, so its work only
 * moves forward when the test advances virtual time.
 */
internal fun TestScope.startedManager(
    connection: SubscriptionConnection,
    seekGate: SeekGateSettings = SeekGateSettings(),
    rebase: TimestampRebaseSettings = TimestampRebaseSettings(),
) = createSubscriptionManager(connection, StandardTestDispatcher(testScheduler), seekGate, rebase)
    .also { it.startAdmission() }

internal suspend fun SubscriptionManager.openPlayable(
    consumer: SubscriptionEventConsumer,
    timeshift: Duration = 30.seconds,
): ActiveSubscription {
    // The cast throws ClassCastException if open returns anything other than Opened.
    val opened = open(1, consumer, timeshift) as SubscriptionOpenResult.Opened
    opened.subscription.state.first { it is SubscriptionState.Playable }
    return opened.subscription
}

internal suspend fun ActiveSubscription.terminalReason() =
    (state.first { it is SubscriptionState.Terminal } as SubscriptionState.Terminal).reason
