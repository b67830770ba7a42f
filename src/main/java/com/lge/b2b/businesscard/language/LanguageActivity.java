/*
 * Shows the app language choices, Korean and English, as a one-line list. Each entry carries its
 * own click action. The action stores the chosen code in AppSharedPreferences and then restarts
 * the app at LauncherActivity in a fresh task, so every screen is rebuilt in the new language. The
 * adapter reads straight from the activity's item list, which onCreate fills before it attaches
 * the adapter.
 */
package com.lge.b2b.businesscard.language;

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
import com.lge.b2b.businesscard.launcher.LauncherActivity;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;
import com.lge.b2b.businesscard.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

public class LanguageActivity extends BaseActivity {

    RecyclerView recyclerview;
    LanguageAdapter languageAdapter;
    /**
     * Filled once in onCreate and never changed later, so the adapter's item count stays at two.
     */
    List<LanguageData> item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        setTitle(getString(R.string.str_title_lan));
        setButtonLeft();

        item = new ArrayList<>();

        // Declared final so the anonymous listener can refer to it; the listener itself only reads
        // getApplicationContext.
        final LanguageData ko = new LanguageData();
        ko.title = getString(R.string.str_lan_ko);
        ko.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {//ko
                // The code is saved before the restart, so the launcher reads the new value when
                // it starts.
                AppSharedPreferences.setLanguage(getApplicationContext(), "ko");
                Intent intent = new Intent(LanguageActivity.this, LauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // CLEAR_TASK takes effect only together with NEW_TASK; the two together drop every
                // existing screen, so no activity stays in the old language.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Finishing here removes this screen even if the task is not cleared.
                finish();
            }
        };
        item.add(ko);

        LanguageData en = new LanguageData();
        en.title = getString(R.string.str_lan_en);
        en.onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {//en
                AppSharedPreferences.setLanguage(getApplicationContext(), "en");
                Intent intent = new Intent(LanguageActivity.this, LauncherActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        };
        item.add(en);

        // The adapter is attached after item is filled; attaching it earlier would read a null
        // list in getItemCount.
        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        languageAdapter = new LanguageAdapter();
        recyclerview.setAdapter(languageAdapter);
    }

    class LanguageAdapter extends RecyclerView.Adapter {
        public class LanguageHolder extends RecyclerView.ViewHolder {
            TextView txt_title;
            TextView txt_sub_title;

            LanguageHolder(View root) {
                super(root);
                txt_title = root.findViewById(R.id.txt_title);
                txt_sub_title = root.findViewById(R.id.txt_sub_title);

                // The shared row layout has a subtitle, but language entries have only a title, so
                // it is hidden for every row.
                txt_sub_title.setVisibility(View.GONE);
                TypefaceUtil.setFont(getApplicationContext(), txt_title, false );
                TypefaceUtil.setFont(getApplicationContext(), txt_sub_title, false );

            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_config, viewGroup, false );
            return new LanguageHolder( view );
        }

        public LanguageData getItem( int i ){
            return item.get(i);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

            LanguageHolder holder = (LanguageHolder)viewHolder;
            LanguageData data = getItem(i);

            // Each row takes its click action straight from the data, so the adapter needs no
            // click handling of its own.
            holder.itemView.setOnClickListener(data.onClickListener);
            holder.txt_title.setText(data.title);
        }

        @Override
        public int getItemCount() {
            return item.size();
        }
    }
}
