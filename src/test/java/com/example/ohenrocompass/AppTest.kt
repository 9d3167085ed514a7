/*
 * Base for Robolectric UI tests that start MainActivity through the package's launch intent, find
 * the WebView inside its window, and expose Compose, the WebView shadow and the "ohenro_settings"
 * preferences. launch() must run before webView or shadowWebView are read, since webView is only
 * set inside it. Subclasses may call launch() again to simulate a relaunch, and @After closes
 * whatever scenario is left.
 */
package com.example.ohenrocompass

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

// アプリをランチャーと同じように起動するテストの共通部分
abstract class AppTest {

    /**
     * An empty rule attaches to no activity itself, so the compose tree only exists after launch()
     * starts one.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    val context: Context = ApplicationProvider.getApplicationContext()

    val preferences: SharedPreferences =
        context.getSharedPreferences("ohenro_settings", Context.MODE_PRIVATE)

    /**
     * Null until the first launch; kept so the next launch or close() can end it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    lateinit var webView: WebView

    // Starts MainActivity through the manifest's launcher entry, closing the one before
    fun launch() {
        // Closing first keeps a single activity alive, so a relaunch starts fresh.
        scenario?.close()
        // The !! fails the test if the manifest has no launcher entry.
        scenario = ActivityScenario.launch(
            context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        )
        // The !! fails the test if the window holds no WebView.
        scenario!!.onActivity { webView = findWebView(it.window.decorView)!! }
        // Lets the first composition settle before tests query tabs.
        compose.waitForIdle()
    }

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * Depth-first search returning the first WebView in child order, or null when there is none.
     */
    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) }
        }

    /**
     * Read fresh on each access, so after a relaunch it follows the new WebView.
     */
    val shadowWebView: ShadowWebView
        get() = shadowOf(webView)

    // A bottom bar item by its label
    fun tab(label: String): SemanticsNodeInteraction =
        compose.onNode(
            hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        )

    // A page load that finishes at once, as the WebView would report it
    fun finishPage(url: String) {
        // Must come before loadUrl, so that the shadow reports this load's started and finished
        // callbacks to the WebViewClient.
        shadowWebView.performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl(url)
        compose.waitForIdle()
    }
}
