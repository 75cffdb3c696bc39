/*
 * Runs a suspending command and returns any thrown Exception as a failed Result instead of
 * rethrowing it.
 */
package at.torbevo.tvheadend.sdk.playback

internal suspend fun runCommandOutcome(
    command: suspend () -> SubscriptionOperationResult<Unit>,
): Result<SubscriptionOperationResult<Unit>> = try {
    Result.success(command())
} catch (error: Exception) {
    Result.failure(error)
}
