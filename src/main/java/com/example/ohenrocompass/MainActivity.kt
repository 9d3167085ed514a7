/*
 * Hosts a pilgrimage-guide website in one WebView and adds a bottom bar for going home, saving
 * favorite pages, listing them and choosing a language. OhenroApp owns all the state: the language
 * flag and favorite list loaded from SharedPreferences, the selected menu, the last finished
 * page's title and URL, and a handle to the WebView. WordPressWebView sends that handle back once
 * the view is created. Page loads flow out of the WebView through onPageInfoChanged into that
 * state, and the Add item then stores it. FavoriteScreen and SettingScreen are drawn over the
 * WebView rather than replacing it, and they report edits through callbacks that update both the
 * state and the stored preferences.
 */
package com.example.ohenrocompass

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

// アプリの起動画面
class MainActivity : ComponentActivity() {
    /**
     * Hands the whole UI to the OhenroApp composable; no other view setup happens here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            OhenroApp()
        }
    }
}

// メイン画面
@Composable
fun OhenroApp() {
    // The context is used both to open the preferences file and to show Toast messages from the
    // Add handler.
    val context = LocalContext.current

    // 言語設定を保存
    val preferences = remember {
        // Every read and write in this composable goes to this one private file: key isEnglish
        // holds the language, favoriteUrls holds the joined list, and there is one favoriteTitle_
        // key per saved URL.
        context.getSharedPreferences("ohenro_settings", Context.MODE_PRIVATE)
    }

    // true → 英語
    // false → 日本語
    var isEnglish by remember {
        // Read from storage only on first composition; after that only the SettingScreen callback
        // changes it, and it writes the new value to both this state and the file.
        mutableStateOf(
            preferences.getBoolean("isEnglish", false)
        )
    }

    // 画面を選択
    var selectedMenu by remember { mutableStateOf("home") }

    // The title and URL of the last finished page. Add reads them to save a favorite. Home sets
    // the title to the home URL until its page finishes.
    var currentTitle by remember { mutableStateOf("") }

    // Stays empty until the first page finishes or Home is tapped, and the Add handler does
    // nothing while it is empty; opening a favorite sets it before that page loads.
    var currentUrl by remember { mutableStateOf("") }

    // 共通のWebView
    var webView by remember {
        // Null until the AndroidView factory calls onWebViewCreated, so the Home and favorite
        // handlers use safe calls and skip loading if no view exists yet.
        mutableStateOf<WebView?>(null)
    }

    // Held in memory as a list but stored as one string joined with a pipe; each change assigns a
    // new list so Compose sees it, and each writer rewrites the whole stored string.
    var favoriteUrls by remember {
        mutableStateOf(
            preferences
                .getString("favoriteUrls", "")!!
                .split("|")
                .filter {
                    // Drops the empty piece that split returns for an empty stored string, so ""
                    // becomes [] rather than [""], while "a|b" becomes [a, b].
                    it.isNotEmpty()
                }
        )
    }

    // The bar items switch selectedMenu among home, favorite and setting. Favorite and setting go
    // back to home when tapped while already selected, and the Add item is never shown as
    // selected.
    Scaffold(
        bottomBar = {
            NavigationBar {

                // ホーム
                NavigationBarItem(
                    selected = selectedMenu == "home",

                    onClick = {

                        val homeUrl = if (isEnglish) {
                            "https://pilgrim-guide.example"
                        } else {
                            "https://pilgrim-guide.example/ja"
                        }

                        webView?.loadUrl(
                            homeUrl
                        )

                        currentUrl = homeUrl

                        currentTitle = homeUrl

                        selectedMenu = "home"
                    },

                    icon = {},

                    label = {

                        Text(
                            if (isEnglish) {
                                "Home"
                            } else {
                                "ホーム"
                            }
                        )

                    }
                )

                // お気に入り
                NavigationBarItem(
                    selected = selectedMenu == "favorite",

                    onClick = {
                        selectedMenu =
                            if (selectedMenu == "favorite")
                                "home"
                            else
                                "favorite"
                    },

                    icon = {},

                    label = {

                        Text(
                            if (isEnglish) {
                                "Favorites"
                            } else {
                                "お気に入り"
                            }
                        )

                    }
                )

                // お気に入りに追加
                NavigationBarItem(
                    selected = false,

                    onClick = {

                        if (currentUrl.isNotEmpty()) {

                            // Duplicates are refused, so each URL appears at most once in the
                            // list; FavoriteScreen depends on that when it finds a row's position
                            // with indexOf.
                            if (
                                !favoriteUrls.contains(
                                    currentUrl
                                )
                            ) {

                                // Builds a new list instead of mutating the old one, so the state
                                // assignment triggers recomposition.
                                favoriteUrls =
                                    favoriteUrls + currentUrl

                                // The joined list and the page's title are written in one edit,
                                // and apply saves them in the background. For example, saving URL
                                // u writes favoriteTitle_u with the current title.
                                preferences.edit()
                                    .putString(
                                        "favoriteUrls",
                                        favoriteUrls.joinToString("|")
                                    )
                                    .putString(
                                        "favoriteTitle_$currentUrl",
                                        currentTitle
                                    )
                                    .apply()

                                // Confirms the save in the current language.
                                Toast.makeText(
                                    context,
                                    if (isEnglish) {
                                        "Added to favorites"
                                    } else {
                                        "お気に入りに登録しました"
                                    },
                                    Toast.LENGTH_SHORT
                                ).show()

                            } else {

                                // Shown when the current URL is already in the list; nothing is
                                // written in that case.
                                Toast.makeText(
                                    context,
                                    if (isEnglish) {
                                        "Already added to favorites"
                                    } else {
                                        "すでにお気に入りに登録されています"
                                    },
                                    Toast.LENGTH_SHORT
                                ).show()

                            }
                        }
                    },

                    icon = {},

                    label = {
                        Text(
                            if (isEnglish) {
                                "Add"
                            } else {
                                "追加"
                            }
                        )
                    }
                )
                // 設定
                NavigationBarItem(
                    selected = selectedMenu == "setting",

                    onClick = {
                        selectedMenu =
                            if (selectedMenu == "setting")
                                "home"
                            else
                                "setting"
                    },

                    icon = {},

                    label = {

                        Text(
                            if (isEnglish) {
                                "Settings"
                            } else {
                                "設定"
                            }
                        )

                    }
                )
            }
        }
    ) { innerPadding ->

        // WebView画面
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {


            // The url argument follows the language, but the view loads it only in its factory, at
            // creation. After a language change, tapping Home is what loads the page for the new
            // language.
            WordPressWebView(
                // 現在の言語でURLを切り替え
                url = if (isEnglish) {
                    "https://pilgrim-guide.example"
                } else {
                    "https://pilgrim-guide.example/ja"
                },

                modifier = Modifier.fillMaxSize(),

                onPageInfoChanged = { title, url ->

                    currentTitle = title

                    currentUrl = url

                },

                onWebViewCreated = { createdWebView ->
                    webView = createdWebView
                }
            )

            // お気に入り画面
            if (selectedMenu == "favorite") {

                // The overlay is drawn on top of the WebView in the same Box, so the WebView stays
                // composed and keeps its page and history while favorites are shown.
                androidx.compose.material3.Surface(
                    modifier = Modifier.fillMaxSize()
                ) {

                    // Each callback updates favoriteUrls and rewrites the stored string. Deletion
                    // also removes that URL's title key, while reordering leaves the titles alone
                    // because they are keyed by URL, not by position.
                    FavoriteScreen(
                        modifier = Modifier.fillMaxSize(),

                        isEnglish = isEnglish,

                        favoriteUrls = favoriteUrls,

                        preferences = preferences,

                        onOpenArticle = { url ->

                            currentUrl = url

                            webView?.loadUrl(url)

                            selectedMenu = "article"
                        },

                        onDeleteFavorite = { url ->

                            favoriteUrls =
                                favoriteUrls.filter {
                                    // Keeps every entry except the deleted URL; because Add
                                    // refuses duplicates, that removes exactly one entry.
                                    it != url
                                }

                            preferences.edit()
                                .putString(
                                    "favoriteUrls",
                                    favoriteUrls.joinToString("|")
                                )
                                .remove(
                                    "favoriteTitle_$url"
                                )
                                .apply()
                        },
                        onSaveOrder = { newList ->

                            favoriteUrls = newList

                            preferences.edit()

                                .putString(
                                    "favoriteUrls",
                                    newList.joinToString("|")
                                )

                                .apply()
                        }
                    )
                }
            }

            // 設定画面
            if (selectedMenu == "setting") {

                // Like the favorites overlay, the settings overlay covers the WebView without
                // removing it from the composition.
                androidx.compose.material3.Surface(
                    modifier = Modifier.fillMaxSize()
                ) {

                    // A language choice updates the bar labels and overlay texts at once, and the
                    // stored value is used again on the next start.
                    SettingScreen(
                        modifier = Modifier.fillMaxSize(),
                        // 現在の言語
                        isEnglish = isEnglish,
                        // 言語が変更された時
                        onLanguageChange = { newLanguage ->
                            isEnglish = newLanguage
                            // 言語設定を保存
                            preferences.edit()
                                .putBoolean(
                                    "isEnglish",
                                    newLanguage
                                ).apply()
                        }
                    )

                }
            }
        }
    }
}

// お気に入り画面
@Composable
fun FavoriteScreen(
    modifier: Modifier = Modifier,

    isEnglish: Boolean,

    favoriteUrls: List<String>,

    preferences: android.content.SharedPreferences,

    onOpenArticle: (String) -> Unit,

    onDeleteFavorite: (String) -> Unit,

    onSaveOrder: (List<String>) -> Unit
) {
    // In reorder mode the arrow buttons change only reorderedUrls; the new order reaches the
    // caller only when Done is tapped.
    var isReordering by remember {
        mutableStateOf(false)
    }

    var reorderedUrls by remember {
        // A local working copy seeded from favoriteUrls on first composition. Closing the overlay
        // takes this screen out of the composition, so it is seeded again each time favorites are
        // opened.
        mutableStateOf(favoriteUrls)
    }

    // The header row is the first lazy item, ahead of one row per URL, so it scrolls together with
    // the list.
    LazyColumn(
        modifier = modifier.fillMaxSize()
    ) {

        item {

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalArrangement =
                    Arrangement.Start,
                verticalAlignment =
                    Alignment.CenterVertically
            ) {

                Text(

                    text =
                        if (isEnglish) {
                            "Favorites"
                        } else {
                            "お気に入り"
                        },

                    modifier =
                        Modifier.weight(1f),

                    style =
                        androidx.compose.material3.MaterialTheme
                            .typography
                            .headlineMedium
                )

                // Tapping Done saves the working order and then leaves reorder mode; tapping Edit
                // only enters reorder mode and saves nothing.
                TextButton(
                    onClick = {

                        if (isReordering) {

                            onSaveOrder(reorderedUrls)

                        }
                        isReordering =
                            !isReordering
                    }
                ) {

                    Text(

                        if (isReordering) {

                            if (isEnglish) {
                                "Done"
                            } else {
                                "完了"
                            }

                        } else {

                            if (isEnglish) {
                                "Edit"
                            } else {
                                "編集"
                            }
                        }

                    )
                }
            }
        }

        // Rows are built from the working copy, not from favoriteUrls, so arrow moves and
        // deletions show at once.
        items(reorderedUrls) { url ->
            val index = reorderedUrls.indexOf(url)

            // 削除確認ダイアログの表示状態
            var showDeleteDialog by remember {
                mutableStateOf(false)
            }

            // A URL that has no stored title shows the URL itself as its title, both in the row
            // and in the delete dialog.
            val title =
                preferences.getString(
                    "favoriteTitle_$url",
                    null
                ) ?: url


            androidx.compose.material3.ListItem(

                headlineContent = {

                    Text(title)
                },

                overlineContent = {

                    Text(url)
                },

                leadingContent = {

                    if (isReordering) {

                        // The up arrow appears only in reorder mode and sits before the row's
                        // text.
                        TextButton(
                            onClick = {

                                if (index > 0) {

                                    // Moving up shifts the row one place toward the top. In [a, b,
                                    // c], tapping the up arrow on c (index 2) removes c and
                                    // inserts it at index 1, giving [a, c, b]. The top row does
                                    // not move.
                                    val newList = reorderedUrls.toMutableList()

                                    val item = newList.removeAt(index)

                                    newList.add(index - 1, item)

                                    reorderedUrls = newList
                                }

                            }
                        ) {

                            Text("↑")
                        }
                    }
                },

                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The favorite-list callback sets selectedMenu to article, which
                            // closes this overlay and shows the WebView loading that URL.
                            onOpenArticle(url)
                        },

                trailingContent = {

                    Row {

                        if (isReordering) {

                            // The down arrow appears only in reorder mode, next to the delete
                            // button.
                            TextButton(
                                onClick = {

                                    if (index < reorderedUrls.lastIndex) {

                                        // Moving down mirrors moving up. In [a, b, c], tapping the
                                        // down arrow on a (index 0) gives [b, a, c]. The last row
                                        // does not move.
                                        val newList = reorderedUrls.toMutableList()

                                        val item = newList.removeAt(index)

                                        newList.add(index + 1, item)

                                        reorderedUrls = newList
                                    }
                                }
                            ) {

                                Text("↓")
                            }
                        }

                        // Delete only opens the confirmation dialog for this row; nothing is
                        // removed until the user confirms.
                        TextButton(
                            onClick = {

                                showDeleteDialog = true
                            }
                        ) {

                            Text(
                                if (isEnglish)
                                    "Delete"
                                else
                                    "削除"
                            )
                        }
                    }

                }
            )

            // 削除確認
            if (showDeleteDialog) {

                // Confirming removes the URL from the caller's stored list and from this working
                // copy, so the row disappears at once, even in reorder mode.
                androidx.compose.material3.AlertDialog(

                    onDismissRequest = {

                        showDeleteDialog = false
                    },

                    confirmButton = {

                        TextButton(
                            onClick = {

                                onDeleteFavorite(url)

                                reorderedUrls =
                                    reorderedUrls.filter {
                                        it != url
                                    }

                                showDeleteDialog = false
                            }
                        ) {

                            Text(
                                if (isEnglish)
                                    "Delete"
                                else
                                    "削除"
                            )
                        }
                    },

                    dismissButton = {

                        TextButton(
                            onClick = {

                                showDeleteDialog = false
                            }
                        ) {

                            Text(
                                if (isEnglish)
                                    "Cancel"
                                else
                                    "キャンセル"
                            )
                        }
                    },

                    text = {

                        Text(title)
                    }
                )
            }

            // One divider is drawn under each favorite row, but none under the header row.
            androidx.compose.material3.HorizontalDivider()
        }
    }
}


// 設定画面
@Composable
fun SettingScreen(
    modifier: Modifier = Modifier,
    // 現在の言語を受け取る
    isEnglish: Boolean,
    // 言語変更ボタン押下時に呼ばれる処理
    onLanguageChange: (Boolean) -> Unit
) {

    // Each button only reports the chosen language; the caller owns the state and the storage.
    // Pressing the language already chosen just writes the same value again.
    Column(
        // 画面全体を使う
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        // 上詰めで配置
        verticalArrangement = Arrangement.Top,
        // 中央寄せ
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // 設定画面タイトル
        Text(
            text = if (isEnglish) {
                "Settings"
            } else {
                "設定"
            },
            style = androidx.compose.material3.MaterialTheme
                .typography.headlineMedium
        )

        Spacer(
            modifier = Modifier
                .height(40.dp)
        )

        // 言語選択ラベル
        Text(

            text = if (isEnglish) {
                "Language"
            } else {
                "言語"
            }

        )

        Spacer(
            modifier = Modifier
                .height(20.dp)
        )

        // 日本語ボタン
        Button(

            // 日本語押下時
            onClick = {

                onLanguageChange(false)

            }
        ) {

            Text("日本語")

        }

        Spacer(
            modifier = Modifier
                .height(10.dp)
        )

        // 英語ボタン
        Button(

            // 英語押下時
            onClick = {

                onLanguageChange(true)

            }
        ) {

            Text("English")

        }
    }
}


// WordPress表示用WebView
@Composable
fun WordPressWebView(
    url: String,
    modifier: Modifier = Modifier,
    onPageInfoChanged: (String, String) -> Unit,
    onWebViewCreated: (WebView) -> Unit
) {

    // No update block is given, so the WebView is configured and its first page loaded only inside
    // this factory.
    AndroidView(

        // WebView作成
        factory = { context ->
            WebView(context).apply {

                // The handle is passed out before the client and settings are set, so the caller
                // can keep it for later Home and favorite loads.
                onWebViewCreated(this)

                // ページ読み込みを制御
                webViewClient =
                    object : WebViewClient() {

                        // 読み込み完了時にタイトルとURLを通知
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // Calls the base WebViewClient behavior before reporting the finished
                            // page.
                            super.onPageFinished(view, url)

                            // Sends the finished page's title and URL, with empty strings for null
                            // values. An empty URL leaves the Add handler with nothing to save.
                            onPageInfoChanged(
                                view?.title ?: "",
                                url ?: ""
                            )
                        }
                    }

                // JavaScript有効化
                settings.javaScriptEnabled =
                    true

                // Shared across this view's touch events: set when the finger goes down and read
                // when it lifts.
                var startX = 0f

                // A swipe counts only when the horizontal distance between down and up is more
                // than 100 pixels; vertical movement is not checked.
                setOnTouchListener { _, event ->

                    when (event.action) {

                        // 指が触れた位置
                        MotionEvent.ACTION_DOWN -> {

                            startX = event.x

                        }

                        // 指を離した位置
                        MotionEvent.ACTION_UP -> {

                            val endX = event.x

                            // For example, down at x 300 and up at x 450 gives 150, a right swipe
                            // that goes back. Down at 450 and up at 300 gives -150, a left swipe
                            // that goes forward.
                            val diffX = endX - startX

                            when {

                                // 右へスワイプ→戻る
                                diffX > 100 -> {

                                    // Goes back only when the history has an earlier page;
                                    // otherwise the swipe is treated like any other touch.
                                    if (canGoBack()) {

                                        goBack()
                                        // Consumes the up event only when navigation happened, so
                                        // the WebView does not also handle it as a tap.
                                        return@setOnTouchListener true
                                    }
                                }

                                // 左へスワイプ→進む
                                diffX < -100 -> {

                                    // Goes forward only when the history has a later page to
                                    // return to.
                                    if (canGoForward()) {

                                        goForward()
                                        return@setOnTouchListener true
                                    }

                                }
                            }

                        }

                    }

                    // Returning false lets the WebView still handle all other touches, such as
                    // scrolling and link taps, including the down event that records startX.
                    false
                }

                // URL読み込み
                loadUrl(url)

            }

        },

        modifier = modifier
    )
}
