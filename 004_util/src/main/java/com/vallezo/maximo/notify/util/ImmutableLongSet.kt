package com.vallezo.maximo.notify.util

/**
 * A read-only set of longs, made with its [Builder].
 */
class ImmutableLongSet private constructor(private val values: Set<Long>) : Set<Long> by values {

    /**
     * Collects the longs of an [ImmutableLongSet]; a value added twice is kept once.
     */
    class Builder {
        /**
         * Insertion order is kept, and a value added again stays at its first place.
         */
        private val values = LinkedHashSet<Long>()

        fun add(value: Long) {
            values.add(value)
        }

        /**
         * toSet copies the values, so adds after build leave an earlier set unchanged.
         */
        fun build(): ImmutableLongSet = ImmutableLongSet(values.toSet())
    }
}
