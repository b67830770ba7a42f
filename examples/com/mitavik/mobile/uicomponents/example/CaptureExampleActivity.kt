package com.mitavik.mobile.uicomponents.example

import android.app.AlertDialog
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.lge.b2b.businesscard.result.ImageOCRExtractionActivity
import com.mitavik.mobile.rtr.Engine
import com.mitavik.mobile.uicomponents.CaptureView
import com.mitavik.mobile.uicomponents.scenario.ImageCaptureScenario

/**
 * The camera UI library's example host: a CaptureView with a single-document capture scenario
 * over the SDK's engine, loaded with the app's licence. It shows what the scenario returns.
 */
class CaptureExampleActivity : FragmentActivity(), ImageCaptureScenario.Callback {

    private lateinit var captureView: CaptureView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureView = CaptureView(this)
        setContentView(captureView)
        try {
            val engine = Engine.load(this, ImageOCRExtractionActivity.licenseFileName)
            captureView.setCaptureScenario(ImageCaptureScenario(engine).apply { setCallback(this@CaptureExampleActivity) })
        } catch (e: Exception) {
            show(e.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        captureView.startCamera()
    }

    override fun onPause() {
        captureView.stopCamera()
        super.onPause()
    }

    override fun onImageCaptured(result: ImageCaptureScenario.Result) {
        val boundary = result.documentBoundary?.joinToString(" ") { "(${it.x}, ${it.y})" } ?: "none"
        show("Captured ${result.bitmap.width}x${result.bitmap.height}, boundary $boundary")
    }

    override fun onError(exception: Exception) {
        show(exception.toString())
    }

    private fun show(message: String) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }
}
