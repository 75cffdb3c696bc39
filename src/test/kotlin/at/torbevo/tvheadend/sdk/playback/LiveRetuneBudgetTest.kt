/*
 * Pins LiveRetuneBudget's schedule on a TestTimeSource: five admitted attempts, numbered 1 to 5,
 * with delays 0, 2, 5, 10 and 20 seconds, then Exhausted until elapsed time or reset restarts the
 * count.
 */
package at.torbevo.tvheadend.sdk.playback

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TestTimeSource

class LiveRetuneBudgetTest {
    @Test
    fun `admits its delays in order, then refuses until resetAfter or reset`() {
        val time = TestTimeSource()
        val budget = LiveRetuneBudget(timeSource = time)
        val delays = List(5) { attempt ->
            val admitted = budget.nextAttempt() as LiveRetuneDecision.Admitted
            assertEquals(attempt + 1, admitted.attempt)
            admitted.delay
        }
        assertEquals(listOf(0, 2, 5, 10, 20).map { it.seconds }, delays)
        assertSame(LiveRetuneDecision.Exhausted, budget.nextAttempt())
        // Still Exhausted at 59 s of test time; at 60 s the count starts again at attempt 1 with
        // no delay.
        time += 59.seconds
        assertSame(LiveRetuneDecision.Exhausted, budget.nextAttempt())
        time += 1.seconds
        assertEquals(LiveRetuneDecision.Admitted(1, 0.seconds), budget.nextAttempt())
        assertEquals(LiveRetuneDecision.Admitted(2, 2.seconds), budget.nextAttempt())
        // reset restarts the count without any wait.
        budget.reset()
        assertEquals(LiveRetuneDecision.Admitted(1, 0.seconds), budget.nextAttempt())
        // A negative delay in the schedule is rejected at construction.
        assertFailsWith<IllegalArgumentException> { LiveRetuneBudget(listOf((-1).seconds)) }
    }
}
