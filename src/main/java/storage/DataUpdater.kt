package storage

/**
 * The caller's update step; it may add follow-up actions to [UpdateStep.pendingActions].
 */
fun interface DataUpdater {
    suspend fun update(step: UpdateStep)
}
