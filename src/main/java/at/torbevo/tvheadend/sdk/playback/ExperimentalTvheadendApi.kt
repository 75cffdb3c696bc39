package at.torbevo.tvheadend.sdk.playback

/** Marks experimental Tvheadend client API that may still change. */
@RequiresOptIn(message = "Experimental Tvheadend client API")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
public annotation class ExperimentalTvheadendApi
