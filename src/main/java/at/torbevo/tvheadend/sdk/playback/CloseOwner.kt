package at.torbevo.tvheadend.sdk.playback

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin

internal suspend fun ActiveSubscriptionImpl.closeOwner(
    subscribe: Deferred<CommandOutcome>,
    collection: Deferred<CollectionOutcome>,
    closeResult: Ref.ObjectRef<SubscriptionCloseResult?>,
    primaryCancellation: Ref.ObjectRef<CancellationException?>,
) {
    // Subscribe is cancelled and joined before seek drivers and collection are torn down.
    subscribe.cancelAndJoin()
    val drivers = synchronized(lock) {
        // Latch admission closed so no new seek driver launches, then cancel and join
        // whichever drivers already exist under the latch.
        seekAdmissionClosed = true
        // The snapshot lets drivers be joined outside the lock, since cancelAndJoin suspends.
        seekDrivers.toList()
    }
    drivers.forEach { driver -> driver.cancelAndJoin() }
    val cleanup = cleanUpCollection(collection = collection)
    closeResult.element = cleanup.result
    // An earlier recorded cancellation wins; cleanup's cancellation only fills an empty slot.
    if (primaryCancellation.element == null) {
        primaryCancellation.element = cleanup.cancellation
    }
}
