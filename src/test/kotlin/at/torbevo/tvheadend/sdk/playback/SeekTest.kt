/*
 * Exercises seek on live subscriptions over StandInConnection with a channelBytes(200) channel.
 * Each case wraps the connection with delegation and overrides skip or events to delay, fail or
 * rewrite the reply, which keeps a seek pending while events arrive. The cases cover an accepted
 * seek that drops held events and rebases timestamps, replies that replay held events, refusals,
 * and four ways a seek invalidates the whole subscription.
 */
package at.torbevo.tvheadend.sdk.playback

import at.torbevo.tvheadend.sdk.playback.stubs.PACKET_BYTES
import at.torbevo.tvheadend.sdk.playback.stubs.PTS_PER_PACKET
import at.torbevo.tvheadend.sdk.playback.stubs.StandInConnection
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.test.runTest

class SeekTest {
    private val bytes = channelBytes(200)

    private fun stand() = StandInConnection(mapOf(1L to bytes))

    @Test
    fun `an accepted seek drops the held events and rebases the new segment onto the last pts`() = runTest {
        val stand = stand()
        // The 100 ms delay on skip keeps the seek pending while packets arrive, so there are held
        // events for the accepted reply to drop.
        val slowSkip = object : SubscriptionConnection by stand {
            override suspend fun skip(id: SubscriptionId, target: SubscriptionSeekTarget): SubscriptionOperationResult<Unit> {
                delay(100.milliseconds)
                return stand.skip(id, target)
            }
        }
        val manager = startedManager(slowSkip)
        val recorder = Recorder()
        val subscription = manager.openPlayable(recorder)
        recorder.awaitPackets(5)
        val before = recorder.packets.size
        val result = subscription.seek(SubscriptionSeekTarget.Absolute(80.milliseconds))
        assertEquals(80.milliseconds, assertIs<SubscriptionSeekResult.AcceptedAt>(result).position)
        recorder.awaitPackets(before + 2)
        val pts = recorder.packets.map { it.pts }
        // With before = 5, the delivered pts are 0 to 4 * PTS_PER_PACKET; after the seek the first
        // new packet is rebased to last = 4 * PTS_PER_PACKET and the next to 5 * PTS_PER_PACKET,
        // so the timeline continues instead of jumping back to the target.
        val last = (before - 1) * PTS_PER_PACKET
        assertEquals(List(before) { it * PTS_PER_PACKET } + listOf(last, last + PTS_PER_PACKET), pts.take(before + 2))
        // The first packet after the seek carries the third packet's bytes, which is where this
        // test expects the 80 ms target to land.
        assertContentEquals(bytes.copyOfRange(2 * PACKET_BYTES, 3 * PACKET_BYTES), recorder.packets[before].bytes())
        // Held packets were dropped, and the new segment took exactly one timestamp anchor.
        assertTrue(subscription.diagnostics.droppedPacketCount > 0)
        assertEquals(1, subscription.diagnostics.timestampAnchorCount)
        manager.closeAndJoin()
    }

    @Test
    fun `rejected, unknown and refused seeks replay the held events in order`() = runTest {
        // The outcome in each Skipped event is rewritten; a null outcome instead makes skip itself
        // fail with ACCESS_DENIED, which seek reports as Refused. ACCEPTED without a position
        // yields Accepted rather than AcceptedAt.
        val cases = listOf(
            SkipOutcome.REJECTED to SubscriptionSeekResult.Rejected,
            SkipOutcome.UNKNOWN to SubscriptionSeekResult.NotAcknowledged,
            SkipOutcome.ACCEPTED to SubscriptionSeekResult.Accepted,
            null to null,
        )
        for ((outcome, expected) in cases) {
            val stand = stand()
            val answering = object : SubscriptionConnection by stand {
                override fun events(id: SubscriptionId) = stand.events(id).map {
                    if (it is SubscriptionEvent.Skipped) SubscriptionEvent.Skipped(outcome!!, null) else it
                }

                override suspend fun skip(id: SubscriptionId, target: SubscriptionSeekTarget): SubscriptionOperationResult<Unit> {
                    delay(100.milliseconds)
                    if (outcome == null) return SubscriptionOperationResult.Failed(TvheadendFailure.ACCESS_DENIED)
                    return stand.skip(id, target)
                }
            }
            val manager = startedManager(answering)
            val recorder = Recorder()
            val subscription = manager.openPlayable(recorder)
            recorder.awaitPackets(3)
            val result = subscription.seek(SubscriptionSeekTarget.Relative(Duration.ZERO))
            if (expected == null) {
                assertEquals(TvheadendFailure.ACCESS_DENIED, assertIs<SubscriptionSeekResult.Refused>(result).failure)
            } else {
                assertSame(expected, result)
            }
            // Except after ACCEPTED, events held while the seek was pending are replayed in order:
            // the first eight pts run 0 to 7 * PTS_PER_PACKET and nothing is dropped.
            if (outcome != SkipOutcome.ACCEPTED) {
                recorder.awaitPackets(8)
                assertEquals(List(8) { it * PTS_PER_PACKET }, recorder.packets.take(8).map { it.pts })
                assertEquals(0, subscription.diagnostics.droppedPacketCount)
            }
            manager.closeAndJoin()
        }
    }

    @Test
    fun `seek is refused without timeshift and while one is pending, and ends with the subscription`() = runTest {
        val stand = stand()
        val unanswered = object : SubscriptionConnection by stand {
            override suspend fun skip(id: SubscriptionId, target: SubscriptionSeekTarget): SubscriptionOperationResult<Unit> =
                awaitCancellation()
        }
        val manager = startedManager(unanswered)
        // A zero timeshift period makes the subscription NotSeekable.
        assertSame(SubscriptionSeekResult.NotSeekable, manager.openPlayable(Recorder(), Duration.ZERO).seek(SubscriptionSeekTarget.Live))
        val subscription = manager.openPlayable(Recorder())
        // UNDISPATCHED runs the first seek until it suspends in skip, which never returns, so the
        // second call finds it pending and gets AlreadyPending.
        val pending = async(start = CoroutineStart.UNDISPATCHED) { subscription.seek(SubscriptionSeekTarget.Live) }
        assertSame(SubscriptionSeekResult.AlreadyPending, subscription.seek(SubscriptionSeekTarget.Live))
        // Closing ends the pending seek with SubscriptionEnded.
        assertEquals(SubscriptionCloseResult.CLOSED, subscription.close())
        assertSame(SubscriptionSeekResult.SubscriptionEnded, pending.await())
        manager.closeAndJoin()
    }

    @Test
    fun `a seek invalidates the subscription on timeout, overflow, a thrown skip or an unanchorable segment`() = runTest {
        // Timeout: skip returns Ok without calling StandInConnection.skip, so no Skipped reply
        // ever comes. Overflow: the gate holds at most three events while skip waits one second.
        // Uncertain outcome: skip throws IOException. Unanchorable: skip succeeds after one
        // second, but every packet from then on has no pts.
        for (cause in listOf(
            SubscriptionSeekInvalidation.ACKNOWLEDGEMENT_TIMEOUT,
            SubscriptionSeekInvalidation.PENDING_QUEUE_OVERFLOW,
            SubscriptionSeekInvalidation.UNCERTAIN_REQUEST_OUTCOME,
            SubscriptionSeekInvalidation.RESUMED_SEGMENT_UNANCHORABLE,
        )) {
            val stand = stand()
            val faulty = object : SubscriptionConnection by stand {
                // After the skip, packets come without a pts.
                override fun events(id: SubscriptionId) = flow {
                    var skipped = false
                    stand.events(id).collect { event ->
                        skipped = skipped || event is SubscriptionEvent.Skipped
                        emit(if (skipped && event is SubscriptionEvent.Packet) SubscriptionEvent.Packet(event.stream, null, event.payload) else event)
                    }
                }

                // In the last branch, also runs the one-second delay before StandInConnection.skip
                // is called, so the skip stays pending for that second.
                override suspend fun skip(id: SubscriptionId, target: SubscriptionSeekTarget): SubscriptionOperationResult<Unit> =
                    when (cause) {
                        SubscriptionSeekInvalidation.ACKNOWLEDGEMENT_TIMEOUT -> SubscriptionOperationResult.Ok(Unit)
                        SubscriptionSeekInvalidation.UNCERTAIN_REQUEST_OUTCOME -> throw IOException("connection lost")
                        else -> stand.skip(id, target.also { delay(1.seconds) })
                    }
            }
            val gate = SeekGateSettings(maximumPendingEvents = if (cause == SubscriptionSeekInvalidation.PENDING_QUEUE_OVERFLOW) 3 else DEFAULT_SEEK_PENDING_EVENTS)
            // The unanchored bound of 2 lets the resumed segment discard two packets before the
            // subscription is invalidated.
            val manager = startedManager(faulty, gate, TimestampRebaseSettings(maximumUnanchoredPackets = 2))
            val subscription = manager.openPlayable(Recorder())
            val result = subscription.seek(SubscriptionSeekTarget.Relative(Duration.ZERO))
            // An unanchorable segment shows up only after the seek was accepted, so seek returns
            // AcceptedAt and the invalidation appears only in the terminal reason.
            if (cause == SubscriptionSeekInvalidation.RESUMED_SEGMENT_UNANCHORABLE) {
                assertIs<SubscriptionSeekResult.AcceptedAt>(result)
            } else {
                assertSame(cause, assertIs<SubscriptionSeekResult.Invalidated>(result).cause)
            }
            // Every cause ends the subscription with SeekInvalidated carrying that same cause.
            assertSame(cause, assertIs<SubscriptionTerminalReason.SeekInvalidated>(subscription.terminalReason()).cause)
            if (cause == SubscriptionSeekInvalidation.RESUMED_SEGMENT_UNANCHORABLE) {
                assertEquals(2, subscription.diagnostics.rebaseDiscardedPacketCount)
            }
            manager.closeAndJoin()
        }
    }
}
