package com.evvolia.callforge.testing

import org.robolectric.shadows.ShadowLooper

/**
 * Runs the main looper until [cond] holds (replies arrive from IO threads and workers), failing
 * after 10 s.
 */
fun waitUntil(what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    ShadowLooper.idleMainLooper()
}
