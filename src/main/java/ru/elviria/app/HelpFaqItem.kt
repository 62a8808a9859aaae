/*
 * Pairs a help question with its answer, visible only in this file.
 */
package ru.elviria.app

internal data class HelpFaqItem(val question: String, val answer: String)
