package at.torbevo.tvheadend.sdk.playback

/** Marks the subscription infrastructure surface; callers opt in to use it. */
@RequiresOptIn(message = "Tvheadend subscription infrastructure API")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
public annotation class SubscriptionInfrastructureApi
