/*
 * Shows the privacy policy screen. onCreate inflates the layout and then calls setupToolbar. That
 * method gives the toolbar its title, an up arrow that goes back and a title color. It then loads
 * a privacy page from the bundled assets into the WebView, chosen by the device language.
 */
package com.evriria.app.about

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.evriria.BaseActivity
import com.evriria.R
import java.util.Locale

class PrivacyActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
        setupToolbar()
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        title = getString(R.string.nav_privacy)

        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_navigate_back)
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.title_text_color))
            toolbar.setNavigationOnClickListener { onBackPressed() }
        }

        // JavaScript is switched on before loadUrl, so any scripts in the bundled page can run
        // when it first loads.
        findViewById<WebView>(R.id.activity_main_webview).settings.javaScriptEnabled = true

        // Only the language part of the default locale is checked. Any Spanish variant loads the
        // Spanish file, and all other languages get the English one.
        val locale = Locale.getDefault().language

        when {
            locale.equals("es", ignoreCase = true) -> findViewById<WebView>(R.id.activity_main_webview).loadUrl("file:///android_asset/evriria_privacy_es.html")
            else -> findViewById<WebView>(R.id.activity_main_webview).loadUrl("file:///android_asset/evriria_privacy_en.html")
        }
    }
}
