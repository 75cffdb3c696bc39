/*
 * How a pending seek ends: acknowledged, replayed with a given result, or invalidated with a
 * cause.
 */
package at.torbevo.tvheadend.sdk.playback

internal sealed interface SeekResolution {
    data object Acknowledged : SeekResolution

    class Replay(
        internal val result: SubscriptionSeekResult,
    ) : SeekResolution

    class Invalidate(
        internal val cause: SubscriptionSeekInvalidation,
    ) : SeekResolution
}
