/*
 * Serves a binder with two calls made through SubscriptionManager. One names the SIM that holds
 * the default data subscription, and the other moves mobile data to the next active SIM. Each
 * returns a display name, or null when no SIM matches, fewer than two are active, or the switch
 * throws.
 */
package com.welvino.datasimswitcher

import android.content.Intent
import android.os.IBinder
import android.telephony.SubscriptionManager
import com.topjohnwu.superuser.ipc.RootService

// Runs as root on a phone, so it may set the default data subscription.
class SimRootService : RootService() {

    override fun onBind(intent: Intent): IBinder = object : IRootSimService.Stub() {
        private val subscriptionManager = getSystemService(SubscriptionManager::class.java)!!

        override fun getDisplayName() = subscriptionManager.activeSubscriptionInfoList
            ?.find { it.subscriptionId == SubscriptionManager.getDefaultDataSubscriptionId() }?.displayName?.toString()

        // The next active SIM, wrapping round, takes mobile data.
        override fun switchDataSim() = try {
            val sims = subscriptionManager.activeSubscriptionInfoList.orEmpty()
            if (sims.size < 2) {
                null
            } else {
                val dataSubId = SubscriptionManager.getDefaultDataSubscriptionId()
                // With SIMs [1, 2] and data on 2, the index is 1 and (1+1)%2 = 0, so SIM 1 is
                // chosen. If data is on no listed SIM, indexOfFirst gives -1 and the first SIM is
                // taken.
                val next = sims[(sims.indexOfFirst { it.subscriptionId == dataSubId } + 1) % sims.size]
                subscriptionManager.setDefaultDataSubId(next.subscriptionId)
                next.displayName.toString()
            }
        } catch (e: Exception) {
            null
        }
    }
}
