/*
 * Loads the product list from the server when opened, shows each product's title and returns the
 * tapped ProductData under the "product" extra. onCreate attaches an empty list and adapter before
 * sending the request, so the response callback can fill item and refresh the view.
 * requestProductList shows progress and calls RequestGetProductList with UserProfile's KR_MKT. On
 * SUCCESS it parses PRODUCT_LIST, and on FAILED it shows the DESC message. A tap sets RESULT_OK
 * and finishes.
 */
package com.lge.b2b.businesscard.result.product;

import android.content.Context;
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
import com.lge.b2b.businesscard.http.LGHttpRequester;
import com.lge.b2b.businesscard.http.LGRequestResultListener;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListActivity extends BaseActivity {
    RecyclerView recyclerview;
    ProductAdapter productAdapter;

    /**
     * Filled only by the response callback; it stays empty, so no rows show, until a SUCCESS
     * arrives.
     */
    List<ProductData> item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        setTitle(getString(R.string.str_title_product));
        setButtonLeft();

        item = new ArrayList<>();

        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        productAdapter = new ProductAdapter();

        recyclerview.setAdapter(productAdapter);

        // Called after the adapter is attached because the callback calls
        // productAdapter.notifyDataSetChanged.
        requestProductList();

    }



    private void requestProductList(){
        showProgress();
        LGHttpRequester requester = new LGHttpRequester(getApplicationContext());
        requester.RequestGetProductList(new LGRequestResultListener() {
            @Override
            public void onResult(Object r) {

                // Progress is cleared before any early return, so a null or incomplete response
                // still hides it.
                dismissProgress();

                JSONObject jobj = (JSONObject) r;

                if (jobj == null) return;
                if (!jobj.has("RESULT"))return;
                try {
                    String result = jobj.getString("RESULT");
                    // A RESULT other than SUCCESS or FAILED is ignored and leaves the list
                    // unchanged.
                    if (result.contentEquals("SUCCESS")) {
                        JSONArray a = jobj.getJSONArray("PRODUCT_LIST");
                        // A missing "value" or "title" throws and ends the loop; entries added
                        // before it stay in item, but the notify call below is skipped.
                        for ( int i=0; i < a.length(); i++) {
                            JSONObject data = a.getJSONObject(i);
                            ProductData n = new ProductData();
                            String c = data.getString("value");
                            String t= data.getString("title");
                            n.value = c;
                            n.title = t;
                            // Entries are appended without clearing item, which stays consistent
                            // only because the request is made once, from onCreate.
                            item.add(n);
                        }
                        productAdapter.notifyDataSetChanged();
                    } else if(result.contentEquals("FAILED")) {

                        // A FAILED response without DESC shows nothing.
                        if (jobj.has("DESC")) {
                            String err = jobj.getString("DESC");
                            showApiErrorAlert(err);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(JSONObject r) {
                // The error path only hides progress, so the list stays empty.
                dismissProgress();
            }
        }, UserProfile.getInstance().KR_MKT);
    }


    class ProductAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_config, parent, false);
            return new ProductHolder(view);
        }


        public ProductData getItem(int position){
            return item.get(position);
        }



        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ProductHolder h = (ProductHolder) holder;
            final ProductData m = getItem(position);

            // The tag carries the bound position so the click resolves the current item after
            // recycling.
            h.itemView.setTag(position);
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = (int) v.getTag();
                    ProductData m = getItem(i);

                    Intent resultIntent = new Intent();
                    // ProductData is Serializable, so the whole title and value pair travels in
                    // the result Intent.
                    resultIntent.putExtra("product", m);
                    setResult(RESULT_OK, resultIntent);

                    finish();
                }
            });


            // Only the title is shown; the value reaches the caller through the result.
            h.txt_title.setText(m.title);

        }

        @Override
        public int getItemCount() {
            return item.size();
        }

        public class ProductHolder extends RecyclerView.ViewHolder {
            TextView txt_title;

            ProductHolder(View view) {
                super(view);
                txt_title = view.findViewById(R.id.txt_title);
                TypefaceUtil.setFont(getApplicationContext(), txt_title, false);
            }
        }
    }
}
