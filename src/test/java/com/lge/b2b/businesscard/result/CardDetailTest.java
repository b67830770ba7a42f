/*
 * Covers a saved card opened in the detail screen, and the agreement web page. The saved helper
 * stores a card with a real image, makes the owner agree through the server's link, then reloads
 * the card from the local database. The server's agreement state decides what the detail screen
 * allows: only delete without it, edit and update with it. The last test drives the page's
 * JavaScript bridge and checks that the card is saved locally.
 */
package com.lge.b2b.businesscard.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import com.lge.b2b.businesscard.Await;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.TestUser;
import com.lge.b2b.businesscard.base.BaseCardInputResultView;
import com.lge.b2b.businesscard.http.TestServer;
import com.lge.b2b.businesscard.main.CardData;
import com.lge.b2b.businesscard.provider.DBmanager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import server.CardServer;

/** A saved card opened from the list, and the card owner's agreement page. */
@RunWith(RobolectricTestRunner.class)
public class CardDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CardServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.fresh();
        TestUser.signIn(server);
    }

    /** The card saved on the server and in the list, as the list hands it to the detail screen. */
    private CardData saved() throws Exception {
        CardData card = TestUser.card("Ann", "Zed", "Acme", "ann@acme.com");
        File image = new File(app.getFilesDir(), "ann.jpg");
        try (OutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A real image file exists so the delete test can check that it gets removed.
        card.cart_image_path = image.getPath();
        TestUser.save(card);
        // the card's owner follows the link the server mailed and agrees
        JSONObject onServer = new JSONObject().put("email", "ann@acme.com").put("firstName", "Ann").put("lastName", "Zed");
        // Opening the accept URL records the agreement on the server, and the stream is closed
        // unread.
        new java.net.URL(server.agreeLink("tester1", onServer) + "/accept").openStream().close();
        // The card is re-read from the database rather than returned directly, matching what the
        // list hands to the detail screen.
        return cards().get(0);
    }

    private List<CardData> cards() {
        DBmanager db = new DBmanager(app);
        List<CardData> cards = db.getCardData();
        db.close();
        return cards;
    }

    /**
     * Opens the detail view as the list does, then waits for the server's answer before checks
     * run.
     */
    private CardResultActivity open(CardData card) {
        Intent intent = new Intent(app, CardResultActivity.class).putExtra("isDetailView", true).putExtra("CardData", card);
        CardResultActivity activity = Robolectric.buildActivity(CardResultActivity.class, intent).setup().get();
        Await.idle();
        return activity;
    }

    private static BaseCardInputResultView row(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void withoutAgreementTheCardCanOnlyBeDeleted() throws Exception {
        CardData card = saved();
        // Resetting the server after saving drops the agreement, so the screen finds none for this
        // card.
        server.reset();
        CardResultActivity activity = open(card);

        // Without agreement the fields are read-only and the update button is hidden. Only the
        // bottom bar stays.
        assertEquals("N", row(activity, R.id.txt_use_agreement).getValue());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_bottom_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_pp_agree).getVisibility());
        assertFalse(row(activity, R.id.txt_company).findViewById(R.id.txt_value).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_reg_date).getVisibility());
    }

    @Test
    public void agreedCardCanBeEditedAndUpdated() throws Exception {
        CardResultActivity activity = open(saved());
        assertEquals("Y", row(activity, R.id.txt_use_agreement).getValue());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_pp_agree).getVisibility());
        assertTrue(row(activity, R.id.txt_company).findViewById(R.id.txt_value).isEnabled());
        // Email stays read-only even when agreed, while the company can change.
        assertFalse(row(activity, R.id.txt_email).findViewById(R.id.txt_value).isEnabled());

        row(activity, R.id.txt_company).setValue("Acme Global");
        // In detail view btn_pp_agree acts as update. The new company must reach both the local
        // row and the server.
        activity.findViewById(R.id.btn_pp_agree).performClick();
        Await.idle();
        assertEquals(activity.getString(R.string.str_biz_card_update_complete), Await.dialogMessage());
        Await.clickDialog(android.R.id.button1);
        assertTrue(activity.isFinishing());
        assertEquals("Acme Global", cards().get(0).company);
        assertEquals("Acme Global", server.card("ann@acme.com").optString("company"));
    }

    @Test
    public void deleteRemovesTheRowAndTheImageAfterTheConfirm() throws Exception {
        CardData card = saved();
        CardResultActivity activity = open(card);
        // In detail view btn_save deletes. The first positive click confirms the delete, and the
        // second dismisses the completion dialog.
        activity.findViewById(R.id.btn_save).performClick();
        assertEquals(activity.getString(R.string.str_dailog_delete), Await.dialogMessage());
        Await.clickDialog(android.R.id.button1);
        Await.clickDialog(android.R.id.button1);
        assertTrue(activity.isFinishing());
        assertTrue(cards().isEmpty());
        assertFalse(new File(card.cart_image_path).exists());
    }

    @Test
    public void agreementPageSavesTheCardWhenItsScriptReportsTheAgreement() throws Exception {
        CardData card = TestUser.card("Bea", "Yu", "Initech", "bea@initech.com");
        // The image path names a file that doesn't exist, and the save must still go through.
        card.cart_image_path = new File(app.getFilesDir(), "missing.jpg").getPath();
        String url = server.agreeLink("tester1", new JSONObject().put("email", "bea@initech.com"));
        Intent intent = new Intent(app, PPAgreeWebViewActivity.class).putExtra("AGREE_URL", url).putExtra("CardData", card);
        PPAgreeWebViewActivity activity = Robolectric.buildActivity(PPAgreeWebViewActivity.class, intent).setup().get();
        WebView webview = activity.findViewById(R.id.webview);
        assertEquals(url, shadowOf(webview).getLastLoadedUrl());

        // the page's script calls the interface on the WebView's own thread
        Object page = shadowOf(webview).getJavascriptInterface("callJsToNative");
        // The bridge method is found by reflection and called on a separate thread. join waits for
        // it before the idle and dialog checks.
        Thread bridge = new Thread(() -> {
            try {
                page.getClass().getMethod("successAgree").invoke(page);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        bridge.start();
        bridge.join();
        Await.idle();
        assertEquals(activity.getString(R.string.str_dailog_save_phone_book), Await.dialogMessage());
        // button2 declines saving to the phone book, and the next positive click closes the
        // completion dialog. The screen must then return RESULT_OK with the card stored locally.
        Await.clickDialog(android.R.id.button2);
        Await.clickDialog(android.R.id.button1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("bea@initech.com", cards().get(0).email);
    }
}
