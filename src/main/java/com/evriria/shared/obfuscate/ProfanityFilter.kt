/*
 * Turns encoded text back into plain text and masks every match of the stored profanity pattern,
 * ignoring case.
 */
package com.evriria.shared.obfuscate

import com.evriria.shared.data.Database
import com.evriria.shared.utils.Util

object ProfanityFilter {

    @JvmStatic
    fun getFilteredText(originalText: String): String {
        // Each '+' is escaped first, so the decoded text keeps the plus sign instead of whatever
        // decodeUrl would make of a bare '+'.
        val url = "\\+".toRegex().replace(originalText,"%2b")
        val text = Util.decodeUrl(url)
        // Each match, whatever its length, becomes a single '*'; no list yet masks nothing.
        if (Database.profanityRegex.isEmpty()) return text
        return Database.profanityRegex.toRegex(RegexOption.IGNORE_CASE).replace(text, "*")
    }

    /**
     * Gives one asterisk per character, e.g. "darn" becomes "****".
     */
    private fun obfuscateWord(word: String): String {
        val builder = StringBuilder()
        for (i in word.indices) {
            builder.append("*")
        }
        return builder.toString()
    }
}
