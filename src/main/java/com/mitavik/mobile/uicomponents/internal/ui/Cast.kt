package com.mitavik.mobile.uicomponents.internal.ui

internal inline fun <reified T> Any?.asOrNull(): T? = this as? T
