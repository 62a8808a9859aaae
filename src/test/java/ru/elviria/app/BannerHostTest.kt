/*
 * Puts a BannerHost into a real activity window and records the heights and load results it
 * reports. With no ad available, a load ends in one report of height 0 and loaded false. With
 * retry on, the banner reloads every 20 s, at most three more times.
 */
package ru.elviria.app

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerHostTest {
    /** Hosts a banner in a window (its posts run once attached) and records what it reports. */
    private fun host(retry: Boolean, heights: MutableList<Int>, loaded: MutableList<Boolean>) {
        shadowOf(Looper.getMainLooper()).idle() // the ads init callback: RadarApp.yandexAdsReady
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each reported load result is appended to loaded and each height to heights, so the tests
        // can count the reports.
        activity.setContentView(BannerHost(activity, 360, 80, retry, false, { loaded += it }) { heights += it })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bannerLoadEndsInNoAdFallback() {
        val heights = mutableListOf<Int>()
        val loaded = mutableListOf<Boolean>()
        host(retry = false, heights, loaded)
        assertEquals(listOf(0), heights)
        assertEquals(listOf(false), loaded)
    }

    @Test
    fun topBannerRetriesEvery20sAtMostThreeTimes() {
        val heights = mutableListOf<Int>()
        host(retry = true, heights, mutableListOf())
        // After 19 s there is still only the first report, so no retry fires before the 20 s
        // period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertEquals(1, heights.size)
        // Five more 20 s periods would allow five retries, but only 4 reports exist: the first
        // load plus three retries, after which the cap stops them.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)) }
        assertEquals(4, heights.size)
    }
}
