package at.torbevo.tvheadend.sdk.playback

/** Retry-relevant classes for human-readable Tvheadend subscription issue codes. */
public enum class SubscriptionIssueCategory {
    /**
     * Only CONFIGURATION_OR_ACCESS makes isConfigurationOrAccessRelated true.
     */
    INPUT_OR_SIGNAL,
    RESOURCE,
    CONFIGURATION_OR_ACCESS,
    INTERRUPTION,
    UNKNOWN,
}
