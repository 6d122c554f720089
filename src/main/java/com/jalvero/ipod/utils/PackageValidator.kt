package com.jalvero.ipod.utils

import kotlin.text.Regex

/**
 * Utilities to validate packages.
 */
private const val ANDROID_PLATFORM = "android"

/**
 * Unused in the validator code shown here.
 */
private const val TAG = "PackageValidator"

/*
 * Regular expression to test for single whitespace or newline character.
 */
private val WHITESPACE_REGEX = Regex("\\s|\\n")
