/*
 * Covers open, close and manager teardown, and how the terminal reason is chosen, over
 * StandInConnection holding channelBytes(5) under channel 1. Most tests use startedManager and
 * openPlayable and end with closeAndJoin; two build the manager directly on a
 * StandardTestDispatcher bound to the test scheduler, one to check refusals before admission and
 * one to pass a teardown hook. Several cases wrap the connection with delegation and replace
 * events or unsubscribe to script how the stream or cleanup ends.
 */
package at.torbevo.tvheadend.sdk.playback

import at.torbevo.tvheadend.sdk.playback.stubs.PTS_PER_PACKET
import at.torbevo.tvheadend.sdk.playback.stubs.StandInConnection
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withContext

class SubscriptionManagerTest {
    private val bytes = channelBytes(5)
    private val stub = StandInConnection(mapOf(1L to bytes))

    @Test
    fun `open delivers Started and the packets in order once playable`() = runTest {
        val manager = startedManager(stub)
        val recorder = Recorder()
        val opened = manager.open(1, recorder, 30.seconds)
        val subscription = assertIs<SubscriptionOpenResult.Opened>(opened).subscription
        // The first state after Starting must be Playable with a single H264 stream at index 0.
        val playable = subscription.state.first { it !is SubscriptionState.Starting }
        assertEquals(mapOf(StreamIndex(0) to SubscriptionStreamType.H264), assertIs<SubscriptionState.Playable>(playable).tracks.streams)
        // Waits for a recorded Status as a sign that delivery reached it; Grace and Status are
        // then filtered out, leaving Started followed by the five packets.
        recorder.events.first { list -> list.any { it is SubscriptionEvent.Status } }
        val delivered = recorder.events.value.filter { it !is SubscriptionEvent.Grace && it !is SubscriptionEvent.Status }
        assertIs<SubscriptionEvent.Started>(delivered.first())
        val packets = delivered.drop(1).map { it as SubscriptionEvent.Packet }
        // Packet pts run 0, PTS_PER_PACKET, and so on up to 4 * PTS_PER_PACKET, and their payloads
        // joined give back the channel bytes.
        assertEquals(List(5) { it * PTS_PER_PACKET }, packets.map { it.pts })
        assertContentEquals(bytes, packets.flatMap { it.bytes().asList() }.toByteArray())
        manager.closeAndJoin()
    }

    @Test
    fun `open refuses without admission, without a live connection, with a profile, and for an unknown channel`() = runTest {
        // Built without startAdmission, so the first open answers NotReady.
        val manager = createSubscriptionManager(stub, kotlinx.coroutines.test.StandardTestDispatcher(testScheduler))
        assertSame(SubscriptionOpenResult.NotReady, manager.open(1, Recorder()))
        manager.startAdmission()
        val profile = SubscriptionOptions(streamProfileUuid = "0123456789abcdef0123456789abcdef")
        // A request with a stream profile gets ProfileUnavailable here.
        assertSame(SubscriptionOpenResult.ProfileUnavailable, manager.open(1, Recorder(), profile))
        // Channel 2 is not in the StandInConnection map, so open fails with OperationFailed
        // carrying SERVER_REJECTED.
        val rejected = assertIs<SubscriptionOpenResult.Failed>(manager.open(2, Recorder()))
        assertEquals(TvheadendFailure.SERVER_REJECTED, assertIs<SubscriptionTerminalReason.OperationFailed>(rejected.reason).failure)
        // A negative channel id throws instead of returning a result.
        assertFailsWith<IllegalArgumentException> { manager.open(-1, Recorder()) }
        // With the connection not live, open is NotReady; live is restored before stopAdmission,
        // so the last NotReady comes from admission alone.
        stub.live = false
        assertSame(SubscriptionOpenResult.NotReady, manager.open(1, Recorder()))
        stub.live = true
        manager.stopAdmission()
        assertSame(SubscriptionOpenResult.NotReady, manager.open(1, Recorder()))
        manager.closeAndJoin()
    }

    @Test
    fun `close unsubscribes and ends Closed`() = runTest {
        val manager = startedManager(stub)
        val subscription = manager.openPlayable(Recorder())
        // close answers CLOSED after one unsubscribe, the terminal reason is Closed, and a later
        // seek gets SubscriptionEnded.
        assertEquals(SubscriptionCloseResult.CLOSED, subscription.close())
        assertEquals(1, stub.unsubscribed.size)
        assertSame(SubscriptionTerminalReason.Closed, subscription.terminalReason())
        assertSame(SubscriptionSeekResult.SubscriptionEnded, subscription.seek(SubscriptionSeekTarget.Live))
        manager.closeAndJoin()
    }

    @Test
    fun `close reports a consumer that outlives the grace and a failed unsubscribe`() = runTest {
        // The consumer blocks for an hour inside NonCancellable on each packet, so close cannot
        // drain it within the grace and reports CONSUMER_DRAIN_TIMED_OUT, which diagnostics also
        // records.
        val stuck = SubscriptionEventConsumer { event ->
            if (event is SubscriptionEvent.Packet) withContext(NonCancellable) { delay(1.hours) }
        }
        val manager = startedManager(stub)
        val slow = manager.openPlayable(stuck)
        delay(1.seconds)
        assertEquals(SubscriptionCloseResult.CONSUMER_DRAIN_TIMED_OUT, slow.close())
        assertTrue(slow.diagnostics.consumerDrainTimedOut)
        manager.closeAndJoin()

        val failing = object : SubscriptionConnection by StandInConnection(mapOf(1L to bytes)) {
            // An unsubscribe that fails with TIMEOUT makes close report CLEANUP_FAILED.
            override suspend fun unsubscribe(id: SubscriptionId) = SubscriptionOperationResult.Failed(TvheadendFailure.TIMEOUT)
        }
        val other = startedManager(failing)
        assertEquals(SubscriptionCloseResult.CLEANUP_FAILED, other.openPlayable(Recorder()).close())
        other.closeAndJoin()
    }

    @Test
    fun `closeAndJoin runs the hook, then stops and unsubscribes every subscription`() = runTest {
        val open = mutableListOf<ActiveSubscription>()
        var statesAtHook = emptyList<SubscriptionState>()
        // The hook captures the states of the open subscriptions before teardown cancels them.
        val manager = createSubscriptionManager(
            stub,
            kotlinx.coroutines.test.StandardTestDispatcher(testScheduler),
            SeekGateSettings(),
            beforeTeardownCancellation = { statesAtHook = open.map { it.state.value } },
        )
        manager.startAdmission()
        repeat(2) { open += manager.openPlayable(Recorder()) }
        manager.closeAndJoin()
        // At the hook both were still Playable; afterwards both read Stopped and both were
        // unsubscribed.
        assertTrue(statesAtHook.all { it is SubscriptionState.Playable })
        open.forEach { assertSame(SubscriptionTerminalReason.Stopped, it.terminalReason()) }
        assertEquals(2, stub.unsubscribed.size)
    }

    @Test
    fun `the event stream's end, the tracks and the consumer decide the terminal reason`() = runTest {
        // Each tail follows Started and one second: REMOTE_EOF gives RemoteEof, SUBSCRIBE_REJECTED
        // gives OperationFailed with SERVER_REJECTED, an ending without Terminated gives
        // UnexpectedStreamClosure, a thrown IOException gives InfrastructureFailed, a second
        // Started gives TrackReconfigurationUnsupported, and a consumer throwing on Grace gives
        // ConsumerFailed.
        val cases: List<Triple<Flow<SubscriptionEvent>, SubscriptionEventConsumer, (SubscriptionTerminalReason) -> Boolean>> = listOf(
            Triple(flowOf(SubscriptionEvent.Terminated(SubscriptionTermination.REMOTE_EOF)), Recorder(), { it == SubscriptionTerminalReason.RemoteEof }),
            Triple(
                flowOf(SubscriptionEvent.Terminated(SubscriptionTermination.SUBSCRIBE_REJECTED)),
                Recorder(),
                { (it as SubscriptionTerminalReason.OperationFailed).failure == TvheadendFailure.SERVER_REJECTED },
            ),
            Triple(emptyFlow(), Recorder(), { it == SubscriptionTerminalReason.UnexpectedStreamClosure }),
            Triple(flow { throw IOException("reset") }, Recorder(), { it == SubscriptionTerminalReason.InfrastructureFailed }),
            Triple(flowOf(SubscriptionEvent.Started(oneTrack)), Recorder(), { it == SubscriptionTerminalReason.TrackReconfigurationUnsupported }),
            Triple(flowOf(SubscriptionEvent.Grace(1)), SubscriptionEventConsumer { if (it is SubscriptionEvent.Grace) error("consumer") }, { it == SubscriptionTerminalReason.ConsumerFailed }),
        )
        for ((tail, consumer, expected) in cases) {
            val scripted = object : SubscriptionConnection by stub {
                override fun events(id: SubscriptionId) = flow {
                    emit(SubscriptionEvent.Started(oneTrack))
                    // The delay lets open see the subscription playable before the tail runs.
                    delay(1.seconds)
                    emitAll(tail)
                }
            }
            val manager = startedManager(scripted)
            val subscription = manager.openPlayable(consumer)
            val reason = subscription.terminalReason()
            assertTrue(expected(reason), "got $reason")
            manager.closeAndJoin()
        }
        val empty = object : SubscriptionConnection by stub {
            // A Started with no streams makes open itself fail with InvalidTracks instead of
            // returning a subscription.
            override fun events(id: SubscriptionId) = flowOf(SubscriptionEvent.Started(SubscriptionTracks(emptyMap())))
        }
        val manager = startedManager(empty)
        val failed = assertIs<SubscriptionOpenResult.Failed>(manager.open(1, Recorder()))
        assertSame(SubscriptionTerminalReason.InvalidTracks, failed.reason)
        manager.closeAndJoin()
    }
}
