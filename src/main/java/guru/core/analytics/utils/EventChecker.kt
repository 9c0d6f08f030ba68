package guru.core.analytics.utils

/** Name rules for events and user properties: ASCII letters, digits and '_'. */
object EventChecker {
    fun isAlphabet(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z'

    fun containsNonAlphaNumeric(s: String): Boolean = s.any { !isAlphabet(it) && it !in '0'..'9' && it != '_' }
}
