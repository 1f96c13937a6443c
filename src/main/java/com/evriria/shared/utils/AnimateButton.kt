/*
 * Plays the select_icon animation resource on whatever view it is called on.
 */
package com.evriria.shared.utils

import android.view.View
import android.view.animation.AnimationUtils
import com.evriria.R

fun View.animateButton() {
    val animation = AnimationUtils.loadAnimation(context, R.anim.select_icon)
    startAnimation(animation)
}
