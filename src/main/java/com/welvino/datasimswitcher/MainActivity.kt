/*
 * Shows whether the app has root. The activity hands Compose the surface from MainContent, which
 * draws MainScreen. MainScreen starts at Checking and switches to Granted or Denied once the root
 * shell check returns, animating the change.
 */
package com.welvino.datasimswitcher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.topjohnwu.superuser.Shell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = MainContent.surface)
    }
}

@Composable
fun MainScreen() {
    val status by produceState<RootStatus>(RootStatus.Checking) {
        // Shell.getShell can block while the su shell starts, so it runs on the IO dispatcher
        // instead of the main thread.
        val isRootGranted = withContext(Dispatchers.IO) { Shell.getShell().isRoot }
        value = if (isRootGranted) RootStatus.Granted else RootStatus.Denied
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AnimatedContent(targetState = status, content = MainContent.rootStatusRow)
    }
}
