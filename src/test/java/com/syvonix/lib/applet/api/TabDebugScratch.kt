package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.view.NavigationBar
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class TabDebugScratch {
    @Test
    fun debug() {
        val data = storeDataWith {
            it.put("tabBar", JSONObject("""{"list":[{"pagePath":"pages/index/index","text":"Home"},
                {"pagePath":"pages/detail/detail","text":"Detail"}]}"""))
        }
        val applet = AppletHarness(data).open()
        val page = applet.activity.getCurrentPage()!!
        val f = PageView::class.java.getDeclaredField("navigationBar").apply { isAccessible = true }
        val bar = f.get(page) as NavigationBar
        val pv = applet.views(PageView::class.java)
        println("DEBUG attached=${page.isAttachedToWindow} inWindow=${pv.any { it === page }} style=${bar.getNavigationStyle()} parent=${bar.parent} core=${page.currentPageCore} url=${page.currentPageCore?.pageWebView?.url} tag=${page.currentPageCore?.pageWebView?.tag}")
        applet.close()
    }
}
