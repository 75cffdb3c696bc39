/*
 * Maps each stream index to its stream type; toString hides the map.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public class SubscriptionTracks(public val streams: Map<StreamIndex, SubscriptionStreamType>) {
    override fun toString(): String = "SubscriptionTracks(<redacted>)"
}
