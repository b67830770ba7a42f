/*
 * Orders Pair items by their nullable Int second value, nulls first.
 */
package com.mitavik.mobile.uicomponents.scenario

internal class  PagesBySecondComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
       return compareValues((o1 as Pair<*, Int?>).second, (o2 as Pair<*, Int?>).second)
    }
}
