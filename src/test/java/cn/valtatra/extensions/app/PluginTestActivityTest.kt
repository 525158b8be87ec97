/*
 * Tests the plug-in's test shell and PluginContentProvider against the example site: result rows,
 * tapping through to the detail activity, filtering and the ten-row cap, and the toolbar and exit
 * menu. Each test makes a fresh host and activity. The host field comes first so that its site and
 * providers exist before the activity starts.
 */
package cn.valtatra.extensions.app

import android.net.Uri
import android.support.v7.widget.Toolbar
import android.view.View

import cn.valtatra.extensions.R
import cn.valtatra.extensions.publish.BookLink
import cn.valtatra.extensions.publish.State

import example.ExampleBookDetailActivity
import example.ExampleHost
import example.rowTexts
import example.search

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginTestActivityTest {

    private val host = ExampleHost()
    private val activity = Robolectric.buildActivity(PluginTestActivity::class.java).setup().get()

    @After
    fun tearDown() = host.close()

    @Test
    fun searchListsMatchesWithStateAndResponseTime() {
        val list = search(activity, "林远")
        // The second text joins the author and the state with " | ".
        assertEquals(listOf("星河旅人", "林远 | 连载中", "一位旅人穿过星河，寻找回家的路。"), rowTexts(list, 0).map { it.toString() })
        // an unknown state shows the author alone
        assertEquals("林远", rowTexts(list, 1)[1].toString())
        assertEquals(2, list.count)
        val title = activity.findViewById<Toolbar>(R.id.plugin_toolbar).title.toString()
        // The title reports the response time in seconds with a fraction, such as 书源插件
        // response：0.4s.
        assertTrue(title, title.matches("书源插件 response：\\d+\\.\\d+s".toRegex()))

        // A blank key lists no rows.
        assertEquals(0, search(activity, " ").count)
    }

    @Test
    fun tappingARowOpensTheDetailActivityWithTheUrl() {
        search(activity, "山海").performItemClick(null, 0, 0)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ExampleBookDetailActivity::class.java.name, intent.component!!.className)
        assertEquals(host.site.url + "/book/2.html", intent.getStringExtra("url"))
    }

    @Test
    fun providerFiltersByNameOrAuthorAndKeepsTen() {
        val provider = object : PluginContentProvider() {
            override fun getBookDetailActivity() = ExampleBookDetailActivity::class.java
            // Twelve books by 作者 plus one by 他人, so filtering and the cap can be told apart.
            override fun search(key: String) = (1..12).map { BookLink("第${it}册", "作者", "", "", "", State.SERIAL) } +
                    BookLink("别传", "他人", "", "", "", State.PUBLISH)
        }
        val uri = Uri.parse("content://x.search/book")
        // The key goes in as the selection; every cursor has eight columns whatever it matches.
        fun rows(key: String) = provider.query(uri, null, key, null, null)!!.use { listOf(it.columnCount, it.count) }
        // An empty key matches nothing.
        assertEquals(listOf(8, 0), rows(""))
        // All twelve match by author, but only ten are kept.
        assertEquals(listOf(8, 10), rows("作者"))
        // A key found only in an author, or only in a name as at 591, still matches.
        assertEquals(listOf(8, 1), rows("他"))
        assertEquals(listOf(8, 1), rows("别"))
    }

    @Test
    fun shellShowsAppNameHidesLoadingAndMenuClosesTheTask() {
        val toolbar = activity.findViewById<Toolbar>(R.id.plugin_toolbar)
        assertEquals("书源插件", toolbar.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.plugin_loading).visibility)
        toolbar.menu.performIdentifierAction(R.id.plugin_menu_exit, 0)
        assertTrue(activity.isFinishing)
    }
}
