/*
 * Builds a form row for one card field. It inflates a title, a required-item marker, an editable
 * value, a read-only scrolling value, a menu button and a campaign-year button. initView hides
 * every optional part, and each setter shows only what it needs. setValue and setValueEtc switch
 * which value view is visible. setCampaignYear with an event hides both value views and the menu
 * and shows the campaign block. getValue and getValueEtc each read their own view no matter which
 * one is visible.
 */
package com.lge.b2b.businesscard.base;

import android.content.Context;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lge.b2b.businesscard.R;

public class BaseCardInputResultView extends LinearLayout {
    public BaseCardInputResultView(Context context) {
        super(context);
        initView();
    }

    public BaseCardInputResultView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BaseCardInputResultView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public BaseCardInputResultView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    TextView txt_title;
    TextView txt_critical_items;
    EditText txt_value;
    public TextView txt_value_etc;
    ImageButton btn_menu;

    LinearLayout layout_campaign;
    Button btn_campaign_year;
    TextView txt_campaign_year_title;
    /**
     * Every constructor runs this. The layout is attached to this view, and the marker, campaign
     * block, extra value and menu button start hidden.
     */
    private void initView(){
        LayoutInflater.from(getContext()).inflate(R.layout.item_result_card, this, true);
        txt_title = findViewById(R.id.txt_title);
        txt_critical_items = findViewById(R.id.txt_critical_items);
        txt_critical_items.setVisibility(View.GONE);


        layout_campaign = findViewById(R.id.layout_campaign);
        layout_campaign.setVisibility(View.GONE);

        btn_campaign_year = findViewById(R.id.btn_campaign_year);
        btn_campaign_year.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event field is read at click time, so a handler registered later through
                // setCampaignYear is used. With none registered, a click does nothing.
                if(mOnCampaignButtonEvent != null){
                    mOnCampaignButtonEvent.OnClick();
                }
            }
        });

        txt_value = findViewById(R.id.txt_value);
        txt_value_etc = findViewById(R.id.txt_value_etc);
        txt_value_etc.setVisibility(View.GONE);
        btn_menu = findViewById(R.id.btn_menu);
        btn_menu.setVisibility(View.GONE);
    }

    public void setTitle(String title){
        txt_title.setText(title);
    }
    public void setValue(String value){
        txt_value.setText(value);
        txt_value.setVisibility(View.VISIBLE);
        txt_value_etc.setVisibility(View.GONE);
    }
    /**
     * Long text scrolls inside the fixed 100dp box that setEtcLayoutValue gives this view.
     */
    public void setValueEtc(String value){
        txt_value_etc.setText(value);
        txt_value_etc.setVisibility(View.VISIBLE);
        txt_value_etc.setMovementMethod(new ScrollingMovementMethod());
        txt_value.setVisibility(View.GONE);
        setEtcLayoutValue();
    }

    public String getValue(){
        return txt_value.getText().toString();
    }
    public String getValueEtc(){
        return txt_value_etc.getText().toString();
    }

    /**
     * Only the button label changes here, and getCampaignYear reads that label back.
     */
    public void setCampaignYear(String value){
        btn_campaign_year.setText(value);
    }

    public String getCampaignYear(){
        return btn_campaign_year.getText().toString();
    }

    /**
     * All filters on the edit field are replaced by this single length limit.
     */
    public void setMaxLength(int length){
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(length);
        txt_value.setFilters(FilterArray);
    }

    public void setCriticalItem(){
        txt_critical_items.setVisibility(View.VISIBLE);
    }
    public void setValueHint(String hint){
        txt_value.setHint(hint);
    }
    /**
     * Only the edit field and campaign button are affected. The menu button keeps its own enabled
     * state.
     */
    public void setValueEnabled(boolean en){
        txt_value.setEnabled(en);
        btn_campaign_year.setEnabled(en);

    }
    /**
     * Passing a listener also shows the button, which initView hid.
     */
    public void setMenuListener( View.OnClickListener listener ){
        btn_menu.setVisibility(View.VISIBLE);
        btn_menu.setOnClickListener(listener);
    }

    public void setMenuListener( boolean isFixed,  View.OnClickListener listener ){
        // A fixed item keeps the button visible but disabled.
        if(isFixed){
            btn_menu.setEnabled(false);
        }else{
            btn_menu.setEnabled(true);
        }

        setMenuListener(listener);
    }
    public void setEtcLayout(){
        // Sizes are given in dp and converted to pixels. At a density of 3.0 the padding is 15px,
        // and the equal minimum and maximum heights fix the box at 300px.
        float density = getContext().getResources().getDisplayMetrics().density;
        int padding = (int) (5 * density);
        txt_value.setBackground(getResources().getDrawable(R.drawable.sh_etc_board));
        txt_value.setPadding(padding, padding, padding, padding);

        int height = (int) (100 * density);
        txt_value.setMinHeight(height);
        txt_value.setMaxHeight(height);
    }

    private void setEtcLayoutValue(){
        float density = getContext().getResources().getDisplayMetrics().density;
        int padding = (int) (5 * density);
        txt_value_etc.setBackground(getResources().getDrawable(R.drawable.sh_etc_board));
        txt_value_etc.setPadding(padding, padding, padding, padding);

        // This cast requires the view's parent in the layout to be a LinearLayout. The height goes
        // on the layout params so it stays fixed at 100dp whatever the text length.
        LinearLayout.LayoutParams param = (LayoutParams) txt_value_etc.getLayoutParams();
        int height = (int) (100 * density);
        param.height = height;
        txt_value_etc.setLayoutParams(param);
    }

    public interface OnCampaignButtonEvent{
        public void OnClick();
    }
    OnCampaignButtonEvent mOnCampaignButtonEvent;
    /**
     * A later setValue shows the edit field again but leaves the campaign block visible.
     */
    public void setCampaignYear(OnCampaignButtonEvent event){
        this.mOnCampaignButtonEvent = event;
        layout_campaign.setVisibility(View.VISIBLE);
        txt_value.setVisibility(View.GONE);
        txt_value_etc.setVisibility(View.GONE);
        btn_menu.setVisibility(View.GONE);
    }
}
