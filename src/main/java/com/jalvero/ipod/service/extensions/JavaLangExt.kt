/*
 * Adds null-tolerant String helpers for case-insensitive substring matching and for Uri parsing.
 */
package com.jalvero.ipod.service.extensions

import android.net.Uri

fun String?.containsCaseInsensitive(other: String?): Boolean {
    // Two nulls match, but exactly one null never does.
    return if (this == null && other == null) {
        true
    } else if (this == null || other == null) {
        false
    } else {
        this.lowercase().contains(other.lowercase())
    }
}

fun String?.toUri() = this?.let { Uri.parse(it) } ?: Uri.EMPTY
