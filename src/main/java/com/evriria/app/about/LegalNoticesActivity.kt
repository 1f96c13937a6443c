/*
 * Shows the legal notices screen. onCreate inflates the layout and then calls setupToolbar, which
 * sets up the toolbar and also fills the WebView. The WebView loads a terms page bundled in the
 * app's assets, chosen by the device language. If any step of the WebView setup throws, the
 * activity closes instead of staying open.
 */
package com.evriria.app.about

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.evriria.BaseActivity
import com.evriria.R
import java.util.Locale

class LegalNoticesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_notices)
        setupToolbar()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = getString(R.string.legal_notices)

        // The up arrow, its icon and the title color are only applied when setSupportActionBar has
        // produced an action bar. The navigation listener calls onBackPressed, so tapping the
        // arrow acts like the system back key.
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_navigate_back)
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.title_text_color))
            toolbar.setNavigationOnClickListener { onBackPressed() }
        }

        try {
            findViewById<WebView>(R.id.activity_main_webview).webViewClient = WebViewClient()
            findViewById<WebView>(R.id.activity_main_webview).settings.javaScriptEnabled = true

            // Only the language code is compared, so any Spanish locale, such as es-ES or es-MX,
            // gets the Spanish page. Every other language falls back to English.
            val locale = Locale.getDefault().language

            when {
                locale.equals("es", ignoreCase = true) -> findViewById<WebView>(R.id.activity_main_webview).loadUrl("file:///android_asset/evriria_tos_es.html")
                else -> findViewById<WebView>(R.id.activity_main_webview).loadUrl("file:///android_asset/evriria_tos_en.html")
            }
        }
        catch (e: Exception) {
            // Any exception from finding, configuring or loading the WebView ends the screen here.
            finish()
        }
    }

}
