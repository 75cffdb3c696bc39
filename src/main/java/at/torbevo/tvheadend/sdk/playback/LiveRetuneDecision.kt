/*
 * Outcome of LiveRetuneBudget.nextAttempt: Admitted gives the 1-based attempt number and delay,
 * and Exhausted means no delay remains.
 */
package at.torbevo.tvheadend.sdk.playback

import kotlin.time.Duration

@ExperimentalTvheadendApi
public sealed interface LiveRetuneDecision {
        public data class Admitted(
            public val attempt: Int,
            public val delay: Duration,
        ) : LiveRetuneDecision
        public data object Exhausted : LiveRetuneDecision
    }
