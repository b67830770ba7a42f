package com.mitavik.mobile.uicomponents.internal.di

/** The one process-wide service locator. */
internal val serviceLocator = LifecycleServiceLocator()

