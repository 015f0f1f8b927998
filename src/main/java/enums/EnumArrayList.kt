package enums

/**
 * A read-only list over an enum's entries array.
 */
class EnumArrayList(private val entries: Array<out Enum<*>>) : AbstractList<Enum<*>>() {
    override val size: Int get() = entries.size

    override fun get(index: Int): Enum<*> = entries[index]
}
