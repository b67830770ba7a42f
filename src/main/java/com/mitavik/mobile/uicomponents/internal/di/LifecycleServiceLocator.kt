/*
 * Keeps one instance per class, each added under a named scope, and tells each listener when its
 * full set of required classes becomes present or stops being present. Adding a dependency
 * rechecks every listener for availability, and closing a scope drops its instances and rechecks
 * for release. A per-listener flag makes callbacks fire only on transitions. A scope must be
 * opened before dependencies are added to it.
 */
package com.mitavik.mobile.uicomponents.internal.di

import androidx.annotation.MainThread

/**
 * Synchronous service locator with support multiple scoped dependencies
 * */
@MainThread
internal class LifecycleServiceLocator {

    interface Listener {
        fun onDependenciesAvailable(dependencyInstances: DependencyInstances)

        fun onDependenciesMustBeReleased()
    }

    /**
     * The flag records whether onDependenciesAvailable was delivered more recently than a release.
     */
    private val listenerToInfoMap = mutableMapOf<Listener, ListenerInfo>()
    private val scopeToDependenciesMap = mutableMapOf<String, MutableSet<Class<*>>>()
    /**
     * Shared across scopes, so if two scopes add the same class, closing either scope removes its
     * instance.
     */
    private val dependencyToInstanceMap = mutableMapOf<Class<*>, @JvmSuppressWildcards Any>()

    fun registerListener(listener: Listener, requiredDependencies: Set<Class<*>>) {
        // Re-registering a listener replaces its info and resets its flag to false. The immediate
        // check delivers instances at once if all are already present.
        listenerToInfoMap[listener] = ListenerInfo(requiredDependencies)
        checkDependenciesAvailable(listener)
    }

    fun unregisterListener(listener: Listener) {
        val info = listenerToInfoMap[listener]
        if (info != null && info.isDependenciesAvailable) {
            listener.onDependenciesMustBeReleased()
        }
        listenerToInfoMap.remove(listener)
    }

    fun openScope(scope: String) {
        // Reopening an existing scope keeps the classes already recorded for it.
        if (!scopeToDependenciesMap.containsKey(scope)) {
            scopeToDependenciesMap[scope] = mutableSetOf()
        }
    }

    fun <T> addDependency(dependency: Class<T>, instance: T, scope: String) {
        // The elvis fires only when the scope is missing, since add returns a non-null Boolean, so
        // nothing is stored for an unopened scope.
        scopeToDependenciesMap[scope]?.add(dependency)
            ?: error("Scope isn't opened")
        dependencyToInstanceMap[dependency] = instance as Any
        // Replacing an instance does not notify listeners whose flag is already true, so they keep
        // the earlier instance.
        checkDependenciesAvailable()
    }

    /**
     * Registers under the static type T, so addDependency<Foo>(fooImpl, "screen") stores it under
     * Foo::class.java, not under the runtime class.
     */
    inline fun <reified T> addDependency(instance: T, scope: String) = addDependency(T::class.java, instance, scope)

    fun closeScope(scope: String) {
        // Closing an unknown scope does nothing.
        scopeToDependenciesMap[scope]?.let {
            for (d in it) {
                dependencyToInstanceMap.remove(d)
            }
            scopeToDependenciesMap.remove(key = scope)
            checkDependenciesMustBeReleased()
        }
    }

    private fun checkDependenciesAvailable() {
        for (listener in listenerToInfoMap.keys) {
            checkDependenciesAvailable(listener)
        }
    }

    private fun checkDependenciesAvailable(listener: Listener) {
        val listenerInfo = listenerToInfoMap.getValue(listener)
        if (!listenerInfo.isDependenciesAvailable && isDependenciesAvailable(listenerInfo.dependencies)) {
            listenerInfo.isDependenciesAvailable = true
            // The snapshot holds only this listener's required classes, and getValue cannot fail
            // because availability was just checked.
            val dependencyInstances = createDependencyInstances(listenerInfo.dependencies)
            listener.onDependenciesAvailable(dependencyInstances)
        }
    }

    private fun createDependencyInstances(dependencies: Set<Class<*>>): DependencyInstances {
        val instances = mutableMapOf<Class<*>, Any>()
        for (dependency in dependencies) {
            instances[dependency] = dependencyToInstanceMap.getValue(dependency)
        }
        return DependencyInstances(instances)
    }

    private fun checkDependenciesMustBeReleased() {
        for (listener in listenerToInfoMap.keys) {
            checkDependenciesMustBeReleased(listener)
        }
    }

    private fun checkDependenciesMustBeReleased(listener: Listener) {
        val listenerInfo = listenerToInfoMap.getValue(listener)
        if (listenerInfo.isDependenciesAvailable && !isDependenciesAvailable(listenerInfo.dependencies)) {
            listenerInfo.isDependenciesAvailable = false
            listener.onDependenciesMustBeReleased()
        }
    }

    private fun isDependenciesAvailable(dependencies: Set<Class<*>>): Boolean {
        // An empty requirement set counts as available, so such a listener is notified when it
        // registers.
        return dependencies.all(dependencyToInstanceMap::containsKey)
    }

    private class ListenerInfo(
        val dependencies: Set<Class<*>>,
        var isDependenciesAvailable: Boolean = false
    )
}
