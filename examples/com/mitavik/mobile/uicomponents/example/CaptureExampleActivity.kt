/*
 * Creates a CaptureView as the whole screen, then inside one try loads an Engine with the licence
 * file named by ImageOCRExtractionActivity.licenseFileName and gives the view one scenario built
 * over it. The activity is the callback for both kinds of scenario. A single capture reports its
 * size and boundary points, a multi-page session reports its page count when it finishes or
 * closes, and errors report their text. Each of these outcomes appears in an alert dialog, and the
 * camera runs only between onResume and onPause.
 */
package com.mitavik.mobile.uicomponents.example

import android.app.AlertDialog
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.lge.b2b.businesscard.result.ImageOCRExtractionActivity
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario

/**
 * The camera UI library's example host: a CaptureView with a single-document capture scenario
 * over the SDK's engine, loaded with the app's licence, or with the multi-page scenario when the
 * intent asks for it (EXTRA_MULTI_PAGE). It shows what the scenario returns.
 */
class CaptureExampleActivity : FragmentActivity(), ImageCaptureScenario.Callback, MultiPageImageCaptureScenario.Callback {

    private lateinit var captureView: CaptureView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is created and shown before the try, so onResume and onPause can reach it even
        // when the engine or scenario fails to build.
        captureView = CaptureView(this)
        setContentView(captureView)
        try {
            val engine = Engine.load(this, ImageOCRExtractionActivity.licenseFileName)
            captureView.setCaptureScenario(
                if (intent.getBooleanExtra(EXTRA_MULTI_PAGE, false)) {
                    MultiPageImageCaptureScenario.Builder(engine, this).build().apply { setCallback(this@CaptureExampleActivity); start() }
                } else {
                    ImageCaptureScenario(engine).apply { setCallback(this@CaptureExampleActivity) }
                }
            )
        } catch (e: Exception) {
            // An exception from Engine.load or from building either scenario leaves the view
            // without a scenario and shows only the exception text.
            show(e.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        captureView.startCamera()
    }

    override fun onPause() {
        // The camera is stopped before super.onPause, while the view is still fully active.
        captureView.stopCamera()
        super.onPause()
    }

    override fun onImageCaptured(result: ImageCaptureScenario.Result) {
        // Each point becomes "(x, y)", joined by spaces; boundary points (10, 20) and (300, 20)
        // give "(10, 20) (300, 20)", and a null boundary gives "none".
        val boundary = result.documentBoundary?.joinToString(" ") { "(${it.x}, ${it.y})" } ?: "none"
        show("Captured ${result.bitmap.width}x${result.bitmap.height}, boundary $boundary")
    }

    override fun onError(exception: Exception) {
        show(exception.toString())
    }

    override fun onFinished(result: MultiPageImageCaptureScenario.Result) = showPages("Finished", result)

    override fun onClose(result: MultiPageImageCaptureScenario.Result) = showPages("Closed", result)

    /**
     * The partial multi-page result is dropped, so this error looks the same as a single-capture
     * error.
     */
    override fun onError(exception: Exception, result: MultiPageImageCaptureScenario.Result) = onError(exception)

    /** The result's pages are read off the main thread. */
    private fun showPages(what: String, result: MultiPageImageCaptureScenario.Result) {
        // Only the page count is taken on the worker thread, and the dialog is posted back to the
        // UI thread because views may only be touched there.
        Thread { result.getPages().size.let { runOnUiThread { show("$what with $it pages") } } }.start()
    }

    private fun show(message: String) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }

    companion object {
        /**
         * Key of the boolean extra that selects the multi-page scenario.
         */
        const val EXTRA_MULTI_PAGE = "multiPage"
    }
}
