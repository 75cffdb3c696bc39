/*
 * Success-or-failure wrapper for recording I/O; successes hide their payload when printed.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public sealed interface RecordingFileResult<out T> {
    public class Ok<out T>(val value: T) : RecordingFileResult<T> {
        /**
         * Prints a fixed placeholder, so byte counts and handles never reach logs.
         */
        override fun toString(): String = "RecordingFileResult.Ok(<redacted>)"
    }

    public data class Failed(
        val failure: TvheadendFailure,
    ) : RecordingFileResult<Nothing> {
        override fun toString(): String = "RecordingFileResult.Failed(failure=$failure)"
    }
}
