/*
 * Pairs a read-only title with its tip text as one value.
 */
package com.sylanix.tamil.apps.beauty.tips.data

/**
 * Plain class, not data class: equality compares references, not fields.
 */
class Tips (val title: String, val tip: String)
