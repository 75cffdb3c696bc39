// Example: plays a file through the stand-in server as channel 1 and as a recording.
// Arguments: file path, channel id, timeshift in seconds.
package at.torbevo.tvheadend.sdk.playback.example

import at.torbevo.tvheadend.sdk.playback.LiveRetuneBudget
import at.torbevo.tvheadend.sdk.playback.LiveSubscriptionPriority
import at.torbevo.tvheadend.sdk.playback.RECORDING_END_OF_INPUT
import at.torbevo.tvheadend.sdk.playback.RecordingFileResult
import at.torbevo.tvheadend.sdk.playback.SubscriptionEvent
import at.torbevo.tvheadend.sdk.playback.SubscriptionEventConsumer
import at.torbevo.tvheadend.sdk.playback.SubscriptionOpenResult
import at.torbevo.tvheadend.sdk.playback.SubscriptionSeekResult
import at.torbevo.tvheadend.sdk.playback.SubscriptionSeekTarget
import at.torbevo.tvheadend.sdk.playback.SubscriptionState
import at.torbevo.tvheadend.sdk.playback.createRecordingFileReader
import at.torbevo.tvheadend.sdk.playback.createSubscriptionManager
import at.torbevo.tvheadend.sdk.playback.stubs.LocalRecordingFileOpener
import at.torbevo.tvheadend.sdk.playback.stubs.StandInConnection
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Terminal states print with their reason; any other state prints only the part of its toString
 * before the first '(', so a state whose text is "Playable(...)" prints as "Playable".
 */
private fun describe(state: SubscriptionState): String =
    if (state is SubscriptionState.Terminal) "Terminal(${state.reason})" else state.toString().substringBefore('(')

/**
 * Runs three parts in sequence on one blocking coroutine: the live subscription, closed and joined
 * first, then a full read of the same file through the recording reader, then the retune budget.
 */
fun main(args: Array<String>): Unit = runBlocking {
    val path = Path.of(args[0])
    // The whole file is read into memory and offered under key 1; the tests show that opening an
    // id absent from this map fails with SERVER_REJECTED.
    val connection = StandInConnection(mapOf(1L to Files.readAllBytes(path)))
    val manager = createSubscriptionManager(connection, Dispatchers.Default)
    // Admission has to be started before open, otherwise open answers NotReady.
    manager.startAdmission()
    val tracks = mutableListOf<Any>()
    // Atomic because the consumer increments these counters while main reads them after the delay.
    val packets = AtomicLong()
    val bytes = AtomicLong()
    // Unlimited capacity means send in the consumer never suspends, so this queue cannot hold back
    // delivery; a null element is a packet that had no pts.
    val pts = Channel<Long?>(Channel.UNLIMITED)
    // Started records the track types, each Packet bumps both counters and queues its pts, and
    // other events are ignored.
    val consumer = SubscriptionEventConsumer { event ->
        when (event) {
            is SubscriptionEvent.Started -> tracks.addAll(event.tracks.streams.values)
            is SubscriptionEvent.Packet -> {
                packets.incrementAndGet()
                bytes.addAndGet(event.payload.size.toLong())
                pts.send(event.pts)
            }
            else -> Unit
        }
    }
    // A non-numeric argument (NumberFormatException is an IllegalArgumentException) and a value
    // open refuses, such as a negative channel id, both land in the catch.
    val opened = try {
        manager.open(args[1].toLong(), consumer, args[2].toLong().seconds)
    } catch (error: IllegalArgumentException) {
        println("error: ${error.message}")
        // The manager is closed and joined before exitProcess, which returns Nothing, so the try
        // expression has the type of the open result alone.
        manager.closeAndJoin()
        exitProcess(2)
    }
    when (opened) {
        is SubscriptionOpenResult.Opened -> {
            val subscription = opened.subscription
            // Suspends until the state leaves Starting, which is either Playable or Terminal.
            println("state: ${describe(subscription.state.first { it !is SubscriptionState.Starting })}")
            // Gives packets half a second to arrive before the counts are printed.
            delay(500.milliseconds)
            println("arrived: tracks $tracks, packets ${packets.get()}, bytes ${bytes.get()}")
            println("pause: ${subscription.pause()}")
            println("resume: ${subscription.resume()}")
            println("priority HIGH: ${subscription.changePriority(LiveSubscriptionPriority.HIGH)}")
            val seeks = listOf("back 10 s" to SubscriptionSeekTarget.Relative((-10).seconds), "live" to SubscriptionSeekTarget.Live)
            for ((name, target) in seeks) {
                // Empties the pts queued so far, so the receive below reports a pts sent after
                // this point rather than a stale one.
                while (pts.tryReceive().isSuccess) Unit
                val result = subscription.seek(target)
                val position = (result as? SubscriptionSeekResult.AcceptedAt)?.let { " at ${it.position}" } ?: ""
                // Only Accepted and AcceptedAt wait for a packet; any other result prints "none"
                // at once.
                val accepted = result is SubscriptionSeekResult.AcceptedAt || result == SubscriptionSeekResult.Accepted
                // A subscription that sends nothing within one second also prints "none".
                val first = if (accepted) withTimeoutOrNull(1.seconds) { pts.receive() } else null
                println("seek $name: $result$position, first pts after: ${first ?: "none"}")
            }
            // close suspends until cleanup has run, so the state read next is already final.
            println("close: ${subscription.close()}")
            println("final state: ${describe(subscription.state.value)}")
            // Fields are printed one by one because SubscriptionDiagnostics.toString hides every
            // value.
            with(subscription.diagnostics) {
                println(
                    "diagnostics: condition $condition, grace $graceTimeoutSeconds s, dropped $droppedPacketCount" +
                        " (overflowed $droppedPacketCountOverflowed), anchors $timestampAnchorCount," +
                        " rebase discarded $rebaseDiscardedPacketCount, drain timed out $consumerDrainTimedOut",
                )
            }
        }
        is SubscriptionOpenResult.Failed -> println("open: failed, ${opened.reason}")
        else -> println("open: $opened")
    }
    // Closing the manager here ends the live part before the file is opened again as a recording.
    manager.closeAndJoin()

    val reader = createRecordingFileReader(LocalRecordingFileOpener(path))
    // Position 0 with a null length reads from the start to the end of the file.
    println("recording open: ${reader.open(0, null)}")
    val crc = CRC32()
    var total = 0L
    // Each read returns at most the bytes currently buffered, so this 64 KiB destination can
    // receive less than its size.
    val buffer = ByteArray(64 * 1024)
    while (true) {
        when (val read = reader.read(buffer, 0, buffer.size)) {
            is RecordingFileResult.Failed -> break.also { println("recording read: $read") }
            is RecordingFileResult.Ok -> {
                // The end marker is checked before the CRC update so that it is never used as a
                // byte count.
                if (read.value == RECORDING_END_OF_INPUT) break
                crc.update(buffer, 0, read.value)
                total += read.value
            }
        }
    }
    reader.close()
    // The checksum prints as eight lowercase hex digits with leading zeros, so 0x1a2b becomes
    // 00001a2b.
    println("recording: $total bytes, crc32 ${"%08x".format(crc.value)}")

    val budget = LiveRetuneBudget()
    // With the default schedule pinned in LiveRetuneBudgetTest, the first five calls are admitted
    // with delays 0, 2, 5, 10 and 20 seconds and the sixth, made at once, is Exhausted.
    repeat(6) { println("retune ${it + 1}: ${budget.nextAttempt()}") }
}
