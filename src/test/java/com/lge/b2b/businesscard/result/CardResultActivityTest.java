/*
 * Tests the screen that turns recognised card fields into an editable form and saves the card.
 * Each test starts from a fresh test server with a signed-in user, a small JPEG written to the
 * cache as the card image, and an empty fake phone book. newCard feeds a fixed field map and that
 * image path to the activity, as the recognition screens do. The tests then read or change form
 * rows, drive the pickers through their list activities and results, and save through the dialogs.
 * Afterwards they check the server, the local database and the phone book.
 */
package com.lge.b2b.businesscard.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.NumberPicker;

import com.lge.b2b.businesscard.Await;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.TestUser;
import com.lge.b2b.businesscard.base.BaseCardInputResultView;
import com.lge.b2b.businesscard.detail.ImageZoomActivity;
import com.lge.b2b.businesscard.http.TestServer;
import com.lge.b2b.businesscard.main.CardData;
import com.lge.b2b.businesscard.provider.DBmanager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import server.CardServer;

/** A new card from OCR: the form, its pickers and saving it; a saved card: detail, update, delete. */
@RunWith(RobolectricTestRunner.class)
public class CardResultActivityTest {
    /** The phone book: records what is written to it. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static, so every PhoneBook instance and every test share it; setUp clears it so one
         * test's writes never show in the next.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new row's id is the list size after the add, so ids run 1, 2, 3 in insert order.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        /**
         * Only insert is used by these tests; the other operations return null or zero.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * One Application serves all activities built in a test, so files, permissions and providers
     * set on it reach them all.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CardServer server;
    private File image;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test keeps cards saved by earlier tests out of the duplicate and
        // ownership checks.
        server = TestServer.fresh();
        TestUser.signIn(server);
        // The cache holds the image as the OCR step would leave it; the save test later checks
        // that the kept copy lives under the files directory instead.
        image = new File(app.getCacheDir(), "card.jpg");
        try (OutputStream out = new FileOutputStream(image)) {
            // An 80 by 48 blank bitmap is enough to be a decodable JPEG; its content is never
            // checked.
            Bitmap.createBitmap(80, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhoneBook.rows.clear();
    }

    /**
     * Only the e-mail varies, so tests can make cards that do or do not collide with saved ones.
     * The keys are the field names the result screen reads from the "result" extra.
     */
    private CardResultActivity newCard(String email) {
        HashMap<String, String> result = new HashMap<>();
        result.put("Full Name", "John Smith");
        result.put("Company", "Acme Corporation");
        result.put("Job Department", "Sales");
        result.put("Job", "Manager");
        result.put("Mobile", "+1 555 123 4567");
        result.put("Phone", "+1 555 765 4321");
        result.put("Fax", "+1 555 111 2222");
        result.put("E-mail", email);
        result.put("Web", "www.acme.com");
        result.put("Address", "1 Acme Way");
        result.put("Address1", "Springfield");
        Intent intent = new Intent(app, CardResultActivity.class).putExtra("result", result).putExtra("image_path", image.getPath());
        // setup() runs the activity through create, start and resume, so the form is already
        // filled when this returns.
        return Robolectric.buildActivity(CardResultActivity.class, intent).setup().get();
    }

    /**
     * Every form field is a BaseCardInputResultView found by its id; value and set read and write
     * its text.
     */
    private static BaseCardInputResultView row(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String value(Activity activity, int id) {
        return row(activity, id).getValue();
    }

    private static void set(Activity activity, int id, String value) {
        row(activity, id).setValue(value);
    }

    /**
     * The database is closed after each read, so the activity's own connection is not left
     * competing with a test one.
     */
    private List<CardData> savedCards() {
        DBmanager db = new DBmanager(app);
        List<CardData> cards = db.getCardData();
        db.close();
        return cards;
    }

    /** Save, then the phone-book question answered with the given button. */
    private void save(CardResultActivity activity, int phoneBookAnswer) {
        // Await.idle lets the save request and the phone-book question appear before the dialog is
        // answered, and the second idle lets the answer's work finish.
        activity.findViewById(R.id.btn_save).performClick();
        Await.idle();
        Await.clickDialog(phoneBookAnswer);
        Await.idle();
    }

    @Test
    public void newCardFillsTheFormFromTheResultAndTheProfile() {
        CardResultActivity activity = newCard("John.Smith@Acme.com");

        // The test expects "John Smith" split into two words, with the first word shown as the top
        // last name and the bottom first name.
        assertEquals("John", value(activity, R.id.txt_top_lastname));
        assertEquals("Smith", value(activity, R.id.txt_top_firstname));
        assertEquals("Smith", value(activity, R.id.txt_bottom_lastname));
        assertEquals("John", value(activity, R.id.txt_bottom_firstname));
        assertEquals("Acme Corporation", value(activity, R.id.txt_company));
        // Department and job are expected to be joined with one space.
        assertEquals("Sales Manager", value(activity, R.id.txt_rank));
        assertEquals("+1 555 123 4567", value(activity, R.id.txt_hp));
        // The mixed-case e-mail is expected in lower case in the form.
        assertEquals("john.smith@acme.com", value(activity, R.id.txt_email));
        assertEquals("www.acme.com", value(activity, R.id.txt_hompage));
        assertEquals("Springfield", value(activity, R.id.txt_addr2));
        // These three rows do not come from the result map; the test expects the signed-in user's
        // profile defaults.
        assertEquals("LG Electronics U.S.A. (LGEUS)", value(activity, R.id.txt_userCode));
        assertEquals("United States", value(activity, R.id.txt_country));
        assertEquals("B2B All", value(activity, R.id.txt_product));

        // Tapping the card image should open the zoom screen with the same file path under the
        // "cart_image_path" extra.
        activity.findViewById(R.id.img_card).performClick();
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals(image.getPath(), zoom.getStringExtra("cart_image_path"));
    }

    @Test
    public void userCodeAndProductPickersOfferTheServersLists() {
        CardResultActivity activity = newCard("john@acme.com");
        // Each picker row opens its list through its own btn_menu button; the started intent is
        // rebuilt here as the list activity Robolectric would otherwise not launch.
        row(activity, R.id.txt_userCode).findViewById(R.id.btn_menu).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        com.lge.b2b.businesscard.result.usercode.UserCodeListActivity codes = Robolectric.buildActivity(
                com.lge.b2b.businesscard.result.usercode.UserCodeListActivity.class, request).setup().get();
        Await.idle();
        // The list entry carries two spaces before the code in brackets, while the form is
        // expected to show one.
        Await.tapText(codes, "LG Electronics Korea  (LGEKR)");
        // The picker's result is handed back by hand, as the system would on return.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(codes).getResultIntent());
        assertEquals("LG Electronics Korea (LGEKR)", value(activity, R.id.txt_userCode));

        row(activity, R.id.txt_customer_product).findViewById(R.id.btn_menu).performClick();
        request = shadowOf(activity).getNextStartedActivity();
        com.lge.b2b.businesscard.result.product.ProductListActivity products = Robolectric.buildActivity(
                com.lge.b2b.businesscard.result.product.ProductListActivity.class, request).setup().get();
        Await.idle();
        Await.tapText(products, "Information Display");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(products).getResultIntent());
        assertEquals("Information Display", value(activity, R.id.txt_customer_product));
    }

    @Test
    public void countryPickerShowsTheRegionOfTheCardsCountryAndItsChoiceStandsInTheForm() {
        CardResultActivity activity = newCard("john@acme.com");
        row(activity, R.id.txt_country).findViewById(R.id.btn_menu).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        com.lge.b2b.businesscard.result.country.CountryListActivity countries = Robolectric.buildActivity(
                com.lge.b2b.businesscard.result.country.CountryListActivity.class, request).setup().get();
        Await.idle();
        android.widget.Spinner regions = countries.findViewById(R.id.spinner);
        // the user's default country, United States
        assertEquals("North America", regions.getSelectedItem());
        // Position 1 is another region than the default; the country list is expected to be
        // refreshed for it before Mexico can be tapped.
        regions.setSelection(1);
        Await.idle();
        Await.tapText(countries, "Mexico");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(countries).getResultIntent());
        assertEquals("Mexico", value(activity, R.id.txt_country));

        // a country that the list does not hold: the first region
        request.putExtra("selectedCountry", "Atlantis");
        countries = Robolectric.buildActivity(com.lge.b2b.businesscard.result.country.CountryListActivity.class, request).setup().get();
        Await.idle();
        assertEquals(0, ((android.widget.Spinner) countries.findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void campaignYearComesFromItsPicker() {
        CardResultActivity activity = newCard("john@acme.com");
        row(activity, R.id.txt_campaign_year).findViewById(R.id.btn_campaign_year).performClick();
        Await.idle();
        // Next year is used so the value differs from a likely default and shows the picker's
        // choice was taken.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        ((NumberPicker) Await.dialog().findViewById(R.id.picker_year)).setValue(year);
        // button1 is the dialog's positive button.
        Await.clickDialog(android.R.id.button1);
        assertEquals(String.valueOf(year), row(activity, R.id.txt_campaign_year).getCampaignYear());
    }

    @Test
    public void validationStopsTheSaveWithItsMessage() {
        CardResultActivity activity = newCard("john@acme.com");
        // Each case is a row id, the value that breaks it and the message the save is expected to
        // show.
        Object[][] cases = {
                {R.id.txt_top_lastname, "", activity.getString(R.string.str_input_error_last_name)},
                {R.id.txt_hp, "", activity.getString(R.string.str_input_error_mobile_phone_no)},
                {R.id.txt_email, "john@", activity.getString(R.string.str_validate_message_email)},
                {R.id.txt_email, ".john@acme.com", activity.getString(R.string.str_validate_message_email)},
        };
        for (Object[] c : cases) {
            // A new form per case keeps an earlier invalid value from causing a later message.
            CardResultActivity form = newCard("john@acme.com");
            set(form, (Integer) c[0], (String) c[1]);
            form.findViewById(R.id.btn_save).performClick();
            assertEquals((String) c[2], Await.dialogMessage());
        }
        // a picked product whose value is longer than its field
        row(activity, R.id.txt_product).findViewById(R.id.btn_menu).performClick();
        // Instead of driving the product list, a ProductData is returned directly so its value can
        // be made too long.
        Intent request = shadowOf(activity).getNextStartedActivity();
        com.lge.b2b.businesscard.result.product.ProductData product = new com.lge.b2b.businesscard.result.product.ProductData();
        product.title = "Signage";
        product.value = "SIGNAGE-AND-VIDEO-WALL-SOLUTIONS";
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("product", product));
        activity.findViewById(R.id.btn_save).performClick();
        // The value has 32 characters against a limit of 30, so the save should show the length
        // message naming the product field.
        assertEquals(String.format(activity.getString(R.string.str_save_max_length), activity.getString(R.string.str_user_product), 30),
                Await.dialogMessage());
        // None of the refused saves may reach the server.
        assertNull(server.card("john@acme.com"));
    }

    @Test
    public void aCardAlreadyInTheListIsRefused() {
        // The same e-mail is already in the local list, so saving a new card with it should be
        // refused before any request.
        TestUser.save(TestUser.card("John", "Smith", "Acme", "john@acme.com"));
        CardResultActivity activity = newCard("john@acme.com");
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(activity.getString(R.string.str_save_error_exist_email), Await.dialogMessage());
    }

    @Test
    public void saveSendsTheCardAndKeepsItWithItsImage() {
        CardResultActivity activity = newCard("john@acme.com");
        // button2 is the negative answer, so the phone book is left alone.
        save(activity, android.R.id.button2);

        // The server stores the card under the signed-in user's id.
        assertEquals("tester1", server.card("john@acme.com").optString("owner"));
        assertEquals(activity.getString(R.string.str_biz_card_save_complete), Await.dialogMessage());
        Await.clickDialog(android.R.id.button1);
        assertTrue(activity.isFinishing());
        CardData saved = savedCards().get(0);
        assertEquals("Acme Corporation", saved.company);
        // The kept image is expected to be a copy inside the app's files directory rather than the
        // cache path handed in.
        assertTrue(saved.cart_image_path.startsWith(app.getFilesDir().getPath()));
        assertTrue(new File(saved.cart_image_path).isFile());
        assertTrue(PhoneBook.rows.isEmpty());
    }

    @Test
    public void theUsersOwnServerCardIsKeptLocallyAndAnotherUsersIsRefused() {
        // The card is saved once, then removed only from the local database, so the server still
        // holds it.
        save(newCard("john@acme.com"), android.R.id.button2);
        DBmanager db = new DBmanager(app);
        db.delete("email=?", new String[]{"john@acme.com"});
        db.close();

        CardResultActivity again = newCard("john@acme.com");
        set(again, R.id.txt_company, "Acme Again");
        // Saving again is expected to succeed locally with the new company while the server keeps
        // the first company.
        save(again, android.R.id.button2);
        assertEquals("Acme Again", savedCards().get(0).company);
        assertEquals("Acme Corporation", server.card("john@acme.com").optString("company"));

        // Switching the profile's user id makes the server copy belong to someone else, so the
        // save should fail with the server's e-mail ownership error.
        com.lge.b2b.businesscard.profile.UserProfile.getInstance().userId = "krtester";
        CardResultActivity other = newCard("john@acme.com");
        other.findViewById(R.id.btn_save).performClick();
        Await.idle();
        assertEquals(other.getString(R.string.str_api_error_e_007), Await.dialogMessage());
    }

    @Test
    public void thePhoneBookIsWrittenOnlyOnYesWithItsPermissions() {
        // The fake provider is registered under the contacts authority so the activity's contact
        // writes land in PhoneBook.rows.
        org.robolectric.Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        CardResultActivity denied = newCard("john@acme.com");
        // Without the contacts permissions a yes answer should only bring up the explanation and
        // write nothing.
        save(denied, android.R.id.button1);
        assertTrue(Await.dialogText().contains(denied.getString(R.string.str_app_permission_address_explain)));
        assertTrue(PhoneBook.rows.isEmpty());

        // With both permissions granted, a card with a different e-mail is saved so the first
        // card's duplicate check does not interfere.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        CardResultActivity allowed = newCard("jane@acme.com");
        save(allowed, android.R.id.button1);
        boolean written = false;
        // A contact is written as several rows, so any row carrying the e-mail address counts.
        for (ContentValues row : PhoneBook.rows) {
            written |= "jane@acme.com".equals(row.getAsString(ContactsContract.CommonDataKinds.Email.ADDRESS));
        }
        assertTrue(written);
    }
}
