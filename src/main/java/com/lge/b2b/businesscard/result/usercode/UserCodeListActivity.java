/*
 * Loads the subsidiary list from the server when opened, shows each entry as its title followed by
 * its code, and returns the tapped UserCodeData under the "userCode" extra. onCreate attaches an
 * empty list and adapter, then calls requestSubsidiaryList, whose callback fills item and
 * refreshes the view. The request is RequestGetSubsidiaryList with no argument besides the
 * listener. On SUCCESS it parses SUBSIDIARY_LIST, and on FAILED it shows the DESC message. A tap
 * sets RESULT_OK and finishes.
 */
package com.lge.b2b.businesscard.result.usercode;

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
import com.lge.b2b.businesscard.utils.TypefaceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCodeListActivity extends BaseActivity {
    RecyclerView recyclerview;
    UserCodeAdapter userCodeAdapter;

    /**
     * Filled only by the response callback; it is empty until a SUCCESS arrives.
     */
    List<UserCodeData> item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usercode_list);
        setTitle(getString(R.string.str_title_usercode));
        setButtonLeft();

        item = new ArrayList<>();

        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        userCodeAdapter = new UserCodeAdapter();

        recyclerview.setAdapter(userCodeAdapter);

        // Sent after the adapter is attached because the callback calls
        // userCodeAdapter.notifyDataSetChanged.
        requestSubsidiaryList();

    }

    private void requestSubsidiaryList(){
        showProgress();
        LGHttpRequester requester = new LGHttpRequester(getApplicationContext());
        requester.RequestGetSubsidiaryList(new LGRequestResultListener() {
            @Override
            public void onResult(Object r) {
                // Progress is dismissed before the early returns, so every onResult path clears
                // it.
                dismissProgress();

                JSONObject jobj = (JSONObject) r;

                if (jobj == null) return;
                if (!jobj.has("RESULT"))return;
                try {
                    String result = jobj.getString("RESULT");
                    // RESULT values other than SUCCESS and FAILED change nothing.
                    if (result.contentEquals("SUCCESS")) {
                        JSONArray a = jobj.getJSONArray("SUBSIDIARY_LIST");
                        for ( int i=0; i < a.length(); i++) {
                            JSONObject data = a.getJSONObject(i);
                            UserCodeData n = new UserCodeData();
                            // The server's "code" is stored in value; a missing "code" or "title"
                            // throws and ends the loop before the notify call, leaving earlier
                            // entries in item.
                            String c = data.getString("code");
                            String t= data.getString("title");
                            n.value = c;
                            n.title = t;
                            // Entries are appended without clearing item, which stays consistent
                            // only because the request runs once, from onCreate.
                            item.add(n);
                        }
                        userCodeAdapter.notifyDataSetChanged();
                    } else if(result.contentEquals("FAILED")) {

                        // FAILED without DESC shows no alert.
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
                // On error only the progress is hidden, and the list stays empty.
                dismissProgress();
            }
        });
    }

    class UserCodeAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_config, parent, false);
            return new UserCodeHolder(view);
        }


        public UserCodeData getItem(int position){
            return item.get(position);
        }



        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            UserCodeHolder h = (UserCodeHolder) holder;
            final UserCodeData m = getItem(position);

            // The tag keeps the bound position so the click reads the item this row currently
            // shows.
            h.itemView.setTag(position);
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = (int) v.getTag();
                    UserCodeData m = getItem(i);

                    Intent resultIntent = new Intent();
                    // The whole UserCodeData, title and code, goes back to the caller as a
                    // Serializable extra.
                    resultIntent.putExtra("userCode", m);
                    setResult(RESULT_OK, resultIntent);

                    finish();
                }
            });

            // Shows the title, two spaces and the code in parentheses, so title "A" with code
            // "100" reads "A  (100)".
            h.txt_title.setText(m.title + "  (" + m.value + ")");

        }

        @Override
        public int getItemCount() {
            return item.size();
        }

        public class UserCodeHolder extends RecyclerView.ViewHolder {
            TextView txt_title;

            UserCodeHolder(View view) {
                super(view);
                txt_title = view.findViewById(R.id.txt_title);
                TypefaceUtil.setFont(getApplicationContext(), txt_title, false);
            }
        }
    }



}
