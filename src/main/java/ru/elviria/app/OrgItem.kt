/*
 * Describes an organization by name and kind, with an address defaulting to empty.
 */
package ru.elviria.app

data class OrgItem(val name: String, val kind: String, val address: String = "")
