/*
 * Holds one tip's title and text as read-only values.
 */
package com.sylanix.tamil.apps.beauty.tips

class Tips(val title: String, val tip: String)
