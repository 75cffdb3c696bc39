/*
 * Single entry point that opens a recording and returns a handle or a failure.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public interface RecordingFileOpener {
    public suspend fun openRecording(): RecordingFileResult<out RecordingFile>
}
