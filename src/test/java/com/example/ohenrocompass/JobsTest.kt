package com.example.ohenrocompass

import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// 各機能を MainActivity から操作する
@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTest() {

    private val a = "https://pilgrim-guide.example/a"
    private val b = "https://pilgrim-guide.example/b"
    private val c = "https://pilgrim-guide.example/c"

    /**
     * commit() writes synchronously, so the values are stored before launch() reads them.
     */
    private fun saveFavorites(vararg urls: String) {
        preferences.edit().putString("favoriteUrls", urls.joinToString("|")).commit()
    }

    // The texts of each favorite row, in the order shown
    private fun rows(): List<List<String>> =
        compose.onAllNodes(hasText("https://", substring = true) and hasClickAction())
            .fetchSemanticsNodes()
            .map { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /**
     * True when at least one node carries the text, displayed or not.
     */
    private fun isShown(text: String) =
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Down at fromX and up at toX 10 ms later on the same row. A distance of 130 px counts as a
     * swipe, while 100 px does not.
     */
    private fun swipe(fromX: Float, toX: Float) {
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10f, 0))
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 10f, 0))
    }

    // ホーム

    @Test
    fun homeLoadsHomePageAndClosesOverlay() {
        launch()
        webView.loadUrl(a)
        tab("お気に入り").performClick()
        assertTrue(isShown("編集"))

        // Home loads the Japanese home URL and also closes the favorites overlay.
        tab("ホーム").performClick()
        assertEquals("https://pilgrim-guide.example/ja", shadowWebView.lastLoadedUrl)
        assertFalse(isShown("編集"))
    }

    // 追加

    @Test
    fun addSavesFinishedPageOnce() {
        launch()
        // A finished load gives the app a URL and title, which Add then stores.
        finishPage(a)
        tab("追加").performClick()
        assertEquals("お気に入りに登録しました", ShadowToast.getTextOfLatestToast())
        assertEquals(a, preferences.getString("favoriteUrls", null))
        assertEquals(webView.title, preferences.getString("favoriteTitle_$a", null))

        // Adding the same URL again shows the duplicate toast and leaves the list unchanged.
        tab("追加").performClick()
        assertEquals("すでにお気に入りに登録されています", ShadowToast.getTextOfLatestToast())
        assertEquals(a, preferences.getString("favoriteUrls", null))
    }

    @Test
    fun addRightAfterHomeGivesHomeUrlNotLastPageTitle() {
        launch()
        finishPage(a)
        // With callbacks off, the home load never finishes, yet Add saves the home URL with that
        // URL as its title rather than a's title.
        shadowWebView.performNoPageLoadClientCallbacks()
        tab("ホーム").performClick()
        tab("追加").performClick()
        val home = "https://pilgrim-guide.example/ja"
        assertEquals(home, preferences.getString("favoriteUrls", null))
        assertEquals(home, preferences.getString("favoriteTitle_$home", null))
    }

    @Test
    fun addWithoutCurrentPageDoesNothing() {
        launch()
        // No page has finished since launch, so Add shows no toast and writes nothing.
        tab("追加").performClick()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(preferences.all.isEmpty())
    }

    // お気に入り一覧

    @Test
    fun favoritesListInStoredOrderAndKeptAfterRelaunch() {
        saveFavorites(b, a)
        // Only b has a title, so a's row shows its URL twice.
        preferences.edit().putString("favoriteTitle_$b", "Temple B").commit()
        launch()
        tab("お気に入り").performClick()
        assertEquals(listOf(listOf(b, "Temple B"), listOf(a, a)), rows())
        tab("お気に入り").performClick()
        assertFalse(isShown("編集"))

        // The new favorite is appended after the stored ones and survives the relaunch.
        finishPage(c)
        tab("追加").performClick()
        launch()
        tab("お気に入り").performClick()
        assertEquals(listOf(b, a, c), rows().map { it[0] })
    }

    @Test
    fun favoriteRowOpensItsPage() {
        saveFavorites(a, b)
        launch()
        tab("お気に入り").performClick()
        // b has no title, so its row shows the URL in two texts; onFirst picks one of them.
        compose.onAllNodesWithText(b).onFirst().performClick()
        assertEquals(b, shadowWebView.lastLoadedUrl)
        assertFalse(isShown("編集"))
    }

    // 削除

    @Test
    fun deleteAsksAndRemovesFavorite() {
        saveFavorites(a, b)
        preferences.edit().putString("favoriteTitle_$a", "Temple A").commit()
        launch()
        tab("お気に入り").performClick()
        // The first 削除 belongs to a's row, and the dialog names it by its title.
        compose.onAllNodesWithText("削除").onFirst().performClick()
        compose.onNode(hasText("Temple A") and hasAnyAncestor(isDialog())).assertExists()
        compose.onNodeWithText("キャンセル").performClick()
        assertEquals(2, rows().size)

        compose.onAllNodesWithText("削除").onFirst().performClick()
        // The confirm button is also labelled 削除, so the match is limited to the dialog.
        compose.onNode(hasText("削除") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(listOf(b), rows().map { it[0] })
        assertEquals(b, preferences.getString("favoriteUrls", null))
        // Deleting removes the title key along with the URL.
        assertFalse(preferences.contains("favoriteTitle_$a"))
    }

    // 並べ替え

    // Opens a, b, c in edit mode and moves a down
    private fun moveFirstDownInEdit() {
        saveFavorites(a, b, c)
        launch()
        tab("お気に入り").performClick()
        compose.onNodeWithText("編集").performClick()
        // The first ↓ belongs to a, giving the order b, a, c.
        compose.onAllNodesWithText("↓").onFirst().performClick()
    }

    @Test
    fun reorderIsSavedOnDone() {
        moveFirstDownInEdit()
        // The asserted order shows that this click leaves b, a, c unchanged.
        compose.onAllNodesWithText("↑").onFirst().performClick()
        assertEquals(listOf(b, a, c), rows().map { it[0] })
        // Reordering stays in memory until 完了 is pressed.
        assertEquals("$a|$b|$c", preferences.getString("favoriteUrls", null))

        compose.onNodeWithText("完了").performClick()
        assertEquals("$b|$a|$c", preferences.getString("favoriteUrls", null))
    }

    @Test
    fun reorderIsDroppedWhenClosedBeforeDone() {
        moveFirstDownInEdit()
        // Closing the overlay in edit mode discards the unsaved order, and reopening it shows the
        // stored one.
        tab("お気に入り").performClick()
        assertEquals("$a|$b|$c", preferences.getString("favoriteUrls", null))

        tab("お気に入り").performClick()
        assertEquals(listOf(a, b, c), rows().map { it[0] })
    }

    // 設定

    @Test
    fun languageSwitchIsSavedAndUsedAfterRelaunch() {
        launch()
        tab("設定").performClick()
        // The tabs are relabelled at once, and the choice is saved in isEnglish.
        compose.onNodeWithText("English").performClick()
        listOf("Home", "Favorites", "Add", "Settings").forEach { tab(it).assertExists() }
        assertTrue(preferences.getBoolean("isEnglish", false))
        tab("Settings").performClick()
        // A second click on Settings closes the panel.
        assertFalse(isShown("Language"))

        launch()
        tab("Home").performClick()
        // The English home URL has no /ja path.
        assertEquals("https://pilgrim-guide.example", shadowWebView.lastLoadedUrl)
        tab("Settings").performClick()
        compose.onNodeWithText("日本語").performClick()
        listOf("ホーム", "お気に入り", "追加", "設定").forEach { tab(it).assertExists() }
        assertFalse(preferences.getBoolean("isEnglish", true))
    }

    // スワイプ

    @Test
    fun swipeGoesBackAndForward() {
        launch()
        // The history now holds a then b, with b as the current entry.
        shadowWebView.pushEntryToHistory(a)
        shadowWebView.pushEntryToHistory(b)

        // A rightward swipe goes back to a.
        swipe(50f, 180f)
        assertTrue(webView.canGoForward())
        assertFalse(webView.canGoBack())

        // A leftward swipe goes forward to b again.
        swipe(180f, 50f)
        assertTrue(webView.canGoBack())
        assertFalse(webView.canGoForward())

        // A 100 px swipe is too short to go back, so the page stays on b.
        swipe(50f, 150f)
        assertTrue(webView.canGoBack())
    }
}
