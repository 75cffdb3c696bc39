// Stand-in for the Tvheadend server's side of a SubscriptionConnection. No Tvheadend server runs
// here, so this plays channels given as bytes, for the tests and the example; it is not shipped.
package at.torbevo.tvheadend.sdk.playback.stubs

import at.torbevo.tvheadend.sdk.playback.LiveSubscriptionPriority
import at.torbevo.tvheadend.sdk.playback.SkipOutcome
import at.torbevo.tvheadend.sdk.playback.StreamIndex
import at.torbevo.tvheadend.sdk.playback.SubscriptionBinary
import at.torbevo.tvheadend.sdk.playback.SubscriptionChannelId
import at.torbevo.tvheadend.sdk.playback.SubscriptionConfirmation
import at.torbevo.tvheadend.sdk.playback.SubscriptionConnection
import at.torbevo.tvheadend.sdk.playback.SubscriptionEvent
import at.torbevo.tvheadend.sdk.playback.SubscriptionId
import at.torbevo.tvheadend.sdk.playback.SubscriptionIssue
import at.torbevo.tvheadend.sdk.playback.SubscriptionOperationResult
import at.torbevo.tvheadend.sdk.playback.SubscriptionSeekTarget
import at.torbevo.tvheadend.sdk.playback.SubscriptionStreamType
import at.torbevo.tvheadend.sdk.playback.SubscriptionTracks
import at.torbevo.tvheadend.sdk.playback.TvheadendFailure
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** Bytes of one channel go out in packets of PACKET_BYTES, one every PACKET_DURATION. */
const val PACKET_BYTES = 188
val PACKET_DURATION: Duration = 40.milliseconds
const val PTS_PER_PACKET = 3_600L
const val GRACE_SECONDS = 10L

class StandInConnection(private val channels: Map<Long, ByteArray>) : SubscriptionConnection {
    @Volatile
    var live = true
    val unsubscribed: MutableSet<SubscriptionId> = ConcurrentHashMap.newKeySet()
    val priorities = ConcurrentHashMap<SubscriptionId, LiveSubscriptionPriority>()
    private val sessions = ConcurrentHashMap<SubscriptionId, Session>()

    private class Session {
        val channel = CompletableDeferred<ByteArray>()
        val skips = Channel<SubscriptionSeekTarget>(Channel.UNLIMITED)
        val wake = Channel<Unit>(Channel.CONFLATED)

        @Volatile
        var speed = 100

        @Volatile
        var ended = false
    }

    private class Payload(private val bytes: ByteArray) : SubscriptionBinary {
        override val size: Int get() = bytes.size

        override fun copyInto(destination: ByteArray, destinationOffset: Int): Int {
            bytes.copyInto(destination, destinationOffset)
            return bytes.size
        }
    }

    private fun session(id: SubscriptionId) = sessions.computeIfAbsent(id) { Session() }

    override fun events(id: SubscriptionId): Flow<SubscriptionEvent> = flow {
        val session = session(id)
        val bytes = session.channel.await()
        val count = (bytes.size + PACKET_BYTES - 1) / PACKET_BYTES
        var index = 0
        var liveEdge = 0
        var endReported = false
        // The grace period is fixed at GRACE_SECONDS here, while a Tvheadend server sends one
        // taken from its own settings.
        emit(SubscriptionEvent.Grace(GRACE_SECONDS))
        emit(SubscriptionEvent.Started(SubscriptionTracks(mapOf(StreamIndex(0) to SubscriptionStreamType.H264))))
        while (!session.ended) {
            val target = session.skips.tryReceive().getOrNull()
            if (target != null) {
                index = when (target) {
                    is SubscriptionSeekTarget.Absolute -> (target.position / PACKET_DURATION).toInt()
                    is SubscriptionSeekTarget.Relative -> index + (target.offset / PACKET_DURATION).toInt()
                    // Live goes back to the furthest packet sent so far, and that point stays put
                    // while paused, whereas a Tvheadend timeshift's live point keeps moving with
                    // the broadcast.
                    SubscriptionSeekTarget.Live -> liveEdge
                }.coerceIn(0, count)
                endReported = false
                emit(SubscriptionEvent.Skipped(SkipOutcome.ACCEPTED, PACKET_DURATION * index))
            } else if (session.speed == 0 || index >= count) {
                if (index >= count && !endReported) {
                    emit(SubscriptionEvent.Status(null, SubscriptionIssue.NO_INPUT))
                    endReported = true
                }
                session.wake.receive()
            } else {
                val from = index * PACKET_BYTES
                val payload = Payload(bytes.copyOfRange(from, minOf(from + PACKET_BYTES, bytes.size)))
                emit(SubscriptionEvent.Packet(StreamIndex(0), index * PTS_PER_PACKET, payload))
                index += 1
                liveEdge = maxOf(liveEdge, index)
                delay(PACKET_DURATION)
            }
        }
    }

    override suspend fun subscribe(
        id: SubscriptionId,
        channelId: SubscriptionChannelId,
        timeshiftPeriod: Duration,
    ): SubscriptionOperationResult<SubscriptionConfirmation> {
        val bytes = channels[channelId.value]
            ?: return SubscriptionOperationResult.Failed(TvheadendFailure.SERVER_REJECTED)
        session(id).channel.complete(bytes)
        return SubscriptionOperationResult.Ok(
            SubscriptionConfirmation(
                ninetyKhz = true,
                normalizedTimestamps = true,
                weight = null,
                timeshiftPeriodSeconds = timeshiftPeriod.inWholeSeconds,
            ),
        )
    }

    override suspend fun skip(id: SubscriptionId, target: SubscriptionSeekTarget): SubscriptionOperationResult<Unit> {
        val session = sessions[id] ?: return SubscriptionOperationResult.Failed(TvheadendFailure.SERVER_REJECTED)
        session.skips.send(target)
        session.wake.trySend(Unit)
        return SubscriptionOperationResult.Ok(Unit)
    }

    override suspend fun speed(id: SubscriptionId, speed: Int): SubscriptionOperationResult<Unit> {
        val session = sessions[id] ?: return SubscriptionOperationResult.Failed(TvheadendFailure.SERVER_REJECTED)
        session.speed = speed
        session.wake.trySend(Unit)
        return SubscriptionOperationResult.Ok(Unit)
    }

    override suspend fun changePriority(
        id: SubscriptionId,
        priority: LiveSubscriptionPriority,
    ): SubscriptionOperationResult<Unit> {
        priorities[id] = priority
        return SubscriptionOperationResult.Ok(Unit)
    }

    override suspend fun unsubscribe(id: SubscriptionId): SubscriptionOperationResult<Unit> {
        unsubscribed += id
        sessions[id]?.let { session ->
            session.ended = true
            session.wake.trySend(Unit)
        }
        return SubscriptionOperationResult.Ok(Unit)
    }

    override fun <T> commitIfLive(block: () -> T): T? = if (live) block() else null
}
