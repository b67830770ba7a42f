/*
 * Puts tester1 in the state a finished login leaves: it fills the shared UserProfile, records this
 * device's id on the server and creates the user's OCR language rows in the local database. It
 * also builds CardData rows and stores them, and it empties FileProvider's root cache between
 * tests. signIn should run before card, because card copies the userCodeData and productData held
 * by the current profile.
 */
package com.lge.b2b.businesscard;

import android.content.Context;

import com.lge.b2b.businesscard.main.CardData;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.provider.DBmanager;
import com.lge.b2b.businesscard.result.product.ProductData;
import com.lge.b2b.businesscard.result.usercode.UserCodeData;
import com.lge.b2b.businesscard.utils.DeviceIdUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import server.CardServer;

/** The state a login leaves for tester1, and cards in the local database. */
public final class TestUser {
    private TestUser() {
    }

    public static UserProfile signIn(CardServer server) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The static profile field is cleared before getInstance is called, so the fields set
        // below do not start from a profile left by an earlier test.
        UserProfile.gUserProfile = null;
        UserProfile profile = UserProfile.getInstance();
        profile.userId = "tester1";
        profile.userPw = "Passw0rd!";
        profile.userInputPw = "Passw0rd!";
        profile.userEmail = "tester1@example.com";
        profile.userCode = "LGEUS";
        profile.KR_MKT = "N";
        profile.bu = "b2b all";
        profile.COUNTRY_DEFAULT = "United States";
        profile.userCodeData = new UserCodeData();
        profile.userCodeData.value = "LGEUS";
        profile.userCodeData.title = "LG Electronics U.S.A.";
        profile.productData = new ProductData();
        profile.productData.value = "all";
        profile.productData.title = "B2B All";
        profile.countryList = new JSONArray()
                .put(new JSONObject().put("country", "United States").put("region", "North America"))
                .put(new JSONObject().put("country", "Mexico").put("region", "Latin America"));
        // The server's record for tester1 gets the same id that DeviceIdUtil reports for this
        // device, so a device check against the server sees this device as the signed-in one.
        server.user("tester1").put("deviceId", DeviceIdUtil.getDeviceId(context));
        DBmanager db = new DBmanager(context);
        // Creates tester1's OCR language rows. The language tests expect English as the only
        // selection after this.
        db.makeUserOcrLanguage("tester1");
        db.close();
        return profile;
    }

    /** FileProvider keeps the folders of the first test that used it, while each test has its own. */
    public static void forgetFileProviderRoots() throws Exception {
        // Reads the private static sCache map by reflection and empties it, so the next
        // FileProvider call builds its roots from the current test's folders.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    public static CardData card(String firstName, String lastName, String company, String email) {
        CardData card = new CardData();
        card.firstName = firstName;
        card.lastName = lastName;
        card.company = company;
        card.email = email;
        card.hp = "+1 555 000 0000";
        card.tel = "+1 555 111 1111";
        card.fax = "+1 555 222 2222";
        card.addr1 = "1 Main Street";
        card.country = "United States";
        // Shares the profile's userCodeData and productData objects rather than new ones, so the
        // card holds whatever the current profile has.
        card.userCodeData = UserProfile.getInstance().userCodeData;
        card.productData = UserProfile.getInstance().productData;
        card.customerProduct = new ProductData();
        card.customerProduct.value = "ID";
        card.customerProduct.title = "Information Display";
        return card;
    }

    public static void save(CardData... cards) {
        // One DBmanager is opened for all the cards and closed after the loop. Each card is stored
        // through setCardData with both flags false.
        DBmanager db = new DBmanager(RuntimeEnvironment.getApplication());
        for (CardData card : cards) {
            db.setCardData(RuntimeEnvironment.getApplication(), false, false, card);
        }
        db.close();
    }
}
