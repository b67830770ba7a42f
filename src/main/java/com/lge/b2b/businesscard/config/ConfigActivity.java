/*
 * Shows the settings screen as a vertical list of tappable rows. onCreate fills the activity's
 * item list with ConfigData entries, one per row in display order, each with a title, an optional
 * subtitle and the action to run on tap. The inner ConfigAdapter reads that same list by position:
 * getItemCount returns its size, and onBindViewHolder copies an entry onto a reused ConfigHolder.
 * The list is filled before the adapter is attached to the RecyclerView.
 */
package com.lge.b2b.businesscard.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.language.LanguageActivity;
import com.lge.b2b.businesscard.language.OCRLanguageActivity;
import com.lge.b2b.businesscard.login.ChangePasswordActivity;
import com.lge.b2b.businesscard.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

public class ConfigActivity extends BaseActivity {

    ConfigAdapter configAdapter;
    /**
     * Backs the adapter. The order of this list is the order of the rows on screen.
     */
    List<ConfigData> item;
    RecyclerView recyclerview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        setTitle(getString(R.string.str_title_config));
        setButtonLeft();

        item = new ArrayList<>();

        {
            ConfigData configData = new ConfigData();
            configData.title = getString(R.string.str_config_lan);
            configData.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ConfigActivity.this, LanguageActivity.class);
                    startActivity(intent);
                }
            };
            item.add(configData);
        }

        {
            ConfigData configData = new ConfigData();
            configData.title = getString(R.string.str_config_lan_ocr);
            configData.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ConfigActivity.this, OCRLanguageActivity.class);
                    startActivity(intent);
                }
            };
            item.add(configData);
        }

        {
            ConfigData configData = new ConfigData();
            configData.title = getString(R.string.str_config_logout);
            configData.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // logout() is not defined in this class, so it comes from BaseActivity. This
                    // row does nothing else.
                    logout();
                }
            };
            item.add(configData);
        }

        {
            ConfigData configData = new ConfigData();
            configData.title = getString(R.string.str_config_change_password);
            configData.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentChangePassword = new Intent(ConfigActivity.this, ChangePasswordActivity.class);
                    // Passes the boolean extra "save_password" as true to the screen it opens.
                    intentChangePassword.putExtra("save_password", true);
                    startActivity(intentChangePassword);
                }
            };
            item.add(configData);
        }

        {
            ConfigData configData = new ConfigData();
            configData.title = getString(R.string.str_config_copyright);
            // Only this row sets a subtitle, so it is the only row whose second text line is made
            // visible.
            configData.sub_title = "Powered by MITAVIK OCR technology\nMITAVIK Mobile Capture SDK © 2019 MITAVIK. All rights reserved..";
            // The listener is empty, so tapping this row starts nothing.
            configData.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            };
            item.add(configData);
        }

        // The item list is already complete at this point, so the adapter sees all five rows as
        // soon as it is attached.
        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        configAdapter = new ConfigAdapter();
        recyclerview.setAdapter(configAdapter);

    }

    /**
     * Uses the raw Adapter type, so onBindViewHolder receives a plain ViewHolder and has to cast
     * it. The cast holds because every holder comes from onCreateViewHolder.
     */
    class ConfigAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

            // With attachToRoot false, the parent only supplies layout params. The RecyclerView
            // adds the row view itself.
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_config, viewGroup, false);
            return new ConfigHolder(v);
        }

        public ConfigData getItem(int position) {
            return item.get(position);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

            ConfigHolder holder = (ConfigHolder) viewHolder;

            ConfigData data = getItem(i);

            // Holders are reused across positions, so the listener and the text are set again on
            // every bind.
            holder.itemView.setOnClickListener(data.onClickListener);
            holder.txt_title.setText(data.title);

            // Both branches set visibility. A recycled holder that last showed a subtitle must be
            // hidden again for a row that has none.
            if (data.sub_title == null) {
                holder.txt_sub_title.setVisibility(View.GONE);
            } else {
                holder.txt_sub_title.setVisibility(View.VISIBLE);
                holder.txt_sub_title.setText(data.sub_title);
            }

        }

        @Override
        public int getItemCount() {
            return item.size();
        }

        public class ConfigHolder extends RecyclerView.ViewHolder {

            TextView txt_title;
            TextView txt_sub_title;

            ConfigHolder(@NonNull View itemView) {

                super(itemView);

                txt_title = itemView.findViewById(R.id.txt_title);
                txt_sub_title = itemView.findViewById(R.id.txt_sub_title);

                // Starts hidden, and onBindViewHolder decides for each row.
                txt_sub_title.setVisibility(View.GONE);

                // getApplicationContext() belongs to the outer activity. It is reachable because
                // ConfigHolder and ConfigAdapter are inner, non-static classes.
                TypefaceUtil.setFont(getApplicationContext(), txt_title, false);
                TypefaceUtil.setFont(getApplicationContext(), txt_sub_title, false);
            }
        }
    }

}
