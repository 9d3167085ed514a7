/*
 * Checks the first screen after a launch, where the tab labels and home URL follow the saved
 * isEnglish flag. When the flag is unset, the app starts in Japanese with the /ja home page.
 */
package com.example.ohenrocompass

import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// 起動: ランチャーから開いたときの画面
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun startsInSavedLanguageWithItsHomePage() {
        launch()
        listOf("ホーム", "お気に入り", "追加", "設定").forEach { tab(it).assertIsDisplayed() }
        assertEquals("https://pilgrim-guide.example/ja", shadowWebView.lastLoadedUrl)

        // Committed before relaunching so the new activity reads English.
        preferences.edit().putBoolean("isEnglish", true).commit()
        launch()
        listOf("Home", "Favorites", "Add", "Settings").forEach { tab(it).assertIsDisplayed() }
        assertEquals("https://pilgrim-guide.example", shadowWebView.lastLoadedUrl)
    }
}
