/*
 * Handles the server reply to a card delete request for CardResultActivity, using the activity's
 * package-private cardData and TAG. On SUCCESS it removes the local image file and database row,
 * then shows a completion alert whose button, through DeleteFinishListener, closes the screen. A
 * FAILED reply with DESC shows the server message. Other replies, and network errors, only dismiss
 * the progress.
 */
package com.lge.b2b.businesscard.result;

import android.util.Log;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.http.LGRequestResultListener;
import com.lge.b2b.businesscard.provider.DBmanager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteResultListener implements LGRequestResultListener {
    final CardResultActivity activity;

    DeleteResultListener(CardResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Object event) {
        activity.dismissProgress();

        JSONObject jo = (JSONObject) event;
        // A null reply or one without RESULT is ignored once the progress is dismissed.
        if (jo == null || !jo.has("RESULT")) {
            return;
        }

        try {
            String result = jo.getString("RESULT");

            // The local image and row are deleted only after the server reports SUCCESS, matched
            // by the card's db_id.
            if (result.contentEquals("SUCCESS")) {
                // 카드 이미지 삭제
                File imagefile = new File(activity.cardData.cart_image_path);
                if (imagefile.exists()) {
                    boolean isDelete = imagefile.delete();
                    Log.d(activity.TAG, "isDelete : " + isDelete);
                }

                // 디비카드 삭제
                DBmanager dBmanager = new DBmanager(activity.getApplicationContext());
                dBmanager.delete("_id=?", new String[]{String.valueOf(activity.cardData.db_id)});
                dBmanager.close();

                activity.showErrorAlert(activity.getString(R.string.str_biz_card_delete_complete),
                        new DeleteFinishListener(this), activity.getString(R.string.str_done));
                return;
            }

            if (result.contentEquals("FAILED")) {
                if (!jo.has("DESC")) {
                    return;
                }

                String desc = jo.getString("DESC");
                activity.showApiErrorAlert(desc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(JSONObject error) {
        activity.dismissProgress();
    }
}
