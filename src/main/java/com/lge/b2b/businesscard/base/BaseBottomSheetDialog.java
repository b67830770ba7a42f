/*
 * Shows a bottom sheet of sort choices in a RecyclerView. Each constructor inflates the sheet,
 * creates an empty item list and attaches an adapter that reads that list directly. setViewType
 * appends two localized strings, and notifying the adapter draws them as rows. Tapping a row
 * reports its index to the registered listener and dismisses the sheet.
 */
package com.lge.b2b.businesscard.base;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.lge.b2b.businesscard.R;

import java.util.ArrayList;
import java.util.List;

public class BaseBottomSheetDialog extends BottomSheetDialog {

    RecyclerView recyclerview;
    List<String> items;
    MenuAdapter adapter;
    public BaseBottomSheetDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    public BaseBottomSheetDialog(@NonNull Context context, int theme) {
        super(context, theme);
        initView();
    }

    protected BaseBottomSheetDialog(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }
    /**
     * Every constructor calls this, so the list and adapter always exist, but no rows show until
     * setViewType adds entries.
     */
    private void initView(){

        View dialogView = View.inflate(getContext(), R.layout.bottom_sheet_sort, null);
        setContentView(dialogView);
        items = new ArrayList<>();
        //view
        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MenuAdapter();
        recyclerview.setAdapter(adapter);
    }
    // type 0: sort by field, type 1: sort order
    public void setViewType(int type){
        // Any type other than 0 or 1 adds nothing. Entries are appended and never cleared, so
        // calling this twice shows four rows, and indexes 2 and 3 repeat the first two labels.
        if(type == 0){
            items.add(getContext().getString(R.string.str_sort_name));
            items.add(getContext().getString(R.string.str_sort__registered_date));
        }else if(type == 1){
            items.add(getContext().getString(R.string.str_sort_oder_asc));
            items.add(getContext().getString(R.string.str_sort_oder_des));
        }
        adapter.notifyDataSetChanged();

    }
    class MenuAdapter extends RecyclerView.Adapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sort_menu_sheet, parent, false);
            return new MenuViewHolder(contactView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            MenuViewHolder viewHolder = (MenuViewHolder) holder;
            String title = items.get(position);

            viewHolder.txt_title.setText(title);
            // The row index is stored as the view's tag and read back on click, so the listener
            // gets 0 for name or ascending and 1 for registered date or descending.
            viewHolder.itemView.setTag(position);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int p = (int)view.getTag();
                    if(mBaseBottomSheetDialogListener != null) mBaseBottomSheetDialogListener.OnSelectMenu(p);
                    // The sheet closes after any row tap, even when no listener is set.
                    dismiss();
                }
            });
            // The divider is hidden only under the last row. With two items, row 0 shows it and
            // row 1 does not. It is set visible again in the else branch because recycled holders
            // keep their earlier state.
            if(position == items.size()-1) viewHolder.v_line.setVisibility(View.GONE);
            else viewHolder.v_line.setVisibility(View.VISIBLE);

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
        class MenuViewHolder extends RecyclerView.ViewHolder{
            TextView txt_title;
            View v_line;
            public MenuViewHolder(View itemView) {
                super(itemView);
                txt_title = itemView.findViewById(R.id.txt_title);
                v_line = itemView.findViewById(R.id.v_line);
            }
        }
    }
    /**
     * This may be null, and then a tap only dismisses the sheet.
     */
    BaseBottomSheetDialogListener mBaseBottomSheetDialogListener;
    public void setBaseBottomSheetDialogListener(BaseBottomSheetDialogListener listener){
        this.mBaseBottomSheetDialogListener = listener;
    }
    public interface BaseBottomSheetDialogListener{
        public void OnSelectMenu(int position);
    }
}
