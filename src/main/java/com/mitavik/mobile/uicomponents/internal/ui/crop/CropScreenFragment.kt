package com.mitavik.mobile.uicomponents.internal.ui.crop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.di.DependencyInstances
import com.mitavik.mobile.uicomponents.internal.di.LifecycleServiceLocator
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.ui.isFinishing
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackHandler
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackListener

/**
 * A crop screen over the capture: the crop layout, its dependencies from the service locator while
 * it is started (with the back listener and the texts), and back or close popping it.
 */
internal abstract class CropScreenFragment(
    private val requiredDependencies: Set<Class<*>>
) : Fragment(), LifecycleServiceLocator.Listener, BackHandler {

    private var backListener: BackListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.uic_fragment_crop, container, false)

    override fun onStart() {
        super.onStart()
        serviceLocator.registerListener(this, requiredDependencies + BackListener::class.java + UISettings::class.java)
    }

    override fun onStop() {
        serviceLocator.unregisterListener(this)
        super.onStop()
    }

    override fun onDependenciesAvailable(dependencyInstances: DependencyInstances) {
        backListener = dependencyInstances.getInstance(BackListener::class.java).also { it.set(this) }
        val texts = dependencyInstances.getInstance(UISettings::class.java).xmlUISettings.multiPageImage
        onCropDependenciesAvailable(dependencyInstances, texts)
    }

    protected abstract fun onCropDependenciesAvailable(dependencyInstances: DependencyInstances, texts: XmlUISettings.MultiPageImage)

    override fun onDependenciesMustBeReleased() {
        backListener?.remove(this)
        backListener = null
        onCropDependenciesReleased()
    }

    protected abstract fun onCropDependenciesReleased()

    override fun backHandled(): Boolean {
        close()
        return true
    }

    protected fun close() {
        if (!isFinishing && isAdded) {
            parentFragmentManager.popBackStack()
        }
    }
}
