/*
 * Maps numeric article type codes to enum constants, and of(value) looks up the constant whose
 * code matches.
 */
package com.sylanix.tamil.apps.beauty.tips

enum class ArticleType(val value: Int) {
    Type1(1),
    Type2(2),
    Type3(3),
    Type4(4),
    Type5(5),
    Type6(6),
    Type7(7),
    Type8(8),
    Type9(9),
    Type11(11),
    Type12(12),
    Type13(13),
    Type14(14),
    Type15(15),
    Type100(100);
    companion object {
        /**
         * Linear scan that returns null for any code without a constant, for example 10 or 16, so
         * callers must handle the null.
         */
        fun of(value: Int): ArticleType? {
            return values().firstOrNull { it.value == value }
        }
    }

}
