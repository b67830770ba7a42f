/*
 * Lets the user pick which OCR languages are on for the current user, with at most two checked at
 * once. setOcrLan loads the rows from DBmanager for UserProfile's userId and counts the checked
 * ones into nCheckCount. Row 0 is locked: its checkbox is disabled, an overlay covers it, and
 * clicks on it are ignored. A tap on any other row goes through update, which enforces the limit.
 * dbUpdate then flips the row and keeps nCheckCount in step. It stores the change in preferences
 * and the database, and finally redraws the list.
 */
package com.lge.b2b.businesscard.language;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.provider.DBmanager;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;
import com.lge.b2b.businesscard.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

public class OCRLanguageActivity extends BaseActivity {

    RecyclerView recyclerview;
    OCRLanguageAdapter ocrLanguageAdapter;
    List<OCRLanguageData> item;
    /**
     * Number of checked rows in item; update compares it with 2 before it lets another row be
     * checked.
     */
    int nCheckCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocrlanguage);
        setTitle(getString(R.string.str_title_ocr_lan));
        setButtonLeft();

        setOcrLan();

        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        ocrLanguageAdapter = new OCRLanguageAdapter();
        recyclerview.setAdapter(ocrLanguageAdapter);
    }


    private void setOcrLan() {

        item = new ArrayList<>();
        DBmanager dBmanager = new DBmanager( getApplicationContext());
        // Replaces the empty list built above with the user's stored rows; the database handle is
        // closed straight after the read.
        item = dBmanager.getOcrData( getApplicationContext(), UserProfile.getInstance().userId );
        dBmanager.close();

        // Counts the rows that start checked, so the limit holds from the first tap.
        for( OCRLanguageData ocrLanguageData : item ){
            if( ocrLanguageData.isCheck )
                nCheckCount++;
        }

    }


    class OCRLanguageAdapter extends RecyclerView.Adapter {
        public class OCRLanguageHolder extends RecyclerView.ViewHolder {
            TextView txt_title;
            CheckBox checkbox;
            LinearLayout layout_disable;

            OCRLanguageHolder(View root) {
                super(root);
                txt_title = root.findViewById(R.id.txt_title);
                checkbox = root.findViewById(R.id.checkbox);
                layout_disable = root.findViewById(R.id.layout_disable);

                TypefaceUtil.setFont(getApplicationContext(), txt_title, false);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_ocr_language, viewGroup, false);
            return new OCRLanguageHolder(view);
        }

        public OCRLanguageData getItem(int i) {
            return item.get(i);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

            final OCRLanguageHolder holder = (OCRLanguageHolder) viewHolder;

            // The position is stored on the view because the click listener reads it at click
            // time, after the holder may have been rebound.
            holder.itemView.setTag(i);

            // Row 0 cannot be changed: its checkbox is disabled and the overlay shown. Both
            // branches are set because holders are reused between rows.
            if( i == 0 ) {
                holder.checkbox.setEnabled( false );
                holder.layout_disable.setVisibility( View.VISIBLE);
            } else {
                holder.checkbox.setEnabled(true);
                holder.layout_disable.setVisibility( View.GONE);
            }

            final OCRLanguageData data = getItem(i);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int j = (int) v.getTag();

                    // Row 0 is ignored here too, since the row itself stays clickable.
                    if ( j == 0 )
                        return;

                    update(j);
                }
            });

            holder.txt_title.setText(data.title);
            holder.checkbox.setChecked(data.isCheck);
            // The checkbox gets its own tag and listener, because a tap on it does not reach the
            // row's listener.
            holder.checkbox.setTag(i);
            holder.checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int j = (int) v.getTag();

                    if( j == 0 )
                        return;

                    update(j);
                }
            });
        }

        @Override
        public int getItemCount() {
            return item.size();
        }

        private void update(int j) {

            OCRLanguageData ocrLanguageData = getItem(j);
            // Example: with two rows checked, tapping an unchecked row shows the error and changes
            // nothing, while tapping a checked row is allowed and leaves one checked.
            if (nCheckCount == 2 && ocrLanguageData.isCheck == false) {

                showErrorAlert(getString(R.string.str_config_lan_ocr_error_msg));
                // A clicked CheckBox toggles itself, so rebinding restores it to data.isCheck
                // after a refused tap.
                notifyDataSetChanged();
                return;
            }
            // The progress shown here is dismissed in dbUpdate.onPostExecute.
            showProgress();
            new dbUpdate().execute(j);
        }
    }

    class dbUpdate extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {

            // The position passed by update, always a row other than 0.
            int i = (int) objects[0];

            OCRLanguageData ocrLanguageData = item.get(i);
            // The flip and the count change happen together, so nCheckCount keeps matching the
            // checked rows.
            ocrLanguageData.isCheck = !ocrLanguageData.isCheck;

            if (ocrLanguageData.isCheck) {
                nCheckCount++;
            } else {
                nCheckCount--;
            }

            item.set(i, ocrLanguageData);

            // Stored on every toggle, whether the row was checked or unchecked.
            AppSharedPreferences.setPrevOCRSelectLanguage(getApplicationContext(), ocrLanguageData.ocr_language_code);

            DBmanager dBmanager = new DBmanager(getApplicationContext());
            // Writes the new checked state for this user and language code, so setOcrLan reads it
            // back next time.
            dBmanager.updateOcr(getApplicationContext(), UserProfile.getInstance().userId, ocrLanguageData.ocr_language_code, ocrLanguageData.isCheck);
            dBmanager.close();

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            dismissProgress();
            // Redraws every row from item, so checkboxes show the state just saved.
            ocrLanguageAdapter.notifyDataSetChanged();
        }
    }
}
