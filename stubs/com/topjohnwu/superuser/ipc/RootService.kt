// Stand-in for libsu's RootService (not on Maven Central): makes the service in this process, not as root.
package com.topjohnwu.superuser.ipc

import android.app.ActivityThread
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper

abstract class RootService : ContextWrapper(ActivityThread.currentApplication()) {

    abstract fun onBind(intent: Intent): IBinder

    companion object {
        private val services = HashMap<ServiceConnection, RootService>()

        fun bind(intent: Intent, connection: ServiceConnection) {
            val service = Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance() as RootService
            services[connection] = service
            val binder = service.onBind(intent)
            Handler(Looper.getMainLooper()).post { if (services[connection] === service) connection.onServiceConnected(intent.component, binder) }
        }

        /**
         * Unbinding only drops the connection, skipping any queued connect callback; unlike libsu,
         * the service never gets onUnbind.
         */
        fun unbind(connection: ServiceConnection) {
            services.remove(connection)
        }
    }
}
