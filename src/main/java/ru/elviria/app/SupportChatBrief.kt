/*
 * Bundles a chat's integer id with status and title strings into one immutable value with
 * generated equality and copy.
 */
package ru.elviria.app

data class SupportChatBrief(val id: Int, val status: String, val title: String)
