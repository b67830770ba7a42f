/*
 * Exposes the cameraId of one Camera2 instance as a mutable property reference bound to that
 * receiver, so generic get and set calls read and write it directly.
 */
package com.mitavik.mobile.uicomponents.internal.ui.camera.camera2

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CameraIdPropertyForHasCamera (receiver: Camera2): MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (receiver as Camera2).cameraId
    }

    override fun set(value: Any?) {
        (receiver as Camera2).cameraId = value as String?
    }

    override val name: String get() = "cameraId"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(Camera2::class.java)

    /**
     * JVM descriptor of the getter: no arguments, returns String.
     */
    override fun getSignature(): String = "getCameraId()Ljava/lang/String;"
}
