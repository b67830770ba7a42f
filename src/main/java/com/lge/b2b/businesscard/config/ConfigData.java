/*
 * A plain holder for one settings row: its title, optional subtitle and tap action.
 */
package com.lge.b2b.businesscard.config;

import android.view.View;

public class ConfigData {

    public String title;
    public String sub_title;
    public View.OnClickListener onClickListener;

}
