package channel

/**
 * The arguments of a channel call, by name.
 */
class ChannelArgs(private val arguments: Map<String, Any?>) {
    /**
     * The argument under [key], or null when it is absent.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T? = arguments[key] as T?
}
