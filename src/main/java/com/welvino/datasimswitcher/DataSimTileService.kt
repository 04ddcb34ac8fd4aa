/*
 * Drives a Quick Settings tile that shows and switches the default data SIM through a
 * root-privileged bound service. When listening starts, it registers a receiver for
 * default-data-subscription changes and, if the shell has root, binds SimRootService;
 * onServiceConnected stores the binder and refreshes the tile. Clicks and broadcasts call the
 * bound service on the IO dispatcher and write results to qsTile on the main thread. rootService
 * is the shared state: it is null until bound and is cleared when listening stops, so clicks and
 * refreshes made before binding do nothing.
 */
package com.welvino.datasimswitcher

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.RemoteException
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.topjohnwu.superuser.Shell
import com.topjohnwu.superuser.ipc.RootService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DataSimTileService : TileService() {

    private var rootService: IRootSimService? = null
    private var isReceiverRegistered = false
    /**
     * The main dispatcher keeps every qsTile update on the main thread; onStopListening cancels
     * only its children, while onDestroy cancels the scope itself.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())

    private val simChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = updateTileUI()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            rootService = IRootSimService.Stub.asInterface(service)
            updateTileUI()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            rootService = null
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        registerSimChangeReceiver()

        // When the service is already bound, the tile refreshes at once and no second bind is
        // started.
        if (rootService != null) {
            updateTileUI()
            return
        }

        serviceScope.launch {
            // Getting the shell can block while the root shell starts, so it runs on IO.
            val isRootGranted = withContext(Dispatchers.IO) {
                Shell.getShell().isRoot
            }
            if (isRootGranted) {
                val intent = Intent(this@DataSimTileService, SimRootService::class.java)
                RootService.bind(intent, connection)
            } else {
                // Without root, rootService stays null, so later clicks return early.
                qsTile.state = Tile.STATE_INACTIVE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) qsTile.subtitle = "No root"
                qsTile.updateTile()
            }
        }
    }

    override fun onStopListening() {
        super.onStopListening()
        unregisterSimChangeReceiver()

        // Unbinding and clearing rootService here makes the next onStartListening check root and
        // bind again.
        RootService.unbind(connection)
        rootService = null
        // Cancels pending refresh or switch coroutines but leaves the scope usable for the next
        // listening session.
        serviceScope.coroutineContext.cancelChildren()
    }

    private fun registerSimChangeReceiver() {
        if (!isReceiverRegistered) {
            val filter = IntentFilter("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 on, registration must state whether the receiver is exported;
                // here it is.
                registerReceiver(simChangeReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(simChangeReceiver, filter)
            }

            // The flag stops the same receiver from being registered twice across repeated
            // onStartListening calls.
            isReceiverRegistered = true
        }
    }

    private fun unregisterSimChangeReceiver() {
        if (isReceiverRegistered) {
            try {
                unregisterReceiver(simChangeReceiver)
            } catch (e: Exception) {
            }
            // The flag is cleared even if unregistering threw.
            isReceiverRegistered = false
        }
    }

    override fun onClick() {
        super.onClick()
        val service = rootService ?: return

        // The tile shows as unavailable until the switch on IO finishes.
        qsTile.state = Tile.STATE_UNAVAILABLE
        qsTile.updateTile()

        serviceScope.launch {
            val resultName = withContext(Dispatchers.IO) {
                // A failed binder call becomes null and is shown as "Switch Failed" with an
                // inactive tile.
                try { service.switchDataSim() } catch (e: RemoteException) { null }
            }

            if (resultName != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) qsTile.subtitle = resultName
                qsTile.state = Tile.STATE_ACTIVE
            } else {
                qsTile.state = Tile.STATE_INACTIVE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) qsTile.subtitle =
                    "Switch Failed"
            }
            qsTile.updateTile()
        }
    }

    private fun updateTileUI() {
        val service = rootService ?: return
        serviceScope.launch {
            // The name is read off the main thread, and the tile fields are set after it returns.
            val name = withContext(Dispatchers.IO) { service.getDisplayName() }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) qsTile.subtitle = name
            qsTile.state = Tile.STATE_ACTIVE
            qsTile.updateTile()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this cancel, the scope accepts no new coroutines.
        serviceScope.cancel()
    }
}
