/*
 * Rations retune attempts: each nextAttempt call takes the next delay from a fixed schedule and
 * reports Exhausted once the schedule is used up. The counter and the last admission mark are
 * guarded by one lock, and they clear on reset or once the last admission is at least resetAfter
 * old.
 */
package at.torbevo.tvheadend.sdk.playback

import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration

@ExperimentalTvheadendApi
public class LiveRetuneBudget(
    delays: List<Duration> = listOf(
        0.toDuration(DurationUnit.SECONDS),
        2.toDuration(DurationUnit.SECONDS),
        5.toDuration(DurationUnit.SECONDS),
        10.toDuration(DurationUnit.SECONDS),
        20.toDuration(DurationUnit.SECONDS),
    ),
    private val resetAfter: Duration = 60.toDuration(DurationUnit.SECONDS),
    private val timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
) {
    private val delays = delays.toList()
    private val lock = Any()

    init {
        require(this.delays.all { it.isFinite() && it >= Duration.ZERO }) {
            "Retune delays must be finite and non-negative"
        }
        require(resetAfter.isFinite() && resetAfter > Duration.ZERO) {
            "Retune reset interval must be finite and positive"
        }
    }

    private var attempts = 0
    private var lastAdmission: ComparableTimeMark? = null

    public fun nextAttempt(): LiveRetuneDecision = synchronized(lock) {
        val now = timeSource.markNow()
        val previous = lastAdmission
        // The budget starts over once the last admission is at least resetAfter old.
        if (previous != null && now - previous >= resetAfter) {
            attempts = 0
        }
        // With the default schedule, calls one to five return delays of 0, 2, 5, 10 and 20
        // seconds, and a sixth call within 60 seconds of the fifth is Exhausted. An empty list
        // makes every call Exhausted.
        if (attempts >= delays.size) {
            LiveRetuneDecision.Exhausted
        } else {
            val delay = delays[attempts]
            attempts += 1
            // Only admissions move the mark, so Exhausted answers do not delay the reset.
            lastAdmission = now
            LiveRetuneDecision.Admitted(attempt = attempts, delay = delay)
        }
    }

    public fun reset() {
        synchronized(lock) {
            attempts = 0
            lastAdmission = null
        }
    }
}
