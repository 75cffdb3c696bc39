/*
 * Runs one subscription's lifetime by starting the collection and subscribe requests as two async
 * jobs in the given scope, then looping on a select over a close request, a terminal signal,
 * collection completion and, until it has been seen once, the subscribe reply. An accepted
 * subscribe records acceptance and the granted timeshift under owner.lock and keeps looping, while
 * every other outcome ends the loop. Cancellations are stored in the shared primaryCancellation
 * reference instead of being turned into terminal reasons. After the loop, closeOwner runs under
 * NonCancellable with both jobs and both shared references, and only then is any caught error
 * rethrown.
 */
package at.torbevo.tvheadend.sdk.playback

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

internal class ActiveSubscriptionRunOwner(
    private val primaryCancellation: Ref.ObjectRef<CancellationException?>,
    private val owner: ActiveSubscriptionImpl,
    private val closeResult: Ref.ObjectRef<SubscriptionCloseResult?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        var startupError: Throwable? = null
        // UNDISPATCHED runs awaitCollection at once in this frame up to its first suspension, so
        // collection is under way before the subscribe job is even created.
        val collection = scope.async(
            start = CoroutineStart.UNDISPATCHED,
        ) { owner.awaitCollection() }
        val subscribe = scope.async { owner.awaitSubscribe() }
        // Once the reply is consumed, its clause is left out of the select, because an already
        // completed Deferred would otherwise win every later select again.
        var subscribeHandled = false
        try {
            var finished = false
            // Example: a subscribe Ok yields false and the loop runs again, then a later Close
            // yields true, so two passes end the run.
            while (!finished && currentCoroutineContext().isActive) {
                // Wait for whichever event arrives first; the subscribe reply is only awaited once.
                val outcome = select<OwnerOutcome> {
                    owner.closeRequested.onAwait { OwnerOutcome.Close }
                    owner.terminalSignal.onAwait { OwnerOutcome.Terminal(it) }
                    collection.onAwait { OwnerOutcome.Collection(it) }
                    if (!subscribeHandled) {
                        subscribe.onAwait { OwnerOutcome.Subscribe(it) }
                    }
                }
                finished = when (outcome) {
                    OwnerOutcome.Close -> true
                    is OwnerOutcome.Terminal -> true
                    is OwnerOutcome.Collection -> {
                        when (val collected = outcome.outcome) {
                            is CollectionOutcome.Cancelled -> {
                                // Cancellation is recorded for closeOwner rather than turned into
                                // a terminal reason.
                                primaryCancellation.element = collected.cancellation
                            }

                            else -> {
                                // An earlier terminal reason is kept, so the end of collection
                                // never overrides it.
                                if (owner.currentTerminal() == null) {
                                    owner.setTerminal(collected.toTerminalReason())
                                }
                            }
                        }
                        true
                    }

                    is OwnerOutcome.Subscribe -> {
                        subscribeHandled = true
                        when (val subscribed = outcome.outcome) {
                            is CommandOutcome.Result -> when (val result = subscribed.value) {
                                is SubscriptionOperationResult.Ok -> {
                                    // Both fields are set together under owner.lock, and
                                    // tryPublishPlayable is called only afterwards, outside the
                                    // lock.
                                    synchronized(owner.lock) {
                                        owner.subscribeAccepted = true
                                        owner.grantedTimeshiftSeconds =
                                            result.value.timeshiftPeriodSeconds
                                    }
                                    owner.tryPublishPlayable()
                                    false
                                }

                                is SubscriptionOperationResult.Failed -> {
                                    owner.setStartupFailure(
                                        SubscriptionTerminalReason.OperationFailed(
                                            result.toFailure(),
                                        ),
                                    )
                                    true
                                }
                            }

                            CommandOutcome.Failed -> {
                                owner.setStartupFailure(SubscriptionTerminalReason.InfrastructureFailed)
                                true
                            }

                            is CommandOutcome.Cancelled -> {
                                primaryCancellation.element = subscribed.cancellation
                                true
                            }
                        }
                    }
                }
            }
        } catch (failure: Throwable) {
            // Catches cancellation too; closeOwner must still run before the error is rethrown.
            startupError = failure
        }
        // NonCancellable lets closeOwner suspend and finish even when the surrounding scope is
        // already cancelled.
        withContext(NonCancellable) {
            owner.closeOwner(
                subscribe = subscribe,
                collection = collection,
                closeResult = closeResult,
                primaryCancellation = primaryCancellation,
            )
        }
        // The error is rethrown only after cleanup, so the caller still sees the original failure
        // or cancellation.
        startupError?.let { throw it }
    }
}
