/*
 * Launches MainActivity under Robolectric and steps frames until the Compose semantics tree holds
 * exactly the granted label.
 */
package com.welvino.datasimswitcher

import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun showsRootAccessGranted() {
        // With the choreographer paused, frames run only when the looper clock is advanced below.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val composeView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // The compose view's first child is the Compose root. Before it attaches, texts() gives
        // null.
        fun texts() = (composeView.getChildAt(0) as ViewRootForTest?)?.semanticsOwner?.getAllSemanticsNodes(true)
            ?.mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        repeat(1000) {
            // Requiring a one-item list also waits out AnimatedContent, which keeps the old and
            // new labels during the transition.
            if (texts() == listOf("Root access granted")) return
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        assertEquals(listOf("Root access granted"), texts())
    }
}
