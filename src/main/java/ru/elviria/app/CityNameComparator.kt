/*
 * Orders cities by name, ignoring case through root-locale lowercasing.
 */
package ru.elviria.app

import java.util.Locale

class CityNameComparator : Comparator<CityInfo> {
    override fun compare(a: CityInfo, b: CityInfo): Int {
        return compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
    }
}
