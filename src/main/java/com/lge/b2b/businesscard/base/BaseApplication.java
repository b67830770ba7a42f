/*
 * Keeps a static reference to the running application, loads four typefaces from assets at startup
 * and holds them in public fields, tracks the activity that callers register, and shows or hides
 * one shared progress dialog over that activity. showProgress builds the dialog on
 * mCurrentActivity, so setMainActivity must be called first. A dismiss by the user and a call to
 * dismissProgress both end in dismissProgress, which clears the held dialog so the next
 * showProgress builds a new one.
 */
package com.lge.b2b.businesscard.base;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;

public class BaseApplication extends Application {
    static BaseApplication uniqueInstance;

    public BaseActivity mCurrentActivity = null;
    public static synchronized BaseApplication  getInstance(){
        if(uniqueInstance == null){
            uniqueInstance = new BaseApplication();
        }
        return uniqueInstance;
    }
    private static synchronized void  setUniqueInstance(BaseApplication instance){
        uniqueInstance = instance;
    }



    @Override
    public void onCreate() {
        super.onCreate();


            mMedTypeFace_ko = Typeface.createFromAsset(getAssets(), "font/LGSmHaR_kr.ttf");
        mBoldTypeFace_ko = Typeface.createFromAsset(getAssets(), "font/LGSmHaB_kr.ttf");
        mMedTypeFace_en = Typeface.createFromAsset(getAssets(), "font/LG_Smart_Regular.ttf");
        mBoldTypeFace_en = Typeface.createFromAsset(getAssets(), "font/LG_Smart_Bold.ttf");


        // The static reference is set only after the typefaces are loaded, so anything that gets
        // the instance after this point finds the font fields filled.
        setUniqueInstance(BaseApplication.this);
    }


    public Typeface mMedTypeFace_ko;
    public Typeface mBoldTypeFace_ko;

    public Typeface mMedTypeFace_en;
    public Typeface mBoldTypeFace_en;


    /**
     * The activity stored here becomes the context of every progress dialog built later, and it
     * stays until it is replaced.
     */
    public void setMainActivity(BaseActivity activity) {
        this.mCurrentActivity = activity;
    }

    public BaseActivity getCurrentActivity() {
        return mCurrentActivity;
    }


    private BaseProgress baseProgress;

    public void showProgress() {
        showProgress(true);
    }

    public void showProgress(boolean cansel) {
        // Only one dialog is held at a time: while one is held, this call does nothing, and the
        // cancel flag it was given is ignored.
        if (baseProgress != null) {

        } else {

            baseProgress = new BaseProgress(mCurrentActivity);
            // A user cancel, possible when cansel is true, goes through dismissProgress, so the
            // field is cleared the same way as a dismiss made in code.
            baseProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissProgress();
                }
            });
            baseProgress.setCancelable(cansel);

            baseProgress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // If show throws, the field is reset, so a later call builds a fresh dialog instead of
            // returning early on a dialog that never appeared.
            try{
                baseProgress.show();
            }catch(Exception e){
                baseProgress = null;
            }
        }
    }

    public void dismissProgress(){
        // The held dialog is taken and the field cleared at once, so a showProgress that follows
        // shows a new dialog and the thread dismisses only this one.
        final BaseProgress progress = baseProgress;
        baseProgress = null;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    // The listener is removed before dismissing, so this dismiss does not call
                    // dismissProgress again through the listener set in showProgress.
                    progress.setOnDismissListener(null);
                    progress.dismiss();
                }
            }
        });
        thread.start();
    }
}
