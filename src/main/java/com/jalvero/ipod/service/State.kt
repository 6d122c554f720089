/*
 * Declares a marker annotation kept only in source, absent from compiled classes.
 */
package com.jalvero.ipod.service

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.SOURCE)
annotation class State {
}
