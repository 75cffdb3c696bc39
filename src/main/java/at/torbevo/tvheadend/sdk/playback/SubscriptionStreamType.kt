/*
 * Enumerates stream codec and subtitle kinds as fixed singleton instances, each printing as its
 * own label.
 */
package at.torbevo.tvheadend.sdk.playback

/**
 * The private constructor means the eleven companion constants are the only instances, and without
 * an equals override they compare by reference.
 */
class SubscriptionStreamType private constructor(private val label: String) {
	companion object {
		@JvmField
		val MPEG2_VIDEO = SubscriptionStreamType("MPEG2_VIDEO")

		@JvmField
		val H264 = SubscriptionStreamType("H264")

		@JvmField
		val H265 = SubscriptionStreamType("H265")

		@JvmField
		val AAC = SubscriptionStreamType("AAC")

		@JvmField
		val AC3 = SubscriptionStreamType("AC3")

		@JvmField
		val EAC3 = SubscriptionStreamType("EAC3")

		@JvmField
		val MPEG2_AUDIO = SubscriptionStreamType("MPEG2_AUDIO")

		@JvmField
		val DVB_SUBTITLE = SubscriptionStreamType("DVB_SUBTITLE")

		@JvmField
		val TEXT_SUBTITLE = SubscriptionStreamType("TEXT_SUBTITLE")

		@JvmField
		val TELETEXT = SubscriptionStreamType("TELETEXT")

		@JvmField
		val UNKNOWN = SubscriptionStreamType("UNKNOWN")
	}

	/**
	 * Prints the constructor label, so H264.toString() returns "H264".
	 */
	override fun toString() = label
}
