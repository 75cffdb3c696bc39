package at.torbevo.tvheadend.sdk.playback

/** Bounds the packets without a timestamp discarded after a seek before one anchors the segment. */
@SubscriptionInfrastructureApi
public class TimestampRebaseSettings(
    public val maximumUnanchoredPackets: Int = 1_024,
) {
    init {
        require(maximumUnanchoredPackets > 0) { "Unanchored packet bound must be positive" }
    }
}
