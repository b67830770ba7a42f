/*
 * Shows a modal year picker and reports the chosen year through a date-set listener, although only
 * a year is picked. newInstance stores the starting year as a fragment argument. onCreateDialog
 * builds a wheel spanning fifty years either side of the current year and preselects that stored
 * year. Done hands the wheel's value to the listener given to setListener, while Cancel closes the
 * dialog without calling it.
 */
package com.lge.b2b.businesscard.result;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.lge.b2b.businesscard.R;

import java.util.Calendar;

public class CampaignYearPickerDialog extends DialogFragment {

    private DatePickerDialog.OnDateSetListener listener;

    private NumberPicker yearPicker;
    private final static int MAX_YEAR = 2099;

    /**
     * Keeps the starting year under the "year" argument key so it survives fragment recreation;
     * onCreateDialog falls back to the current year when the key is absent.
     */
    public static CampaignYearPickerDialog newInstance(int value){
        CampaignYearPickerDialog dialog = new CampaignYearPickerDialog();
        Bundle args = new Bundle();
        args.putInt("year",value);
        dialog.setArguments(args);

        return dialog;
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.picker_dialog_campaign_year, null);


        yearPicker = view.findViewById(R.id.picker_year);
        yearPicker.setWrapSelectorWheel(false);

        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // The range is centred on the current year, not on the stored year: in 2024 the wheel
        // spans 1974 to 2074, whatever year was passed in.
        int valueYear = getArguments().getInt("year",year);
        yearPicker.setMinValue(year - 50);
        yearPicker.setMaxValue(year + 50);

        yearPicker.setValue(valueYear);

        builder.setView(view)
                .setPositiveButton(getString(R.string.str_done), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The listener gets a null view, the picked year and zero for both
                            // month and day, so receivers should read only the year argument; with
                            // no listener set, Done just closes the dialog.
                            listener.onDateSet(null, yearPicker.getValue(), 0, 0);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CampaignYearPickerDialog.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Recentres the range on the given year, e.g. 2030 gives 1980 to 2080 with 2030 selected;
     * yearPicker exists only after onCreateDialog has run, so call this afterwards.
     */
    public void setValue(int value){
        yearPicker.setMinValue(value - 50);
        yearPicker.setMaxValue(value + 50);

        yearPicker.setValue(value);
    }

}
