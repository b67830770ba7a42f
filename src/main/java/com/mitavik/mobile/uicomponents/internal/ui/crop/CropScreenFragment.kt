/*
 * Gives the crop screens their shared layout, buttons, dependency handling and back handling. The
 * crop view gets a magnifier popup, cancel calls close, and accept goes to the subclass. onStart
 * asks the service locator for the subclass's dependencies plus BackListener and UISettings. When
 * they arrive, this fragment registers as the back handler, sets the button texts, then calls
 * onCropDependenciesAvailable. On release it removes itself from the back listener before the
 * subclass drops its own references.
 */
package com.mitavik.mobile.uicomponents.internal.ui.crop

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.mitavik.mobile.uicomponents.R
import com.mitavik.mobile.uicomponents.internal.UISettings
import com.mitavik.mobile.uicomponents.internal.XmlUISettings
import com.mitavik.mobile.uicomponents.internal.di.DependencyInstances
import com.mitavik.mobile.uicomponents.internal.di.LifecycleServiceLocator
import com.mitavik.mobile.uicomponents.internal.di.serviceLocator
import com.mitavik.mobile.uicomponents.internal.ui.cropview.CropEdgesView
import com.mitavik.mobile.uicomponents.internal.ui.cropview.VertexDraggablePopupWindow
import com.mitavik.mobile.uicomponents.internal.ui.isFinishing
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackHandler
import com.mitavik.mobile.uicomponents.internal.ui.navigation.BackListener

/**
 * A crop screen over the capture: the crop layout with its magnifying crop view, cancel closing it
 * and accept handing over to the screen, its dependencies from the service locator while it is
 * started (with the back listener and the buttons' texts), and back or close popping it.
 */
internal abstract class CropScreenFragment(
    private val requiredDependencies: Set<Class<*>>
) : Fragment(), LifecycleServiceLocator.Listener, BackHandler {

    /**
     * Kept so that onDependenciesMustBeReleased can remove this fragment from the same listener it
     * was added to.
     */
    private var backListener: BackListener? = null

    /**
     * Null until onViewCreated runs, so subclasses reach it through null-safe calls.
     */
    protected var cropView: CropEdgesView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.uic_fragment_crop, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        cropView = view.findViewById<CropEdgesView>(R.id.uic_crop_view).apply {
            // The popup is built for this crop view, so dragging a vertex can show the magnified
            // preview over it.
            setPreview(VertexDraggablePopupWindow(requireContext(), this))
        }
        view.findViewById<Button>(R.id.uic_crop_cancel_button).setOnClickListener { close() }
        view.findViewById<Button>(R.id.uic_crop_accept_button).setOnClickListener { accept() }
    }

    protected abstract fun accept()

    override fun onStart() {
        super.onStart()
        // The union is a set, so a class already in requiredDependencies is asked for once;
        // PageCropFragment's two classes become four here.
        serviceLocator.registerListener(this, requiredDependencies + BackListener::class.java + UISettings::class.java)
    }

    override fun onStop() {
        // Unregistering happens before super.onStop, while the fragment is still in its started
        // state.
        serviceLocator.unregisterListener(this)
        super.onStop()
    }

    override fun onDependenciesAvailable(dependencyInstances: DependencyInstances) {
        // Besides keeping the listener, also registers this fragment as the handler that
        // backHandled answers for.
        backListener = dependencyInstances.getInstance(BackListener::class.java).also { it.set(this) }
        val texts = dependencyInstances.getInstance(UISettings::class.java).xmlUISettings.multiPageImage
        // With no view yet, or none any more, the texts are skipped but the subclass is still
        // called.
        view?.apply {
            findViewById<Button>(R.id.uic_crop_cancel_button).text = texts.cropCancelButton
            findViewById<Button>(R.id.uic_crop_accept_button).text = texts.cropAcceptButton
        }
        onCropDependenciesAvailable(dependencyInstances, texts)
    }

    protected abstract fun onCropDependenciesAvailable(dependencyInstances: DependencyInstances, texts: XmlUISettings.MultiPageImage)

    override fun onDependenciesMustBeReleased() {
        // Removes the back registration first, so back presses stop reaching this fragment before
        // the subclass clears its dependencies.
        backListener?.remove(this)
        backListener = null
        onCropDependenciesReleased()
    }

    protected abstract fun onCropDependenciesReleased()

    override fun backHandled(): Boolean {
        // Back is always reported as consumed, even when close decides not to pop.
        close()
        return true
    }

    protected fun close() {
        // parentFragmentManager throws when the fragment is not added, so both checks must pass
        // before popping.
        if (!isFinishing && isAdded) {
            parentFragmentManager.popBackStack()
        }
    }
}
