/*
 * Dialog button listener that closes the CardResultActivity reached through its
 * DeleteResultListener owner.
 */
package com.lge.b2b.businesscard.result;

import android.content.DialogInterface;

class DeleteFinishListener implements DialogInterface.OnClickListener {
    final DeleteResultListener owner;

    DeleteFinishListener(DeleteResultListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.finish();
    }
}
