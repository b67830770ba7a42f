/*
 * Keeps the signed-in user's login data in one process-wide instance, which getInstance creates on
 * its first call and returns on every later call. setUserProfile fills the login fields from a
 * JSON object, and other code reads or writes the public fields directly.
 */
package com.lge.b2b.businesscard.profile;

import com.lge.b2b.businesscard.result.product.ProductData;
import com.lge.b2b.businesscard.result.usercode.UserCodeData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    /**
     * Shared instance; it stays null until getInstance is first called.
     */
    public static UserProfile gUserProfile;
    public String userId;
    public String userPw;
    public String userEmail;
    public String lastLoginDate;
    public String userCode;
    public boolean resetFlag = false;

    public String KR_MKT;


    public UserCodeData userCodeData;
    public ProductData productData;
    public String bu;
    public String userInputPw;

    public JSONArray countryList = null;
    //국가 정보
    public String COUNTRY_DEFAULT = null;

    public static UserProfile getInstance() {
        if (gUserProfile != null)
            return gUserProfile;

        gUserProfile = new UserProfile();

        return gUserProfile;
    }

    public boolean isKR_MKT() {
        // True only when KR_MKT is non-empty, equals "y" ignoring case, and userCode matches one
        // fixed code ignoring case. For example, KR_MKT "Y" with a matching code gives true, and
        // KR_MKT "N" gives false.
        return !(KR_MKT == null || KR_MKT.isEmpty()) && userCode.equalsIgnoreCase("lgekr") && KR_MKT.equalsIgnoreCase("y");
    }

    public boolean setUserProfile(JSONObject obj) {


        try {
            userId = obj.getString("userId");
            userPw = obj.getString("userPw");
            userCode = obj.getString("userCode");
            lastLoginDate = obj.getString("lastLoginDate");
            // Only "y" or "Y" sets the flag; any other text clears it.
            if (obj.getString("resetFlag").equalsIgnoreCase("y")) {
                resetFlag = true;
            } else {
                resetFlag = false;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Throwable t) {
            return false;
        }
        return true;
    }
}
