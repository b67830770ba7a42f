/*
 * Shows a zoomed view of the area around a dragged vertex in a popup pinned to the top of the
 * screen. The constructor inflates the popup layout, sizes the window to the action bar height
 * plus any top inset, and makes it non-touchable so touches keep reaching the views underneath.
 * show opens the window and defers the first update until layout so the preview has a width; later
 * calls update directly, rebuilding the image matrix that centers the vertex. hide restores the
 * parent's system UI flags read in the constructor and dismisses the window.
 */
package com.mitavik.mobile.uicomponents.internal.ui.cropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.widget.PopupWindowCompat;

import com.mitavik.mobile.uicomponents.R;
import com.mitavik.mobile.uicomponents.internal.utils.SdkVersionUtils;

/**
 * PopupWindow preview implementation.
 */
@SuppressWarnings({"deprecation", "PointlessArithmeticExpression"})
public class VertexDraggablePopupWindow implements VertexDraggablePreview {

    // A 1×1 default keeps the scale division in update defined until setImageBitmap supplies the
    // real size.
    private static final SizeF NO_SIZE = new SizeF(1, 1);

    private final Context context;
    private final View parent;
    private final PopupWindow window;
    private final CropEdgesView cropEdgesView;

    // Flags read from the parent at construction; hide writes them back, replacing whatever was
    // set in between.
    private int systemUiVisibility = 0;
    private SizeF imageSize = NO_SIZE;
    private int topInset;
    private int actionBarHeight;

    public VertexDraggablePopupWindow(@NonNull Context context, @NonNull View parent) {
        this.context = context;
        this.parent = parent;
        systemUiVisibility = this.parent.getSystemUiVisibility();

        final LayoutInflater inflater = LayoutInflater.from(this.context);
        // Inflation needs a ViewGroup for layout params, so a plain View parent falls back to its
        // own parent; attachToRoot is false, so the content is never added to it.
        final ViewGroup root = (parent instanceof ViewGroup) ? (ViewGroup) parent : (ViewGroup) parent.getParent();
        @SuppressWarnings("ConstantConditions") final View popupView = inflater.inflate(R.layout.uic_crop_popup_window_vertex_draggable, root, false);

        cropEdgesView = popupView.findViewById(R.id.preview);

        // Throws IllegalStateException when the layout lacks the preview view.
        if (cropEdgesView == null) {
            throw new IllegalStateException("Popup window view has missing children");
        }

        window = new PopupWindow(this.context, null, 0, R.style.VertexDraggablePopupWindowStyle);
        window.setContentView(popupView);
        window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        final TypedValue tv = new TypedValue();
        final DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        this.context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, dm);

        // Starts with no inset; applyTopInset later grows the height.
        topInset = 0;
        window.setHeight(actionBarHeight + topInset);

        // Not focusable and not touchable, so the popup never takes focus and drags keep reaching
        // the crop view below.
        window.setFocusable(false);
        window.setTouchable(false);

        window.setSplitTouchEnabled(false);
        window.setOutsideTouchable(false);

        PopupWindowCompat.setOverlapAnchor(window, true);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // On Lollipop MR1 and later the window is not attached in the decor and not clipped,
        // letting it extend under the status bar; older versions keep clipping on.
        if (SdkVersionUtils.hasLollipopMR1()) {
            window.setAttachedInDecor(false);
            window.setClippingEnabled(false);
        } else {
            window.setClippingEnabled(true);
        }

    }

    // The inset is added to the window height and also shifts the vertical centering in update.
    public void applyTopInset(int systemWindowInsetTop) {
        topInset = systemWindowInsetTop;
        window.setHeight(actionBarHeight + topInset);
    }

    public void setImageBitmap(@NonNull Bitmap imageBitmap) {
        this.imageSize = new SizeF(imageBitmap.getWidth(), imageBitmap.getHeight());
        cropEdgesView.setBackgroundResource(android.R.color.white);
        cropEdgesView.setImageBitmap(imageBitmap);
    }

    @Override
    public void show(@NonNull final CropEdges cropEdges, @NonNull final Vertex vertex) {
        if (!window.isShowing()) {
            // LOW_PROFILE replaces all other visibility flags while the preview is open.
            parent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            final ViewTreeObserver observer = window.getContentView().getViewTreeObserver();
            if (observer.isAlive()) {
                // Before the first layout the preview width is 0, which would make the scale 0, so
                // the first update waits for the pre-draw pass; the listener removes itself so it
                // runs once.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (observer.isAlive()) {
                            observer.removeOnPreDrawListener(this);
                        }
                        update(cropEdges, vertex);
                        return true;
                    }
                });
            }
            window.showAtLocation(parent, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            update(cropEdges, vertex);
        }
    }

    @SuppressWarnings("WeakerAccess")
    /*package*/ void update(@NonNull CropEdges cropEdges, @NonNull Vertex vertex) {
        // Twice the scale that fits the image width to the preview width; a 1080 px preview with a
        // 2160 px image gives 1.0.
        final float scale = 2f * cropEdgesView.getWidth() / imageSize.getWidth();
        final Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Places the vertex at the horizontal center and at the midpoint between topInset and the
        // view's bottom; with scale 1.0 and a 1080 px view, a vertex at x 1000 gets dx = 540 -
        // 1000 = -460.
        final float dx = cropEdgesView.getWidth() / 2f - vertex.x() * scale;
        final float dy = (cropEdgesView.getHeight() + topInset) / 2f - vertex.y() * scale;
        matrix.postTranslate(dx, dy);

        cropEdgesView.setImageMatrix(matrix);
        cropEdgesView.setCropEdges(cropEdges);
        // Redraws on the next animation frame rather than immediately.
        ViewCompat.postInvalidateOnAnimation(cropEdgesView);
    }

    @Override
    public void hide() {
        parent.setSystemUiVisibility(systemUiVisibility);
        window.dismiss();
    }

}
