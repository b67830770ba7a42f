package com.mitavik.mobile.uicomponents.internal.di

/** The service locator, for callers that ask for it as a function. */
internal fun getServiceLocator(): LifecycleServiceLocator = serviceLocator
