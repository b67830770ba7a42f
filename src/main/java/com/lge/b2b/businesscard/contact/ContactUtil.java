/*
 * Builds one ContactsContract batch, sends it through the content resolver with applyBatch, and
 * writes nothing itself. The batch first inserts a raw contact with no account, then adds one data
 * row for each card field that has text. Every data row comes from data(), which takes its
 * RAW_CONTACT_ID from the result of operation 0, so the raw-contact insert must stay first in the
 * list. The paired fields, the two address lines and the two notes, are merged by join. The card
 * image is shrunk and re-encoded by photo. A failed batch is only logged, and the caller is not
 * told.
 */
package com.lge.b2b.businesscard.contact;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.Log;

import com.lge.b2b.businesscard.main.CardData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/** Writes a business card into the phone book as a new contact. */
public class ContactUtil {
    private static final String TAG = "ContactUtil";

    public void setContactSave(Context context, CardData cardData) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name make a raw contact that belongs to no sync account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        // The name row is always added, even when both names are empty.
        ops.add(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, cardData.firstName)
                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, cardData.lastName)
                .build());
        // One organization row holds both values when either one has text; the other may be null
        // or empty.
        if (!TextUtils.isEmpty(cardData.company) || !TextUtils.isEmpty(cardData.rank)) {
            ops.add(data(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.COMPANY, cardData.company)
                    .withValue(CommonDataKinds.Organization.TITLE, cardData.rank)
                    .withValue(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK)
                    .build());
        }
        // Each number is added only when it has text, with the phone type given here: mobile, work
        // or work fax.
        addPhone(ops, cardData.hp, CommonDataKinds.Phone.TYPE_MOBILE);
        addPhone(ops, cardData.tel, CommonDataKinds.Phone.TYPE_WORK);
        addPhone(ops, cardData.fax, CommonDataKinds.Phone.TYPE_FAX_WORK);
        if (!TextUtils.isEmpty(cardData.email)) {
            ops.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.ADDRESS, cardData.email)
                    .withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_WORK)
                    .build());
        }
        if (!TextUtils.isEmpty(cardData.hompage)) {
            ops.add(data(CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Website.URL, cardData.hompage)
                    .withValue(CommonDataKinds.Website.TYPE, CommonDataKinds.Website.TYPE_WORK)
                    .build());
        }
        // For example, addr1 "Seoul" and addr2 null give "Seoul", and two filled lines are joined
        // by a newline. When both are empty the result is "" and no row is added.
        String address = join(cardData.addr1, cardData.addr2);
        if (!address.isEmpty()) {
            ops.add(data(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address)
                    .withValue(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_WORK)
                    .build());
        }
        String note = join(cardData.etc1, cardData.etc2);
        if (!note.isEmpty()) {
            ops.add(data(CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Note.NOTE, note)
                    .build());
        }
        // Null when the path is null or the file cannot be decoded; then the contact gets no
        // photo.
        byte[] photo = photo(cardData.cart_image_path);
        if (photo != null) {
            ops.add(data(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Photo.PHOTO, photo)
                    .build());
        }
        try {
            // Every operation is applied in one batch, because back references resolve only
            // against results from the same applyBatch call.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e(TAG, "contact not saved", e);
        }
    }

    private static ContentProviderOperation.Builder data(String mimeType) {
        // The back reference puts the id returned by operation 0, the raw-contact insert, into
        // RAW_CONTACT_ID.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimeType);
    }

    private static void addPhone(ArrayList<ContentProviderOperation> ops, String number, int type) {
        if (TextUtils.isEmpty(number)) return;
        ops.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.Phone.NUMBER, number)
                .withValue(CommonDataKinds.Phone.TYPE, type)
                .build());
    }

    /**
     * Skips null and empty parts and puts a newline only between kept parts, so "A" and "" give
     * "A", and two empty parts give "".
     */
    private static String join(String first, String second) {
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{first, second}) {
            if (TextUtils.isEmpty(part)) continue;
            if (text.length() > 0) text.append('\n');
            text.append(part);
        }
        return text.toString();
    }

    /** The card image, made small enough for a contact photo; null when there is none. */
    private static byte[] photo(String path) {
        if (path == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes every fourth pixel on each side, so a 2000x1200 image becomes
        // 500x300, a sixteenth of the pixels.
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80; these bytes are what the Photo row stores.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }
}
