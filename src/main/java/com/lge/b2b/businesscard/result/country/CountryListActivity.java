/*
 * Lets the user pick a country from the profile's country list, grouped by region, and returns the
 * chosen name to the caller under the "country" extra. onCreate first builds a list of distinct
 * regions and a region-to-countries map from UserProfile's countryList. It then binds the regions
 * to a spinner and the selected region's countries to a RecyclerView. Choosing a spinner entry
 * replaces selectedRegion and refreshes the list. setSpinnerData preselects the region holding the
 * "selectedCountry" intent extra, or the first region otherwise, and tapping a row sets RESULT_OK
 * and finishes.
 */
package com.lge.b2b.businesscard.result.country;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryListActivity extends BaseActivity {
    RecyclerView recyclerview;
    CountryListAdapter countryListAdapter;
    Spinner spinner;

    /**
     * Distinct region names in first-seen order; a spinner position indexes straight into this
     * list because the ArrayAdapter wraps this same list.
     */
    List<String> regions = null;
    /**
     * Region name to its country names in countryList order; a country listed under two regions
     * appears in both lists.
     */
    Map<String, List<String>> item;
    /**
     * Key into item that the adapter reads on every count and bind; it must name an existing key
     * whenever the list is laid out, since item.get(selectedRegion) is used without a null check.
     */
    String selectedRegion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);
        setTitle(getString(R.string.str_country));
        setButtonLeft();

        regions  = new ArrayList<>();
        item = new HashMap<>();

        // Both builders must run before the spinner and list adapters are created, because the
        // spinner adapter wraps regions and the list adapter reads item.
        makeRegions();
        makeCountrys();

        spinner = findViewById(R.id.spinner);

        ArrayAdapter<String>adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, regions);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position maps directly to regions, because the spinner's adapter was built
                // on this list in the same order.
                selectedRegion = regions.get(position);
                countryListAdapter.notifyDataSetChanged();

            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        countryListAdapter = new CountryListAdapter();

        recyclerview.setAdapter(countryListAdapter);

        // Runs after the adapter is attached, so selectedRegion holds a real key before the list
        // is first laid out.
        setSpinnerData();

    }

    /**
     * Scans every region's countries for an exact match with the extra and stops at the first hit
     * in HashMap iteration order, then finds that region's spinner index. For example, with
     * regions [Asia, Europe] and "France" listed under Europe, selectedRegion becomes Europe and
     * index 1 is selected.
     */
    private void setSpinnerData(){

        final Intent i = getIntent();

        if (i.hasExtra("selectedCountry")){
            final String selectCountryName = i.getStringExtra("selectedCountry");

            for (final String region : item.keySet()){

                for (final String country : item.get(region)){
                    if (country.equals(selectCountryName)){
                        selectedRegion = region;
                        for (int j=0; j < regions.size(); j++){
                            String cb = regions.get(j);
                            if (selectedRegion.equals(cb)) {
                                final int index = j;

                                // The selection is posted to the spinner's queue instead of being
                                // applied at once; it fires onItemSelected later, which sets the
                                // same region again and refreshes the list.
                                spinner.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        spinner.setSelection(index);
                                    }
                                });

                               return;
                            }
                        }
                    }
                }
            }
            // A country that no region lists shows the first region, as with no extra.
            selectedRegion = regions.get(0);
        } else {
            // An empty countryList leaves regions empty, and get(0) then throws
            // IndexOutOfBoundsException.
            selectedRegion = regions.get(0);
        }


    }

    /**
     * Adds each entry's "region" only once, keeping first appearance, so the region sequence Asia,
     * Europe, Asia yields [Asia, Europe]; an entry without "region" is logged and skipped.
     */
    private void makeRegions() {
        JSONArray jlist = UserProfile.getInstance().countryList;

        for (int i=0; i< jlist.length(); i++){
            try {
                JSONObject data = jlist.getJSONObject(i);
                String region = data.getString("region");

                boolean isNew = true;

                for (String s : regions){
                    if (s.equals(region)) {
                        isNew = false;
                    }
                }

                if (isNew) regions.add(region);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends each country to its region's list, creating the list on that region's first entry;
     * an entry missing either key is logged and skipped.
     */
    private void makeCountrys() {
        JSONArray jlist = UserProfile.getInstance().countryList;

        for (int i=0; i< jlist.length(); i++){
            try {
                JSONObject data = jlist.getJSONObject(i);
                String country = data.getString("country");
                String region = data.getString("region");

                if (item.containsKey(region)) {
                    List<String> s = item.get(region);
                    s.add(country);
                    item.put(region, s);
                } else {
                    List<String> s = new ArrayList<>();
                    s.add(country);
                    item.put(region, s);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Count and rows come from item.get(selectedRegion), so calling notifyDataSetChanged after
     * changing selectedRegion swaps the whole list.
     */
    class CountryListAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_country, parent, false);
            return new CountryListHolder(view);
        }


        public String getItem(int position){
            return item.get(selectedRegion).get(position);
        }



        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            CountryListHolder h = (CountryListHolder) holder;
            final String m = getItem(position);

            h.txt_title.setText(m);

            // The bound position is kept in the tag so the click reads the row's latest binding
            // after the view is recycled.
            h.itemView.setTag(position);
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = (int) v.getTag();
                    String m = getItem(i);

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("country", m);
                    // The caller receives the plain country name, not its region.
                    setResult(RESULT_OK, resultIntent);

                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return item.get(selectedRegion).size();
        }

        public class CountryListHolder extends RecyclerView.ViewHolder {
            TextView txt_title;

            CountryListHolder(View view) {
                super(view);
                txt_title = view.findViewById(R.id.txt_title);
                TypefaceUtil.setFont(getApplicationContext(), txt_title, false);
            }
        }
    }
}
