/*
 * Exercises the card list of a signed-in user: the empty state, rows and their detail, search, the
 * sort sheet, and the album, camera and video entry points with their permission checks. Each test
 * signs in against a fresh server and seeds cards through TestUser.save. It then opens the screen
 * and waits for it to load. The image paths feed a small generated JPEG back through receiveResult
 * and follow the next started activity, so the order in which intents are launched is what the
 * checks read.
 */
package com.lge.b2b.businesscard.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lge.b2b.businesscard.Await;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.TestUser;
import com.lge.b2b.businesscard.http.TestServer;
import com.lge.b2b.businesscard.result.CardResultActivity;
import com.lge.b2b.businesscard.result.ImageOCRExtractionActivity;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;
import com.lge.b2b.businesscard.videostream.VideoStreamActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestUser.signIn(TestServer.fresh());
    }

    /**
     * Tests that seed cards must do so before calling this, since the list loads during setup and
     * Await.idle.
     */
    private MainActivity open() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Await.idle();
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    /**
     * getChildAt counts laid-out child views, not adapter positions. The index matches a card only
     * while all rows are on screen.
     */
    private static String row(Activity activity, int index, int id) {
        return ((TextView) list(activity).getChildAt(index).findViewById(id)).getText().toString();
    }

    /**
     * Writes a blank 40 by 24 JPEG at quality 90 to the cache dir, overwriting the same name on
     * each call. It serves as a picked or captured photo.
     */
    private File image() throws Exception {
        File file = new File(app.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The album path checks these storage permissions before launching the picker.
     */
    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void emptyListShowsTheEmptyText() {
        MainActivity activity = open();
        // With no cards, the empty text is shown and the list layout is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_null).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_main).getVisibility());
    }

    @Test
    public void listShowsTheCardsAndARowOpensItsDetail() {
        TestUser.save(TestUser.card("Ann", "Zed", "A Co", "ann@example.com"));
        MainActivity activity = open();

        assertEquals(1, list(activity).getChildCount());
        assertEquals("Ann Zed", row(activity, 0, R.id.txt_name));
        // Values not passed to TestUser.card are fixed by that helper or the signed-in profile, so
        // changing them there breaks these expectations.
        assertEquals("LG Electronics U.S.A.", row(activity, 0, R.id.txt_userCode));
        assertEquals("+1 555 000 0000", row(activity, 0, R.id.txt_phone_number));
        assertEquals("+1 555 222 2222", row(activity, 0, R.id.txt_fax_number));
        assertEquals("1 Main Street", row(activity, 0, R.id.txt_address));
        assertEquals("ann@example.com", row(activity, 0, R.id.txt_email));

        // A row click must open the detail view with the flag set and the card as a Serializable
        // extra.
        list(activity).getChildAt(0).performClick();
        Await.idle();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardResultActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("isDetailView", false));
        assertEquals("ann@example.com", ((CardData) detail.getSerializableExtra("CardData")).email);
    }

    @Test
    public void searchFiltersByNameInTheLocalesOrderOrCompanyAndCloseReloads() {
        TestUser.save(TestUser.card("Ann", "Zed", "Acme", "ann@example.com"),
                TestUser.card("Bob", "Young", "Globex", "bob@example.com"));
        MainActivity activity = open();
        SearchView search = activity.findViewById(R.id.search_view);
        search.setIconified(false);

        // annzed matches the first and last name joined in this locale's order. The reversed
        // zedann must not match, while a company name does.
        search.setQuery("annzed", true);
        Await.idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        search.setQuery("zedann", true);
        Await.idle();
        assertEquals(0, list(activity).getAdapter().getItemCount());
        search.setQuery("globex", true);
        Await.idle();
        assertEquals("Bob Young", row(activity, 0, R.id.txt_name));

        // Clearing the query and closing the search must reload both cards.
        search.setQuery("", false);
        search.setIconified(true);
        Await.idle();
        assertEquals(2, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void sortSheetsStoreTheChoiceAndReorder() {
        TestUser.save(TestUser.card("Ann", "Zed", "Acme", "ann@example.com"),
                TestUser.card("Bob", "Young", "Globex", "bob@example.com"));
        MainActivity activity = open();

        activity.findViewById(R.id.layout_sort_order).performClick();
        Await.idle();
        RecyclerView sheet = Await.dialog().findViewById(R.id.recyclerview);
        // Row 1 of the sheet is the descending choice. It is stored as order 1 and reverses the
        // list, so Bob Young comes first.
        sheet.getChildAt(1).performClick();
        Await.idle();

        assertEquals(1, AppSharedPreferences.getSortOrder(app));
        assertEquals(activity.getString(R.string.str_sort_oder_des), ((TextView) activity.findViewById(R.id.txt_sort_order)).getText().toString());
        assertEquals("Bob Young", row(activity, 0, R.id.txt_name));
    }

    @Test
    public void albumWithoutStoragePermissionExplainsIt() {
        MainActivity activity = open();
        activity.findViewById(R.id.fab_album).performClick();
        assertTrue(Await.dialogText().contains(activity.getString(R.string.str_app_permission_storage_explain)));
        // Without storage permission only the explanation dialog appears, and no picker is
        // started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void albumPicksAnImageForTheOcrScreen() throws Exception {
        grantStorage();
        MainActivity activity = open();
        activity.findViewById(R.id.fab_album).performClick();
        Await.idle();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The picker result carries a file URI to the generated JPEG. The OCR screen must then get
        // an image_path naming an existing file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image())));
        Intent ocr = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageOCRExtractionActivity.class.getName(), ocr.getComponent().getClassName());
        assertTrue(new File(ocr.getStringExtra("image_path")).isFile());
    }

    @Test
    public void albumWithCropGoesThroughUCrop() throws Exception {
        grantStorage();
        // is_crop in the pref file sends the album path through the crop screen. commit writes it
        // before the activity reads it.
        app.getSharedPreferences("pref", Activity.MODE_PRIVATE).edit().putBoolean("is_crop", true).commit();
        MainActivity activity = open();
        activity.findViewById(R.id.fab_album).performClick();
        Await.idle();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image())));
        assertEquals("com.yalantis.ucrop.UCropActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraPhotoIsCopiedToPicturesAndOpensTheOcrScreen() throws Exception {
        // Registers a fake camera app so the capture intent resolves in the package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        TestUser.forgetFileProviderRoots();
        // The copy is expected in a BizCardT folder under public Pictures, so the parent directory
        // is created first.
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BizCardT");
        pictures.getParentFile().mkdirs();
        MainActivity activity = open();

        activity.findViewById(R.id.fab_camera).performClick();
        Await.idle();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The test plays the camera: it writes the JPEG to the output URI the screen supplied,
        // then answers RESULT_OK with no data.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(java.nio.file.Files.readAllBytes(image().toPath()));
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        // Exactly one file must land in the folder, and the first broadcast must be a media scan.
        assertEquals(1, pictures.list().length);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());
        Intent ocr = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageOCRExtractionActivity.class.getName(), ocr.getComponent().getClassName());
        // The OCR screen is built from the same intent to check that it can decode and show the
        // copied image.
        ImageOCRExtractionActivity screen = Robolectric.buildActivity(ImageOCRExtractionActivity.class, ocr).create().get();
        assertNotNull(((ImageView) screen.findViewById(R.id.img_result)).getDrawable());
    }

    @Test
    public void videoNeedsTheCameraPermission() {
        MainActivity activity = open();
        activity.findViewById(R.id.fab_video).performClick();
        assertTrue(Await.dialogText().contains(activity.getString(R.string.str_app_permission_camera_explain)));
        // button2 declines the explanation. With CAMERA granted, the same button then goes
        // straight to the video screen.
        Await.clickDialog(android.R.id.button2);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.fab_video).performClick();
        Await.idle();
        assertEquals(VideoStreamActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
