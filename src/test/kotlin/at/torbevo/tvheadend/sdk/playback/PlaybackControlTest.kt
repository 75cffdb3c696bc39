/*
 * Checks pause, resume, priority changes and diagnostics on subscriptions over StandInConnection
 * with a channelBytes(200) channel under id 1. Each test opens a playable subscription, drives one
 * control, checks the recorded packets or what the connection received, then closes the manager
 * with closeAndJoin. Two tests then wrap another StandInConnection to reach a branch it does not:
 * a connection without speed or priority support, and a scripted status sequence. runTest runs on
 * virtual time, so the delays cost no wall time.
 */
package at.torbevo.tvheadend.sdk.playback

import at.torbevo.tvheadend.sdk.playback.stubs.GRACE_SECONDS
import at.torbevo.tvheadend.sdk.playback.stubs.StandInConnection
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.test.runTest

class PlaybackControlTest {
    private val stand = StandInConnection(mapOf(1L to channelBytes(200)))

    @Test
    fun `pause stops the packets until resume`() = runTest {
        val manager = startedManager(stand)
        val recorder = Recorder()
        val subscription = manager.openPlayable(recorder)
        // Two packets first, so delivery is running before the pause.
        recorder.awaitPackets(2)
        assertIs<SubscriptionOperationResult.Ok<Unit>>(subscription.pause())
        // The 100 ms lets packets already in flight land before the count is taken; the same count
        // after two more seconds shows delivery stayed paused.
        delay(100.milliseconds)
        val paused = recorder.packets.size
        delay(2.seconds)
        assertEquals(paused, recorder.packets.size)
        assertIs<SubscriptionOperationResult.Ok<Unit>>(subscription.resume())
        // Three packets beyond the paused count show that delivery restarted.
        recorder.awaitPackets(paused + 3)
        manager.closeAndJoin()
    }

    @Test
    fun `priority reaches the server, and a connection without speed or priority answers NOT_SUPPORTED`() = runTest {
        val manager = startedManager(stand)
        assertIs<SubscriptionOperationResult.Ok<Unit>>(manager.openPlayable(Recorder()).changePriority(LiveSubscriptionPriority.HIGH))
        // StandInConnection records priorities per subscription, so a single HIGH value means
        // exactly one change reached it.
        assertEquals(listOf(LiveSubscriptionPriority.HIGH), stand.priorities.values.toList())
        manager.closeAndJoin()

        val other = StandInConnection(mapOf(1L to channelBytes(200)))
        // The object overrides only events, subscribe, skip, unsubscribe and commitIfLive,
        // delegating each; with the other members left to the interface, pause, resume and
        // changePriority all fail with NOT_SUPPORTED.
        val bare = object : SubscriptionConnection {
            override fun events(id: SubscriptionId) = other.events(id)
            override suspend fun subscribe(id: SubscriptionId, channelId: SubscriptionChannelId, timeshiftPeriod: kotlin.time.Duration) =
                other.subscribe(id, channelId, timeshiftPeriod)
            override suspend fun skip(id: SubscriptionId, target: SubscriptionSeekTarget) = other.skip(id, target)
            override suspend fun unsubscribe(id: SubscriptionId) = other.unsubscribe(id)
            override fun <T> commitIfLive(block: () -> T) = other.commitIfLive(block)
        }
        val bareManager = startedManager(bare)
        val subscription = bareManager.openPlayable(Recorder())
        for (result in listOf(subscription.pause(), subscription.resume(), subscription.changePriority(LiveSubscriptionPriority.LOW))) {
            assertEquals(TvheadendFailure.NOT_SUPPORTED, assertIs<SubscriptionOperationResult.Failed>(result).failure)
        }
        bareManager.closeAndJoin()
    }

    @Test
    fun `diagnostics follow the status and grace events`() = runTest {
        val manager = startedManager(stand)
        val subscription = manager.openPlayable(Recorder())
        // The grace timeout is already filled in after open, while the condition still has
        // NO_DETAIL.
        assertEquals(GRACE_SECONDS, subscription.diagnostics.graceTimeoutSeconds)
        assertSame(SubscriptionCondition.NO_DETAIL, subscription.diagnostics.condition)
        // By 10 s of virtual time StandInConnection has sent an error, so the condition reads
        // ERROR_REPORTED.
        delay(10.seconds)
        assertSame(SubscriptionCondition.ERROR_REPORTED, subscription.diagnostics.condition)
        manager.closeAndJoin()

        val other = StandInConnection(mapOf(1L to channelBytes(200)))
        // Delegates everything except events, which sends Started, a status without error after 1
        // s, one with BAD_SIGNAL after 2 s, then waits until cancelled.
        val reporting = object : SubscriptionConnection by other {
            override fun events(id: SubscriptionId) = flow {
                emit(SubscriptionEvent.Started(oneTrack))
                for (status in listOf(SubscriptionEvent.Status("tuning", null), SubscriptionEvent.Status("no lock", SubscriptionIssue.BAD_SIGNAL))) {
                    delay(1.seconds)
                    emit(status)
                }
                awaitCancellation()
            }
        }
        val reportingManager = startedManager(reporting)
        val reported = reportingManager.openPlayable(Recorder())
        // At about 1.5 s only the first status has arrived, giving STATUS_REPORTED; at about 2.5 s
        // both have, giving STATUS_AND_ERROR_REPORTED.
        delay(1.5.seconds)
        assertSame(SubscriptionCondition.STATUS_REPORTED, reported.diagnostics.condition)
        delay(1.seconds)
        assertSame(SubscriptionCondition.STATUS_AND_ERROR_REPORTED, reported.diagnostics.condition)
        reportingManager.closeAndJoin()
    }
}
