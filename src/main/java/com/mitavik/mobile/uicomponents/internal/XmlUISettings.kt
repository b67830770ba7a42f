/*
 * Reads the texts and resource ids that a capture view shows from its XML layout attributes, and
 * falls back to the library's bundled resources for any attribute left unset. loadXmlUISettings
 * opens the CaptureView styled attributes once and reads each entry through two local helpers. It
 * packs the results into an immutable XmlUISettings tree split into camera, image and multi-page
 * groups. The TypedArray is recycled in a finally block, so every read must finish inside the try.
 * Most fields end up as plain strings, while three fields keep raw resource ids.
 */
package com.mitavik.mobile.uicomponents.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import com.mitavik.mobile.uicomponents.R

/**
 * Holds only resolved values and ids, with no reference back to the TypedArray or Context, so an
 * instance stays usable after loading returns.
 */
class XmlUISettings(
    val camera: Camera,
    val image: Image,
    val multiPageImage: MultiPageImage
) {

    /**
     * Texts for the camera permission flow: a tip for missing permission, plus a title, a message
     * and two buttons for each of the rationale and settings dialogs.
     */
    class Camera(
        val needPermissionTipTitle: String,
        val needPermissionTipMessage: String,
        val dialogPermissionRationalePositiveButton: String,
        val dialogPermissionRationaleNegativeButton: String,
        val dialogPermissionRationaleTitle: String,
        val dialogPermissionRationaleMessage: String,
        val dialogPermissionSettingsPositiveButton: String,
        val dialogPermissionSettingsNegativeButton: String,
        val dialogPermissionSettingsTitle: String,
        val dialogPermissionSettingsMessage: String
    )

    /**
     * Each tip is the layout's value when that attribute is set, otherwise the library default
     * string.
     */
    class Image(
        val lookingForDocumentTip: String,
        val moveCloserTip: String,
        val dontMoveTip: String
    )

    /**
     * Mostly display strings, but three Int fields carry resource ids instead of text.
     * cameraNumberOfCapturedPages is a plurals id and editorCurrentDocumentIndexRes is a string
     * id. cameraNumberOfCapturedPagesFixedCount holds whatever id getReferenceAttr yields, which
     * by default is a string resource id, not a page count.
     */
    class MultiPageImage(
        val cropScreenTitle: String,
        val cropAutoCropButton: String,
        val cropCancelButton: String,
        val cropAcceptButton: String,
        val cameraNumberOfCapturedPagesFixedCount: Int,
        @PluralsRes val cameraNumberOfCapturedPages: Int,
        val editorAddPageButton: String,
        val editorNextDocumentButton: String,
        val editorDoneButton: String,
        @StringRes val editorCurrentDocumentIndexRes: Int,
        val editorDeleteAllWarningTitle: String,
        val editorDeleteAllWarningMessage: String,
        val editorDeleteAllWarningPositiveButton: String,
        val editorDeleteAllWarningNegativeButton: String,
        val editorDeletePageWarningTitle: String,
        val editorDeletePageWarningMessage: String,
        val editorDeletePageWarningPositiveButton: String,
        val editorDeletePageWarningNegativeButton: String,
        val editorErrorTitle: String,
        val editorErrorMessage: String,
        val editorAddMorePages: String,
        val editorRetake: String,
        val editorDeletePage: String,
        val editorDeleteAll: String,
        val editorPageDeleted: String,
        val previewTitle: String
    )

}

/**
 * Lint's Recycle check is suppressed here; the TypedArray is recycled in the finally block below,
 * on normal return and on exception alike.
 */
@SuppressLint("Recycle")
internal fun loadXmlUISettings(context: Context, attrs: AttributeSet?): XmlUISettings {
    // When attrs is null, for example when the view is constructed in code without a layout, no
    // TypedArray is obtained and attributes stays null, so both helpers fall back to the default
    // for every field.
    val attributes: TypedArray? = attrs?.run { context.obtainStyledAttributes(this, R.styleable.CaptureView) }
    // The try covers every read, so an exception from any lookup, such as
    // Resources.NotFoundException for a missing default string, still reaches the recycle in
    // finally.
    try {
        // Local extension on a nullable TypedArray, so a missing array and an unset attribute take
        // the same path. Example: if the layout sets ics_dont_move_tip to "Hold still", getString
        // returns that text. If the attribute is absent, getString returns null and the default
        // string is loaded through context instead.
        fun TypedArray?.getStringAttr(attributeIndex: Int, defaultValue: Int): String {
            // The elvis covers two nulls: the safe call gives null when there is no array, and
            // getString gives null when the attribute is not defined in the layout.
            return this?.getString(attributeIndex) ?: context.getString(defaultValue)
        }

        // Returns an id rather than resolved text; no resource is loaded here, so the default id
        // is passed on as is without being looked up.
        fun TypedArray?.getReferenceAttr(attributeIndex: Int, defaultResourceId: Int): Int {
            // getResourceId already returns defaultResourceId when the attribute is unset or is
            // not a resource reference; the trailing elvis only handles a null array. Example:
            // with no attrs, cameraNumberOfCapturedPages gets
            // R.plurals.uic_mpics_camera_number_of_captured_pages.
            return this?.getResourceId(attributeIndex, defaultResourceId) ?: defaultResourceId
        }

        // Each field pairs one CaptureView styleable index with one default resource. Adding a
        // setting needs an entry in the styleable, a default resource, a constructor parameter and
        // one line here, because each index must exist in the generated R class.
        return XmlUISettings(
            camera = XmlUISettings.Camera(
                needPermissionTipTitle = attributes.getStringAttr(R.styleable.CaptureView_camera_need_permission_tip_title, R.string.uic_camera_need_permission_tip_title),
                needPermissionTipMessage = attributes.getStringAttr(R.styleable.CaptureView_camera_need_permission_tip_message, R.string.uic_camera_need_permission_tip_message),
                dialogPermissionRationalePositiveButton = attributes.getStringAttr(R.styleable.CaptureView_camera_dialog_permission_rationale_positive_button, R.string.uic_camera_dialog_permission_rationale_positive_button),
                dialogPermissionRationaleNegativeButton = attributes.getStringAttr(R.styleable.CaptureView_camera_dialog_permission_rationale_negative_button, R.string.uic_camera_dialog_permission_rationale_negative_button),
                dialogPermissionRationaleTitle = attributes.getStringAttr(R.styleable.CaptureView_camera_dialog_permission_rationale_title, R.string.uic_camera_dialog_permission_rationale_title),
                dialogPermissionRationaleMessage = attributes.getStringAttr(R.styleable.CaptureView_camera_dialog_permission_rationale_message, R.string.uic_camera_dialog_permission_rationale_message),
                dialogPermissionSettingsPositiveButton = attributes.getStringAttr(R.styleable.CaptureView_camera_dialog_permission_settings_positive_button, R.string.uic_camera_dialog_permission_settings_positive_button),
                dialogPermissionSettingsNegativeButton = attributes.getStringAttr(R.styleable.CaptureView_camera_dialog_permission_settings_negative_button, R.string.uic_camera_dialog_permission_settings_negative_button),
                dialogPermissionSettingsTitle = attributes.getStringAttr(R.styleable.CaptureView_camera_dialog_permission_settings_title, R.string.uic_camera_dialog_permission_settings_title),
                dialogPermissionSettingsMessage = attributes.getStringAttr(R.styleable.CaptureView_camera_dialog_permission_settings_message, R.string.uic_camera_dialog_permission_settings_message),
            ),
            image = XmlUISettings.Image(
                lookingForDocumentTip = attributes.getStringAttr(R.styleable.CaptureView_ics_looking_for_document_tip, R.string.uic_ics_looking_for_document_tip),
                moveCloserTip = attributes.getStringAttr(R.styleable.CaptureView_ics_move_closer_tip, R.string.uic_ics_move_closer_tip),
                dontMoveTip = attributes.getStringAttr(R.styleable.CaptureView_ics_dont_move_tip, R.string.uic_ics_dont_move_tip)
            ),
            multiPageImage = XmlUISettings.MultiPageImage(
                cropScreenTitle = attributes.getStringAttr(R.styleable.CaptureView_mpics_crop_screen_title, R.string.uic_mpics_crop_edit),
                cropAutoCropButton = attributes.getStringAttr(R.styleable.CaptureView_mpics_crop_auto_crop_button, R.string.uic_mpics_crop_auto),
                cropCancelButton = attributes.getStringAttr(R.styleable.CaptureView_mpics_crop_cancel_button, R.string.uic_mpics_crop_cancel),
                cropAcceptButton = attributes.getStringAttr(R.styleable.CaptureView_mpics_crop_accept_button, R.string.uic_mpics_crop_accept),
                cameraNumberOfCapturedPagesFixedCount = attributes.getReferenceAttr(R.styleable.CaptureView_mpics_camera_number_of_captured_pages_fixed_count, R.string.uic_mpics_camera_number_of_captured_pages_fixed_count),
                cameraNumberOfCapturedPages = attributes.getReferenceAttr(R.styleable.CaptureView_mpics_camera_number_of_captured_pages, R.plurals.uic_mpics_camera_number_of_captured_pages),
                editorAddPageButton = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_add_page_button, R.string.uic_mpics_editor_add_page_button),
                editorNextDocumentButton = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_next_document_button, R.string.uic_mpics_editor_next_document_button),
                editorDoneButton = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_done_button, R.string.uic_mpics_editor_done_button),
                editorCurrentDocumentIndexRes = attributes.getReferenceAttr(R.styleable.CaptureView_mpics_editor_current_document_index, R.string.uic_mpics_editor_current_document_index),
                editorDeleteAllWarningTitle = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_delete_all_warning_title, R.string.uic_mpics_editor_delete_all_warning_title),
                editorDeleteAllWarningMessage = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_delete_all_warning_message, R.string.uic_mpics_editor_delete_all_warning_message),
                editorDeleteAllWarningPositiveButton = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_delete_all_warning_positive_button, R.string.uic_mpics_editor_delete_all_warning_positive_button),
                editorDeleteAllWarningNegativeButton = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_delete_all_warning_negative_button, R.string.uic_mpics_editor_delete_all_warning_negative_button),
                editorDeletePageWarningTitle = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_delete_page_warning_title, R.string.uic_mpics_editor_delete_page_warning_title),
                editorDeletePageWarningMessage = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_delete_page_warning_message, R.string.uic_mpics_editor_delete_page_warning_message),
                editorDeletePageWarningPositiveButton = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_delete_page_warning_positive_button, R.string.uic_mpics_editor_delete_page_warning_positive_button),
                editorDeletePageWarningNegativeButton = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_delete_page_warning_negative_button, R.string.uic_mpics_editor_delete_page_warning_negative_button),
                editorErrorTitle = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_error_title, R.string.uic_mpics_editor_error_title),
                editorErrorMessage = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_error_button, R.string.uic_mpics_editor_error_button),
                editorAddMorePages = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_add_more_pages, R.string.uic_mpics_editor_add_more_pages),
                editorRetake = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_retake, R.string.uic_mpics_editor_retake),
                editorDeletePage = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_delete_page, R.string.uic_mpics_editor_delete_page),
                editorDeleteAll = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_delete_all, R.string.uic_mpics_editor_delete_all),
                editorPageDeleted = attributes.getStringAttr(R.styleable.CaptureView_mpics_editor_page_deleted, R.string.uic_mpics_editor_page_deleted),
                previewTitle = attributes.getStringAttr(R.styleable.CaptureView_mpics_preview_title, R.string.uic_mpics_preview_title),
            )
        )
    } finally {
        // Recycling hands the array back for reuse, so it must not be read afterwards; the safe
        // call skips this step when no array was obtained because attrs was null.
        attributes?.recycle()
    }
}
