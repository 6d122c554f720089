/*
 * Unpaid menu entry for the brick trial, labelled from a string resource.
 */
package com.jalvero.ipod.menu

import android.content.Context

import com.jalvero.ipod.R

class BrickTrialMenuItem(context: Context) : MenuItem() {
    override var text: String = context.getString(R.string.brick_trial)
}
