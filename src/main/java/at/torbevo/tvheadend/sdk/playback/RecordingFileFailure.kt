/*
 * Six failure kinds for recording files, marked as subscription infrastructure API.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public enum class RecordingFileFailure { CONNECTION_CHANGED, ACCESS_DENIED, FILE_UNAVAILABLE, CONNECTION_LIMIT, TIMEOUT, NOT_SUPPORTED }
