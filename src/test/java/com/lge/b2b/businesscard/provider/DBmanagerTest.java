/*
 * Checks the order in which DBmanager.getCardData returns cards under the stored sort settings,
 * including the family-name order of the Korean UI. It also checks that a row whose
 * customerProduct column is NULL still loads. Each test signs in on a fresh server before saving
 * cards.
 */
package com.lge.b2b.businesscard.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.lge.b2b.businesscard.TestUser;
import com.lge.b2b.businesscard.http.TestServer;
import com.lge.b2b.businesscard.main.CardData;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBmanagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestUser.signIn(TestServer.fresh());
    }

    /**
     * Reduces the list to the first letters of the first names, such as ABC, so an order compares
     * as one string.
     */
    private String order() {
        DBmanager db = new DBmanager(context);
        List<CardData> cards = db.getCardData();
        db.close();
        StringBuilder names = new StringBuilder();
        for (CardData card : cards) names.append(card.firstName.charAt(0));
        return names.toString();
    }

    @Test
    public void cardsSortByTheStoredNameOrDateAndOrder() throws Exception {
        TestUser.save(TestUser.card("Bob", "Young", "B Co", "b@example.com"));
        // The pauses make save times differ by over a second, so the date sort has a defined
        // order: Bob, Ann, Cid.
        Thread.sleep(1100);
        TestUser.save(TestUser.card("Ann", "Zed", "A Co", "a@example.com"));
        Thread.sleep(1100);
        TestUser.save(TestUser.card("Cid", "Xu", "C Co", "c@example.com"));

        // The expected strings show that sortName 0 is by name and 1 by date, and that sortOrder 0
        // is ascending and 1 descending. Date ascending gives BAC, the save order.
        AppSharedPreferences.setSortName(context, 0);
        AppSharedPreferences.setSortOrder(context, 0);
        assertEquals("ABC", order());
        AppSharedPreferences.setSortOrder(context, 1);
        assertEquals("CBA", order());
        AppSharedPreferences.setSortName(context, 1);
        assertEquals("CAB", order());
        AppSharedPreferences.setSortOrder(context, 0);
        assertEquals("BAC", order());

        // under the Korean UI, names sort by the family name
        AppSharedPreferences.setLanguage(context, "ko");
        AppSharedPreferences.setSortName(context, 0);
        // Family names Zed, Young and Xu, sorted ascending, give Xu, Young, Zed, that is CBA.
        assertEquals("CBA", order());
    }

    @Test
    public void aCardSavedBeforeTheUpgradeLoadsWithTheAddedColumnEmpty() throws Exception {
        TestUser.save(TestUser.card("Ann", "Zed", "A Co", "a@example.com"));
        DBmanager db = new DBmanager(context);
        ContentValues before = new ContentValues();
        before.putNull(DBmanager.KEY_customerProduct); // as onUpgrade's ALTER TABLE leaves it
        // With no WHERE clause, the column is nulled in every row.
        db.getWritableDatabase().update(DBmanager.TABLE_CART, before, null, null);
        List<CardData> cards = db.getCardData();
        db.close();
        assertEquals("Ann", cards.get(0).firstName);
        // The loader must turn the NULL into an empty title rather than fail.
        assertEquals("", cards.get(0).customerProduct.title);
    }
}
