/*
 * Provides a plain dialog whose only content is the dialog_progress layout. The default
 * constructor applies CustomDialogTheme, and the other constructors take the caller's theme or
 * cancel settings. BaseApplication builds it over the current activity and handles showing and
 * dismissing it.
 */
package com.lge.b2b.businesscard.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.lge.b2b.businesscard.R;

public class BaseProgress extends Dialog {


    public BaseProgress(@NonNull Context context) {
        super(context, R.style.CustomDialogTheme);
    }

    public BaseProgress(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected BaseProgress(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Dialog runs onCreate when it is first shown, so building an instance does not inflate the
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
    }


}
