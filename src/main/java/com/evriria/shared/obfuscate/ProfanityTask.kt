package com.evriria.shared.obfuscate

import android.content.Context
import android.os.AsyncTask
import com.evriria.R
import com.evriria.shared.data.Database

/**
 * Builds Database.profanityRegex once per process from the word list in res/raw: each listed word,
 * as a whole word.
 */
class ProfanityTask(context: Context) : AsyncTask<Void, Void, Void>() {
    private val appContext = context.applicationContext

    override fun doInBackground(vararg params: Void?): Void? {
        if (Database.profanityRegex.isNotEmpty()) return null
        val words = appContext.resources.openRawResource(R.raw.profanity_words).bufferedReader()
            .readLines().map { it.trim() }.filter { it.isNotEmpty() }
        if (words.isNotEmpty()) {
            Database.profanityRegex = words.joinToString("|", "\\b(", ")\\b") { Regex.escape(it) }
        }
        return null
    }
}
