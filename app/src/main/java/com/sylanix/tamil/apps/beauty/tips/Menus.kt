package com.sylanix.tamil.apps.beauty.tips

/**
 * Values don't follow declaration order, so convert with of(), not ordinal. Unknown values give
 * null.
 */
enum class Menus(val value: Int) {
    Things(2),
    Problems(1),
    Parts(0),
    Articles(3);

    companion object {
        private val values = values()

        // function to provide enum with int value
        fun of(value: Int): Menus? = values.firstOrNull { it.value == value }
    }
}
