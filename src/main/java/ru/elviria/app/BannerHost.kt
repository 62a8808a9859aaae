/*
 * Shows a Yandex banner inside a FrameLayout and reports its height and loaded state to the owner
 * through two callbacks. Each load bumps a generation counter, destroys the previous BannerAdView
 * and builds a new one for the chosen size mode. The listener drops callbacks from older
 * generations. A failure posts nextModeRunnable to try the next mode, and after mode 2 fails,
 * retryRunnable restarts from mode 0. The owner must call release when done, which cancels the
 * posted runnables and destroys the view.
 */
package ru.elviria.app

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.AdTheme
import com.yandex.mobile.ads.common.ImpressionData

// Хост баннера Яндекса на доступную ширину. При ошибке перебирает размеры: inline на maxHeightDp -> sticky ->
// inline высотой 50; если не удалось ни одно — при retry повтор через 20с, не больше 3 раз.
// Всё в try/catch: краш баннера не убивает активити.
//
// Тема баннера LIGHT/DARK задаётся через AdRequest.setPreferredTheme; смена темы через applyTheme
// перезагружает баннер с нуля.
@SuppressLint("ViewConstructor")
internal class BannerHost(
    context: Context,
    private val widthDp: Int,               // доступная ширина под баннер
    private val maxHeightDp: Int,           // потолок высоты большого баннера
    private val retry: Boolean,             // повторять загрузку после неудачи всех размеров
    dark: Boolean,                          // тёмная тема баннера
    private val onLoadedChanged: (Boolean) -> Unit,
    private val onHeight: (heightDp: Int) -> Unit
) : FrameLayout(context) {
    private var banner: BannerAdView? = null
    private var destroyed = false
    private var requestGen = 0              // поколение загрузки: коллбэки старой загрузки игнорируются
    private var darkTheme = dark
    private var mode = 0                    // 0=inline на maxHeightDp, 1=sticky, 2=inline высотой 50
    /**
     * cycles counts full failed passes through all three modes; only applyTheme resets it, so one
     * theme gets at most 3 delayed retries.
     */
    private var cycles = 0
    /**
     * armPosted stays false until the initial post runs, so applyTheme before then only stores the
     * theme and the first load picks it up.
     */
    private var armPosted = false
    private val retryRunnable = Runnable {
        if (!destroyed) load(0)
    }
    private val nextModeRunnable = Runnable {
        if (!destroyed) load(mode + 1)
    }

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // первая загрузка откладывается через post; без ширины баннер сразу скрывается
        post {
            armPosted = true
            // With no width, no load is ever scheduled, and later applyTheme calls also skip
            // loading because of the widthDp check.
            if (widthDp <= 0) { onHeight(0); onLoadedChanged(false); return@post }
            load(0)
        }
    }

    // Та же тема -> ничего; новая -> перезагрузка баннера в новой теме.
    fun applyTheme(dark: Boolean) {
        if (destroyed || darkTheme == dark) return
        darkTheme = dark
        if (armPosted && widthDp > 0) {
            removeCallbacks(retryRunnable)
            removeCallbacks(nextModeRunnable)
            // cycles is reset so the new theme gets its own full set of delayed retries.
            cycles = 0
            load(0)
        }
    }

    fun load(next: Int) {
        if (destroyed) return
        // Example: load(0) takes gen 1 and fails, then load(1) takes gen 2; a late gen-1 callback
        // sees 1 != 2 and returns without reporting.
        val gen = ++requestGen
        mode = next
        try {
            // SDK ещё не проинициализирован — короткий повтор вместо ожидания обычного ретрая
            if (!RadarApp.yandexAdsReady) { postDelayed(retryRunnable, 1_200L); return }
            banner?.destroy()
            banner = null
            removeAllViews()
            val view = BannerAdView(context)
            view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // Keeps the width passed to the size factories at 1 dp or more even if load is called
            // directly.
            val w = widthDp.coerceAtLeast(1)
            val size = when (next) {
                0 -> BannerAdSize.inlineSize(view.context, w, maxHeightDp)
                1 -> BannerAdSize.stickySize(view.context, w)
                else -> BannerAdSize.inlineSize(view.context, w, 50)
            }
            view.setAdSize(size)
            view.setBannerAdEventListener(object : BannerAdEventListener {
                override fun onAdLoaded() {
                    if (destroyed || gen != requestGen) return
                    // Falls back to 50 dp when adSize is null or reports a non-positive height.
                    val h = view.adSize?.height?.takeIf { it > 0 } ?: 50
                    Log.i(
                        "YandexBanner", "loaded unit=$YANDEX_BANNER_AD_UNIT mode=$mode " +
                            "theme=${if (darkTheme) "dark" else "light"} height=$h"
                    )
                    onHeight(h)
                    onLoadedChanged(true)
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    if (destroyed || gen != requestGen) return
                    Log.w(
                        "YandexBanner", "fail unit=$YANDEX_BANNER_AD_UNIT mode=$mode " +
                            "code=${error.code}: ${error.description}"
                    )
                    // сразу пробуем следующий размер
                    if (mode < 2) {
                        // Posting instead of calling load directly lets this callback return
                        // before load destroys the view that raised it.
                        view.post(nextModeRunnable)
                        return
                    }
                    onHeight(0)
                    onLoadedChanged(false)
                    // Example: with retry true, cycles goes 0 to 1 to 2 to 3 over three failed
                    // passes, and the fourth failed pass schedules nothing.
                    if (retry && cycles < 3) {
                        cycles += 1
                        view.postDelayed(retryRunnable, 20_000L)
                    }
                }

                override fun onAdClicked() {}

                override fun onImpression(impressionData: ImpressionData?) {}
            })
            banner = view
            addView(view)
            // Тема баннера: LIGHT для светлой темы, DARK для тёмной.
            view.loadAd(AdRequest.Builder(YANDEX_BANNER_AD_UNIT)
                .setPreferredTheme(if (darkTheme) AdTheme.DARK else AdTheme.LIGHT)
                .build())
        } catch (t: Throwable) {
            // Any throw during setup reports no banner, and no retry is scheduled from here.
            Log.e("YandexBanner", "load crash: ${t.message}", t)
            onHeight(0)
            onLoadedChanged(false)
        }
    }

    fun release() {
        // Set first so any runnable or ad callback that is already queued returns early.
        destroyed = true
        removeCallbacks(retryRunnable)
        removeCallbacks(nextModeRunnable)
        try {
            banner?.destroy()
        } catch (_: Throwable) {}
        banner = null
        removeAllViews()
    }
}
