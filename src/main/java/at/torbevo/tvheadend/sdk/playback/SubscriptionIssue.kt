package at.torbevo.tvheadend.sdk.playback

/**
 * Tvheadend-defined input, availability, or status condition reported for a playback channel.
 *
 * These issues describe why a subscription is failing or interrupted. Clients should branch on the
 * companion constants rather than message strings.
 */
public class SubscriptionIssue private constructor(
    private val label: String,
    public val category: SubscriptionIssueCategory,
) {
    /**
     * Indicates whether a frontend may plausibly be available if the user changes configuration,
     * credentials, or another adapter, although user or administrator action may still be required.
     */
    public val isConfigurationOrAccessRelated: Boolean
        get() = category == SubscriptionIssueCategory.CONFIGURATION_OR_ACCESS

    /**
     * The label matches the constant's name, so the output is the same as the field name.
     */
    override fun toString(): String = label

    /**
     * The constructor is private, so these constants are the only instances. Without an equals
     * override, == compares identity, which is why clients branch on these constants.
     */
    public companion object {
        private fun inputOrSignal(label: String) = SubscriptionIssue(
            label = label,
            category = SubscriptionIssueCategory.INPUT_OR_SIGNAL,
        )

        private fun resource(label: String) = SubscriptionIssue(
            label = label,
            category = SubscriptionIssueCategory.RESOURCE,
        )

        private fun configurationOrAccess(label: String) = SubscriptionIssue(
            label = label,
            category = SubscriptionIssueCategory.CONFIGURATION_OR_ACCESS,
        )

        @JvmField
        public val NO_INPUT: SubscriptionIssue = inputOrSignal("NO_INPUT")
        @JvmField
        public val NO_FREE_ADAPTER: SubscriptionIssue = resource("NO_FREE_ADAPTER")
        @JvmField
        public val SCRAMBLED: SubscriptionIssue = configurationOrAccess("SCRAMBLED")
        @JvmField
        public val BAD_SIGNAL: SubscriptionIssue = inputOrSignal("BAD_SIGNAL")
        @JvmField
        public val TUNING_FAILED: SubscriptionIssue = inputOrSignal("TUNING_FAILED")
        /**
         * Built directly because no helper exists for the INTERRUPTION category. This is the only
         * issue in that category.
         */
        @JvmField
        public val SUBSCRIPTION_OVERRIDDEN: SubscriptionIssue = SubscriptionIssue(
            label = "SUBSCRIPTION_OVERRIDDEN",
            category = SubscriptionIssueCategory.INTERRUPTION,
        )
        @JvmField
        public val MUX_NOT_ENABLED: SubscriptionIssue = configurationOrAccess("MUX_NOT_ENABLED")
        @JvmField
        public val INVALID_TARGET: SubscriptionIssue = configurationOrAccess("INVALID_TARGET")
        @JvmField
        public val USER_ACCESS: SubscriptionIssue = configurationOrAccess("USER_ACCESS")
        @JvmField
        public val USER_LIMIT: SubscriptionIssue = configurationOrAccess("USER_LIMIT")
        @JvmField
        public val WEAK_STREAM: SubscriptionIssue = inputOrSignal("WEAK_STREAM")
        @JvmField
        public val NO_DISK_SPACE: SubscriptionIssue = resource("NO_DISK_SPACE")
        /**
         * Built directly like SUBSCRIPTION_OVERRIDDEN because no helper exists for the UNKNOWN
         * category.
         */
        @JvmField
        public val UNKNOWN: SubscriptionIssue = SubscriptionIssue(
            label = "UNKNOWN",
            category = SubscriptionIssueCategory.UNKNOWN,
        )
    }
}
