/*
 * Runs the app under Robolectric with native graphics: one test checks that the manifest's
 * application is the App singleton and that a fresh install has not stored the agreement. The
 * other starts the stub backend, launches HomeTabAct, accepts the agreement dialog, then clicks
 * each tab row in order and checks that exactly one fragment, of the expected class, is visible.
 * Screenshots are written before agreeing and after the last tab.
 */
package com.wt.richcatcloud

import androidx.recyclerview.widget.RecyclerView
import com.valtavia.library.utils.SPUtils
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.ui.consult.ConsultFragment
import com.wt.richcatcloud.ui.home.HomeFragement
import com.wt.richcatcloud.ui.member.MemberFragement
import com.wt.richcatcloud.ui.search.SearchFragement
import com.wt.richcatcloud.ui.tab.HomeTabAct
import com.wt.richcatcloud.ui.vip.VipFragment
import com.wt.richcatcloud.utils.dialog.AgreementDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The app starts as Android starts it: App, then the launcher HomeTabAct. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun appStartsFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals(App.getInstance(), RuntimeEnvironment.getApplication())
        // a fresh install has not agreed yet, so the IM is not started
        assertFalse(SPUtils.get(Configs.Keys.isAgreement(), false) as Boolean)
    }

    @Test
    fun agreeThenEachTabShowsItsFragment() {
        // Reading the lazy property starts the backend on the port taken from richcatcloud.api and
        // wraps WeChat's API, before the activity can send any request.
        TestSupport.server
        val act = Robolectric.buildActivity(HomeTabAct::class.java).setup().get()
        TestSupport.settle()
        val agreement = TestSupport.shownDialog<AgreementDialog>()
        assertTrue(agreement.isShowing)
        TestSupport.screenshot(act, "start")
        agreement.findViewById<android.view.View>(R.id.btnAgrree).performClick()
        assertTrue(SPUtils.get(Configs.Keys.isAgreement(), false) as Boolean)
        assertFalse(agreement.isShowing)

        val tabs = act.findViewById<RecyclerView>(R.id.tabBar)
        val expected = listOf(HomeFragement::class.java, SearchFragement::class.java, VipFragment::class.java,
            ConsultFragment::class.java, MemberFragement::class.java)
        for ((index, type) in expected.withIndex()) {
            // Needs every tab row to be bound already, since findViewHolderForAdapterPosition
            // gives null for a row that is not, and the !! then fails the test.
            tabs.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<android.view.View>(R.id.itemTab).performClick()
            TestSupport.settle()
            val shown = act.supportFragmentManager.fragments.single { it.isVisible }
            assertTrue(type.isInstance(shown))
        }
        TestSupport.screenshot(act, "member-tab")
    }
}
