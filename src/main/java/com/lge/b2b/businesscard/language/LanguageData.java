/*
 * Plain holder for one app language row: its label and click action.
 */
package com.lge.b2b.businesscard.language;

import android.view.View;

/***  언어 설정 */
public class LanguageData {
    public String title;
    public View.OnClickListener onClickListener;
}
