/*
 * Sized binary payload that the caller copies into its own array at an offset.
 */
package at.torbevo.tvheadend.sdk.playback

@SubscriptionInfrastructureApi
public interface SubscriptionBinary {
    public val size: Int

    public fun copyInto(destination: ByteArray, destinationOffset: Int = 0): Int
}
