/*
 * Looks up an instance by its class with an unchecked cast, throwing IllegalArgumentException when
 * the class is absent.
 */
package com.mitavik.mobile.uicomponents.internal.di

internal class DependencyInstances(private val dependencies: Map<Class<*>, Any>) {

    @Suppress("UNCHECKED_CAST")
    fun <T> getInstance(dependency: Class<T>): T = dependencies[dependency]?.let { it as T }
        ?: throw IllegalArgumentException("Can't found dependency")
}
