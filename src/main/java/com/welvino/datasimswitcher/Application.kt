/*
 * Sets a 10-second timeout on libsu's default root shell builder at startup.
 */
package com.welvino.datasimswitcher

import com.topjohnwu.superuser.Shell

class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        Shell.setDefaultBuilder(Shell.Builder.create().setTimeout(10))
    }
}
