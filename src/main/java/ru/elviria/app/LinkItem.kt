/*
 * Pairs a link label with its URL and an optional network, empty by default.
 */
package ru.elviria.app

data class LinkItem(val label: String, val url: String, val network: String = "")
