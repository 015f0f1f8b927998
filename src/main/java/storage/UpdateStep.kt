package storage

/**
 * What one update works on: the items, the follow-up actions it adds to, and the data it starts
 * from, if any.
 */
class UpdateStep(
    val items: List<*>,
    val pendingActions: MutableList<suspend () -> Unit>,
    val initialData: Any?,
)
