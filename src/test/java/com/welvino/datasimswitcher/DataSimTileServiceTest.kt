/*
 * Drives DataSimTileService under Robolectric against two shadow SIMs, Alpha (1) and Beta (2),
 * with data on Alpha. JUnit builds a fresh service and shadow for each test. Every test begins
 * listening and waits until the subtitle names Alpha, then clicks, swaps the root service or
 * changes the data SIM. It then polls the subtitle, because the tile updates asynchronously.
 */
package com.welvino.datasimswitcher

import android.os.DeadObjectException
import android.os.Looper
import android.service.quicksettings.Tile
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.android.internal.telephony.ISub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DataSimTileServiceTest {

    private val tile = Robolectric.buildService(DataSimTileService::class.java).create().get()
    private val sims = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager::class.java))
    private val alpha = SubscriptionInfoBuilder.newBuilder().setId(1).setDisplayName("Alpha").buildSubscriptionInfo()

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each time, for roughly five
     * seconds. The final assert makes a timeout report the expected and actual subtitle.
     */
    private fun awaitSubtitle(subtitle: String) {
        repeat(500) {
            if (tile.qsTile.subtitle == subtitle) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(subtitle, tile.qsTile.subtitle)
    }

    @Before
    fun start() {
        sims.setActiveSubscriptionInfos(alpha, SubscriptionInfoBuilder.newBuilder().setId(2).setDisplayName("Beta").buildSubscriptionInfo())
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1)
        tile.onStartListening()
        awaitSubtitle("Alpha")
    }

    @After
    fun removeISub() = TelephonyManager.setupISubForTest(null)

    @Test
    fun startShowsTheDataSim() = assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

    @Test
    fun clickSwitchesTheDataSimOrFails() {
        // Robolectric has no "isub" service to set the default data SIM.
        TelephonyManager.setupISubForTest(ReflectionHelpers.createDelegatingProxy(ISub::class.java, object {
            // createDelegatingProxy forwards only this same-named method, and it writes into the
            // shadow so getDefaultDataSubscriptionId sees the switch.
            fun setDefaultDataSubId(id: Int) = ShadowSubscriptionManager.setDefaultDataSubscriptionId(id)
        }))
        tile.onClick()
        // The tile is expected to show unavailable right after the click, before the switch result
        // arrives.
        assertEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)
        awaitSubtitle("Beta")
        assertEquals(2, SubscriptionManager.getDefaultDataSubscriptionId())
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        // With only Alpha active, switchDataSim finds fewer than two SIMs and returns null, which
        // the tile shows as a failure.
        sims.setActiveSubscriptionInfos(alpha)
        tile.onClick()
        awaitSubtitle("Switch Failed")
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun clickFailsWhenTheRootServiceDied() {
        // Replaces the bound service so switchDataSim throws as a dead remote binder would,
        // checking that this counts as a failed switch.
        ReflectionHelpers.setField(tile, "rootService", object : IRootSimService.Default() {
            override fun switchDataSim(): String = throw DeadObjectException()
        })
        tile.onClick()
        awaitSubtitle("Switch Failed")
    }

    @Test
    fun subtitleFollowsDataSimChangesUntilStopped() {
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2)
        awaitSubtitle("Beta")
        tile.onStopListening()
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1)
        // A single idle is enough here, since the point is that the subtitle no longer follows the
        // change after onStopListening.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Beta", tile.qsTile.subtitle)
    }
}
