package com.evvolia.callforge.ui

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator

/** Reveal a view via fade + rise with a decelerating settle. */
fun View.revealIn(delay: Long = 0L, dy: Float = 28f, duration: Long = 420L) {
    // Start hidden and shifted down by dy, so the animation runs from there to the resting
    // position.
    alpha = 0f
    translationY = dy
    animate()
        .alpha(1f)
        .translationY(0f)
        .setStartDelay(delay)
        .setDuration(duration)
        .setInterpolator(DecelerateInterpolator(1.6f))
        .withLayer()
        .start()
}

/** Cascade a set of views in order, each revealed after a staggered delay. */
fun List<View>.staggerReveal(baseDelay: Long = 60L, step: Long = 72L, dy: Float = 30f) {
    // Delays grow linearly: with defaults the third view (i = 2) starts at 60 + 2 * 72 = 204 ms.
    forEachIndexed { i, v -> v.revealIn(baseDelay + i * step, dy) }
}

/** Pop a view in with scale + fade + overshoot. */
fun View.pop(delay: Long = 0L, from: Float = 0.7f) {
    scaleX = from; scaleY = from; alpha = 0f
    animate()
        .scaleX(1f).scaleY(1f).alpha(1f)
        .setStartDelay(delay)
        .setDuration(460L)
        .setInterpolator(OvershootInterpolator(2.4f))
        .withLayer()
        .start()
}

/** A consistent haptic "confirm tap". */
fun View.confirmHaptic() {
    performHapticFeedback(HapticFeedbackConstants.CONFIRM)
}
