/*
 * Shows one business card for review and runs the save, consent, update and delete flows for it.
 * onCreate binds the views, sets their titles and length limits, then calls setUIData. setUIData
 * fills the shared cardData, either from a key/value map in the "result" extra (a new card) or
 * from a serialized CardData (detail view). Edits stay in the views until validateCardData calls
 * setUICardData, which copies them back into cardData; getCardDataJSON then serializes cardData
 * for the LGHttpRequester calls. Each server reply picks the next step: a local DBmanager write,
 * the consent web page, an alert, or unlocking edits.
 */
package com.lge.b2b.businesscard.result;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.base.BaseCardInputResultView;
import com.lge.b2b.businesscard.detail.ImageZoomActivity;
import com.lge.b2b.businesscard.http.LGHttpRequester;
import com.lge.b2b.businesscard.http.LGRequestResultListener;
import com.lge.b2b.businesscard.main.CardData;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.provider.DBmanager;
import com.lge.b2b.businesscard.result.country.CountryListActivity;
import com.lge.b2b.businesscard.result.product.ProductData;
import com.lge.b2b.businesscard.result.product.ProductListActivity;
import com.lge.b2b.businesscard.result.usercode.UserCodeData;
import com.lge.b2b.businesscard.result.usercode.UserCodeListActivity;
import com.lge.b2b.businesscard.utils.FileUtils;
import com.lge.b2b.businesscard.utils.PermissionUtil;
import com.lge.b2b.businesscard.utils.StringUtils;
import com.lge.b2b.businesscard.utils.ValidateUtil;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardResultActivity extends BaseActivity {
    /**
     * Log tag for the image-delete result here; DeleteResultListener reads it through the
     * package-private field.
     */
    final String TAG = CardResultActivity.class.getName();

    /**
     * Request codes given to startActivityForResult. onActivityResult dispatches on them, so each
     * value must stay distinct. A RESULT_OK for REQUEST_CODE_PP_AGREE closes this screen.
     */
    final int REQUEST_CODE_USER_CODE = 1010;
    final int REQUEST_CODE_PRODUCT = 1011;
    final int REQUEST_CODE_PRODUCT_CUSTOMER = 1012;
    final int REQUEST_CODE_PP_AGREE = 1013;
    final int REQUEST_CODE_COUNTRY = 1014;

    /**
     * Character limits used twice: as input limits through setMaxLength in onCreate, and as
     * save-time checks in allMaxLength. setUIData also cuts the map's web and address values to
     * 100. Changing a limit in one place only lets a view hold text that saving then rejects.
     */
    final int MAX_Length_30 = 30;
    final int MAX_Length_20 = 20;
    final int MAX_Length_50 = 50;
    final int MAX_Length_100 = 100;

    /**
     * True when the screen shows a stored card (the "isDetailView" extra). False when a new card
     * is reviewed before its first save. Most branches below split on this flag.
     */
    boolean isDetailView;
    boolean isVideoStream = false;
    /**
     * Which of the two offered name splits the user chose; true selects the top pair.
     * validateCardData and setUICardData read it to decide which views become lastName and
     * firstName.
     */
    boolean isTopNameFormat = true;
    /**
     * The card being shown and edited. setUIData creates or receives it, picker results and
     * setUICardData overwrite its fields, and getCardDataJSON and DBmanager read it.
     */
    CardData cardData;

    ImageView img_card;

    TextView txt_result_message;

    BaseCardInputResultView txt_userCode;
    BaseCardInputResultView txt_country;
    BaseCardInputResultView txt_product;
    BaseCardInputResultView txt_customer_product;

    LinearLayout layout_name_select;

    /**
     * The top and bottom layouts offer two splits of the same scanned name as radio choices. Each
     * layout holds its own last/first name views.
     */
    LinearLayout layout_top_name;
    BaseCardInputResultView txt_top_lastname;
    BaseCardInputResultView txt_top_firstname;
    ImageView iv_top_name;

    LinearLayout layout_bottom_name;
    BaseCardInputResultView txt_bottom_lastname;
    BaseCardInputResultView txt_bottom_firstname;
    ImageView iv_bottom_name;

    /**
     * A single pair of name views, hidden for a new card and used only in detail view.
     */
    BaseCardInputResultView txt_firstname;
    BaseCardInputResultView txt_lastname;
    BaseCardInputResultView txt_company;
    BaseCardInputResultView txt_rank;
    BaseCardInputResultView txt_hp;
    BaseCardInputResultView txt_tel;
    BaseCardInputResultView txt_fax;
    BaseCardInputResultView txt_email;
    BaseCardInputResultView txt_hompage;
    BaseCardInputResultView txt_addr1;
    BaseCardInputResultView txt_addr2;

    BaseCardInputResultView txt_etc_1;
    BaseCardInputResultView txt_etc_2;

    BaseCardInputResultView txt_campaign_year;
    BaseCardInputResultView txt_campaign_name;

    BaseCardInputResultView txt_reg_date;
    BaseCardInputResultView txt_use_agreement;

    /**
     * Holds the save/delete and agree/update buttons. In detail view its visibility also acts as
     * the edit lock: the campaign-year click and setUICardData test whether it is GONE.
     */
    LinearLayout layout_bottom_btn;

    Button btn_save;
    View v_bottom_button_line;
    Button btn_pp_agree;

    /**
     * Selects what requestCheckCard does before and after the server check. BTN_SAVE and BTN_AGREE
     * validate the input and check for a duplicate email first; any other value sends the card
     * without validation.
     */
    enum API_CHECK_AGREE {
        BTN_SAVE,
        BTN_AGREE,
        CARD_DETAIL
    }

    /**
     * Binds every view and sets button roles for the chosen mode, then fills the data last through
     * setUIData. setUIData needs all of the fields below to be assigned first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_result);
        setButtonLeft();

        Intent intent = getIntent();
        // Both flags come from the launching intent and default to false, which means the new-card
        // review mode.
        isVideoStream = intent.getBooleanExtra("isVideoStream", false);
        isDetailView = intent.getBooleanExtra("isDetailView", false);

        img_card = findViewById(R.id.img_card);

        txt_result_message = findViewById(R.id.txt_result_message);

        txt_userCode = findViewById(R.id.txt_userCode);
        txt_country = findViewById(R.id.txt_country);
        txt_product = findViewById(R.id.txt_product);
        txt_customer_product = findViewById(R.id.txt_customer_product);

        layout_name_select = findViewById(R.id.layout_name_select);

        layout_top_name = findViewById(R.id.layout_top_name);
        // Tapping either name layout only changes the radio state and isTopNameFormat; the name
        // values are not touched.
        layout_top_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTopNameFormatUi(true);
            }
        });
        txt_top_lastname = findViewById(R.id.txt_top_lastname);
        txt_top_firstname = findViewById(R.id.txt_top_firstname);
        iv_top_name = findViewById(R.id.iv_top_name);

        layout_bottom_name = findViewById(R.id.layout_bottom_name);
        layout_bottom_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTopNameFormatUi(false);
            }
        });
        txt_bottom_lastname = findViewById(R.id.txt_bottom_lastname);
        txt_bottom_firstname = findViewById(R.id.txt_bottom_firstname);
        iv_bottom_name = findViewById(R.id.iv_bottom_name);

        txt_firstname = findViewById(R.id.txt_firstname);
        txt_lastname = findViewById(R.id.txt_lastname);
        txt_company = findViewById(R.id.txt_company);
        txt_rank = findViewById(R.id.txt_rank);
        txt_hp = findViewById(R.id.txt_hp);
        txt_tel = findViewById(R.id.txt_tel);
        txt_fax = findViewById(R.id.txt_fax);
        txt_email = findViewById(R.id.txt_email);
        txt_hompage = findViewById(R.id.txt_hompage);
        txt_addr1 = findViewById(R.id.txt_addr1);
        txt_addr2 = findViewById(R.id.txt_addr2);

        txt_etc_1 = findViewById(R.id.txt_etc_1);
        txt_etc_2 = findViewById(R.id.txt_etc_2);

        // With KR_MKT the customer-product row is hidden and remark 2 stays visible. Otherwise
        // remark 2 is hidden and the customer product can't be typed, so it changes only through
        // its picker.
        if(UserProfile.getInstance().isKR_MKT()) {
            txt_customer_product.setVisibility(View.GONE);
        } else {
            txt_etc_2.setVisibility(View.GONE);
            txt_customer_product.setValueEnabled(false);
        }

        // User code, country and product are not typed. Their values change only through the
        // picker screens that setCodeSubMenuButton opens and that onActivityResult reads back.
        txt_userCode.setValueEnabled(false);
        txt_country.setValueEnabled(false);
        txt_product.setValueEnabled(false);

        txt_campaign_year = findViewById(R.id.txt_campaign_year);
        txt_campaign_year.setCampaignYear(new BaseCardInputResultView.OnCampaignButtonEvent() {
            @Override
            public void OnClick() {
                // In detail view a hidden bottom bar means the card is read-only, so the year
                // picker does not open.
                if(isDetailView && layout_bottom_btn.getVisibility() == View.GONE) {
                    return;
                }

                // With no year entered the picker starts on the current year. Otherwise it starts
                // on the entered year, parsed as an int.
                int nowYear = Calendar.getInstance().get(Calendar.YEAR);
                String year = txt_campaign_year.getCampaignYear();
                int showYear = nowYear;
                if(year != null && !year.isEmpty()) {
                    showYear = Integer.parseInt(year);
                }

                CampaignYearPickerDialog campaignYearPickerDialog = CampaignYearPickerDialog.newInstance(showYear);
                campaignYearPickerDialog.setListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Only the year is kept; the month and day from the picker are ignored.
                        String yearString = String.valueOf(year);
                        txt_campaign_year.setCampaignYear(yearString);
                    }
                });
                campaignYearPickerDialog.show(getSupportFragmentManager(), "CampaignYearPickerDialog");
            }
        });
        txt_campaign_name = findViewById(R.id.txt_campaign_name);

        txt_reg_date = findViewById(R.id.txt_reg_date);
        // The registered date and agreement rows start hidden. setUIData shows them only in detail
        // view.
        txt_reg_date.setVisibility(View.GONE);

        txt_use_agreement = findViewById(R.id.txt_use_agreement);
        txt_use_agreement.setVisibility(View.GONE);

        txt_etc_1.setEtcLayout();
        txt_etc_2.setEtcLayout();

        layout_bottom_btn = findViewById(R.id.layout_bottom_btn);

        btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a new card this button saves through the server check. In detail view it was
                // relabelled as delete and asks for confirmation first; cancelling does nothing.
                if(isDetailView == false) {
                    requestCheckCard(API_CHECK_AGREE.BTN_SAVE);
                } else {
                    showErrorAlert(getString(R.string.str_dailog_delete), getString(R.string.str_ok), getString(R.string.str_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestDelete();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
            }
        });

        v_bottom_button_line = findViewById(R.id.v_bottom_button_line);

        btn_pp_agree = findViewById(R.id.btn_pp_agree);
        btn_pp_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In detail view this button was relabelled as update. For a new card it starts
                // the consent flow, which also runs the server card check first.
                if(isDetailView) {
                    requestUpdate();
                } else {
                    requestCheckCard(API_CHECK_AGREE.BTN_AGREE);
                }
            }
        });

        // Detail view keeps the bottom bar hidden until requestCheckAgree learns the agreement
        // state. A new card shows only the save button, with the divider and agree button hidden.
        if(isDetailView) {
            btn_save.setText(getString(R.string.str_delete));
            btn_pp_agree.setText(getString(R.string.str_update));
            layout_bottom_btn.setVisibility(View.GONE);
        } else {
            v_bottom_button_line.setVisibility(View.GONE);
            btn_pp_agree.setVisibility(View.GONE);
            layout_bottom_btn.setVisibility(View.VISIBLE);
        }

        // These limits match the values that allMaxLength checks at save time.
        txt_product.setMaxLength(MAX_Length_30);
        txt_customer_product.setMaxLength(MAX_Length_30);
        txt_top_lastname.setMaxLength(MAX_Length_30);
        txt_top_firstname.setMaxLength(MAX_Length_30);
        txt_bottom_lastname.setMaxLength(MAX_Length_30);
        txt_bottom_firstname.setMaxLength(MAX_Length_30);
        txt_firstname.setMaxLength(MAX_Length_30);
        txt_lastname.setMaxLength(MAX_Length_30);
        txt_company.setMaxLength(MAX_Length_30);
        txt_rank.setMaxLength(MAX_Length_50);
        txt_hp.setMaxLength(MAX_Length_20);
        txt_tel.setMaxLength(MAX_Length_20);
        txt_fax.setMaxLength(MAX_Length_20);
        txt_email.setMaxLength(MAX_Length_100);
        txt_hompage.setMaxLength(MAX_Length_100);
        txt_addr1.setMaxLength(MAX_Length_100);
        txt_addr2.setMaxLength(MAX_Length_100);
        txt_etc_1.setMaxLength(MAX_Length_100);
        txt_etc_2.setMaxLength(MAX_Length_100);
        txt_campaign_name.setMaxLength(MAX_Length_30);

        txt_userCode.setTitle(getString(R.string.str_usercode));
        txt_country.setTitle(getString(R.string.str_country));
        txt_product.setTitle(getString(R.string.str_user_product));
        txt_customer_product.setTitle(getString(R.string.str_customer_product));
        txt_top_lastname.setTitle(getString(R.string.str_last_name));
        txt_top_firstname.setTitle(getString(R.string.str_first_name));
        txt_bottom_lastname.setTitle(getString(R.string.str_last_name));
        txt_bottom_firstname.setTitle(getString(R.string.str_first_name));
        txt_firstname.setTitle(getString(R.string.str_first_name));
        txt_lastname.setTitle(getString(R.string.str_last_name));
        txt_company.setTitle(getString(R.string.str_company_name));
        txt_rank.setTitle(getString(R.string.str_department_title));
        txt_hp.setTitle(getString(R.string.str_mobile_phone_no));
        txt_tel.setTitle(getString(R.string.str_phone_no));
        txt_fax.setTitle(getString(R.string.str_fax_no));
        txt_email.setTitle(getString(R.string.str_email_address));
        txt_hompage.setTitle(getString(R.string.str_web_url));
        txt_addr1.setTitle(getString(R.string.str_address_1));
        txt_addr2.setTitle(getString(R.string.str_address_2));
        txt_etc_1.setTitle(getString(R.string.str_remark_1));
        txt_etc_2.setTitle(getString(R.string.str_remark_2));
        txt_campaign_year.setTitle(getString(R.string.str_campaign_year));
        txt_campaign_name.setTitle(getString(R.string.str_campaign_name));
        txt_reg_date.setTitle(getString(R.string.str_registered_date));
        txt_use_agreement.setTitle(getString(R.string.str_use_agreement));

        // Runs last, because it writes values into every view bound above.
        setUIData(intent);
    }

    /**
     * Fills cardData and the views for the current mode. A new card is built from the "result" map
     * with the user-profile defaults. A stored card is read from the "CardData" extra and locked.
     * Both modes then share the image, the field display and the remark handling, and detail view
     * finishes by asking the server for the agreement state.
     */
    private void setUIData(Intent intent) {
        if (isDetailView == false) {
            txt_firstname.setVisibility(View.GONE);
            txt_lastname.setVisibility(View.GONE);
            // Key/value map of card fields. The keys read below include variants such as
            // "E-mail"/"Email" and "Address"/"StreetAddress", and the first variant found wins.
            HashMap<String, String> businessCard = (HashMap<String, String>) intent.getSerializableExtra("result");

            // Debug dump of every key and value in the incoming map.
            for (String key : businessCard.keySet()) {
                Log.d("TAG", "key : " + key + " value : " + businessCard.get(key));
            }

            setTitle(getString(R.string.str_title_card_result));

            String cart_image_path = intent.getStringExtra("image_path");

            cardData = new CardData();

            // 유저 정보에 설정된 usercode 사용
            cardData.userCodeData = UserProfile.getInstance().userCodeData;

            // 유저 정보에 설정된 country 사용
            if (UserProfile.getInstance().COUNTRY_DEFAULT != null && UserProfile.getInstance().COUNTRY_DEFAULT.length() > 0) {
                // The profile's default country is used only when it is non-empty. Otherwise
                // cardData.country keeps CardData's initial value, and validateCardData will
                // demand a country.
                cardData.country = UserProfile.getInstance().COUNTRY_DEFAULT;
            }

            // 유저 정보에 설정된 product 사용
            cardData.productData = UserProfile.getInstance().productData;

            //강제 설정 제품이 없음
            cardData.customerProduct = new ProductData();

            // A name with Korean text is split by character. For a three-character name "ABC", the
            // top choice is last "A", first "BC" and the bottom choice is last "C", first "AB".
            // Names with a space are split on words, and anything else uses the separate name keys
            // through setName.
            String name = businessCard.get("Full Name");
            if(ValidateUtil.validateKorean(name)) {
                txt_top_lastname.setValue(name.substring(0,1));
                txt_top_firstname.setValue(name.substring(1));

                txt_bottom_lastname.setValue(name.substring(name.length() - 1, name.length()));
                txt_bottom_firstname.setValue(name.substring(0, name.length() - 1));
            }
            else if(name != null && name.contains(" ")) {
                if (name != null) {
                    // Commas, hyphens and dots become spaces, so they act as word separators in
                    // the split below.
                    name = name.replaceAll(",", " ");
                    name = name.replaceAll("-", " ");
                    name = name.replaceAll("\\.", " ");

                    String last = null;
                    String first = null;
                    // Example: "Anna B. Cole" becomes "Anna B  Cole" and splits into
                    // ["Anna","B","","Cole"]. Top: last "Anna", first "B Cole". Bottom: last
                    // "Cole", first "Anna B". Empty pieces from double spaces are skipped, except
                    // at the position taken as the last name.
                    String[] nameStr = name.split(" ");
                    for(int i = 0; i < nameStr.length; i++) {
                        String s = nameStr[i];
                        // Top split: the first word is the last name and the remaining non-empty
                        // words, joined by single spaces, form the first name.
                        if(i == 0) {
                            last = s;
                            continue;
                        }

                        if(s == null || s.trim().length() <= 0) {
                            continue;
                        }

                        if(first == null) {
                            first = s;
                        } else {
                            first += " ";
                            first += s;
                        }
                    }
                    // This branch fills only the views. cardData's name fields stay unset until
                    // setUICardData reads the chosen pair at save time.
                    txt_top_lastname.setValue(last);
                    txt_top_firstname.setValue(first);

                    // 하단 이름 설정
                    last = null;
                    first = null;
                    // Bottom split: the final word is the last name and the earlier non-empty
                    // words form the first name.
                    for(int i = 0; i < nameStr.length; i++) {
                        String s = nameStr[i];
                        if(i == nameStr.length - 1) {
                            last = s;
                            continue;
                        }

                        if(s == null || s.trim().length() <= 0) {
                            continue;
                        }

                        if(first == null) {
                            first = s;
                        } else {
                            first += " ";
                            first += s;
                        }
                    }
                    txt_bottom_lastname.setValue(last);
                    txt_bottom_firstname.setValue(first);
                } else {
                    setName(businessCard);
                }
            } else {
                setName(businessCard);
            }
            // Draws the radio state for the current choice, which starts as the top format.
            setTopNameFormatUi(isTopNameFormat);

            cardData.company = businessCard.get("Company");

            String JobDepartment = businessCard.get("Job Department");
            String Job = businessCard.get("Job");

            String rank = "";
            if (JobDepartment != null) {
                rank += JobDepartment;
                rank += " ";
            }

            if (Job != null) {
                rank += Job;
            }

            // The alternate keys are read only when neither primary key exists, which leaves rank
            // empty.
            if (rank.isEmpty()) {
                String jd = businessCard.get("JobDepartment");
                String jp = businessCard.get("JobPosition");

                if (jd != null) {
                    rank += jd;
                    rank += " ";
                }

                if (jp != null) {
                    rank += jp;
                }
            }
            cardData.rank = rank.trim();

            cardData.hp = businessCard.get("Mobile");
            cardData.tel = businessCard.get("Phone");
            cardData.fax = businessCard.get("Fax");

            if(businessCard.containsKey("E-mail")) {
                cardData.email = businessCard.get("E-mail");
            } else if(businessCard.containsKey("Email")) {
                cardData.email = businessCard.get("Email");
            }

            if (cardData.email != null) {
                cardData.email = cardData.email.trim();
                if (cardData.email.startsWith("E.")) {
                    cardData.email = cardData.email.substring(2);
                }
                cardData.email = cardData.email.toLowerCase();
            }

            cardData.hompage = businessCard.get("Web");

            // "Address" takes precedence over "StreetAddress" when both keys exist.
            if (businessCard.containsKey("Address")) {
                cardData.addr1 = businessCard.get("Address");
            } else if (businessCard.containsKey("StreetAddress")) {
                cardData.addr1 = businessCard.get("StreetAddress");
            }
            cardData.addr2 = businessCard.get("Address1");
            cardData.cart_image_path = cart_image_path;

            // Long web and address values are cut to the first 100 characters here, so
            // allMaxLength does not reject them at save time.
            if (cardData.hompage != null && cardData.hompage.length() > MAX_Length_100) {
                cardData.hompage = cardData.hompage.substring(0, MAX_Length_100);
            }

            if (cardData.addr1 != null && cardData.addr1.length() > MAX_Length_100) {
                cardData.addr1 = cardData.addr1.substring(0, MAX_Length_100);
            }

            if (cardData.addr2 != null && cardData.addr2.length() > MAX_Length_100) {
                cardData.addr2 = cardData.addr2.substring(0, MAX_Length_100);
            }

            // 하위 [편집] 버튼 설정
            setCodeSubMenuButton();
        } else {
            // Detail view takes the whole card from the "CardData" extra and hides the name-choice
            // UI, since the stored name goes into the single name pair.
            setTitle(getString(R.string.str_title_card_detail));
            this.cardData = (CardData)getIntent().getSerializableExtra("CardData");

            txt_result_message.setVisibility(View.GONE);

            layout_name_select.setVisibility(View.GONE);

            // Starts fully read-only. requestCheckAgree may unlock editing once the server reply
            // arrives.
            updateDetailEnabled(false);

            txt_reg_date.setVisibility(View.VISIBLE);
            txt_reg_date.setValueEnabled(false);

            txt_use_agreement.setVisibility(View.VISIBLE);
            txt_use_agreement.setValueEnabled(false);
        }

        // An inSampleSize of 4 decodes the preview at a quarter of the width and height, which
        // keeps memory low. Tapping the image opens the full file in ImageZoomActivity.
        BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
        bitmapOption.inSampleSize = 4;
        Bitmap imageBitmap = BitmapFactory.decodeFile(cardData.cart_image_path, bitmapOption);
        img_card.setImageBitmap(imageBitmap);

        img_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CardResultActivity.this, ImageZoomActivity.class);
                intent.putExtra("cart_image_path", cardData.cart_image_path);

                startActivity(intent);
            }
        });

        // The user code shows as "title (value)". This and the following lines read userCodeData,
        // productData and customerProduct without a null check, so both modes must leave these
        // objects set.
        txt_userCode.setValue(cardData.userCodeData.title + " (" + cardData.userCodeData.value + ")");
        txt_country.setValue(cardData.country);
        txt_product.setValue(cardData.productData.title);
        txt_customer_product.setValue(cardData.customerProduct.title);

        txt_firstname.setValue(cardData.firstName);
        txt_lastname.setValue(cardData.lastName);

        txt_company.setValue(cardData.company);
        txt_rank.setValue(cardData.rank);
        txt_hp.setValue(cardData.hp);
        txt_tel.setValue(cardData.tel);
        txt_fax.setValue(cardData.fax);

        txt_email.setValue(StringUtils.trim(cardData.email));
        txt_hompage.setValue(cardData.hompage);
        txt_addr1.setValue(cardData.addr1);
        txt_addr2.setValue(cardData.addr2);

        txt_campaign_name.setValue(cardData.campaignName);
        if(cardData.campaignDate != null && !cardData.campaignDate.isEmpty()) {
            // campaignDate is stored as the year followed by "-01-01 00:00:00" (see
            // setUICardData), so its first four characters give back the year.
            txt_campaign_year.setCampaignYear(cardData.campaignDate.substring(0, 4));
        }

        if(isDetailView) {
            // Read-only remarks go into the separate etc text view through setValueEtc.
            // setUICardData reads them back with getValueEtc while the bottom bar is hidden.
            txt_etc_1.setValueEtc(cardData.etc1);
            txt_etc_2.setValueEtc(cardData.etc2);

            ScrollView sv = findViewById(R.id.scrollview);
            // Touching remark 1 stops the scroll view from intercepting the gesture, so the remark
            // text can scroll itself. Touching the scroll view lifts that block again. Both
            // listeners return false, so normal touch handling continues.
            sv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    txt_etc_1.txt_value_etc.getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            });

            txt_etc_1.txt_value_etc.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    txt_etc_1.txt_value_etc.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            // Called only after every field is filled, since the request body is built from
            // cardData.
            requestCheckAgree();
        } else {
            // New cards show the remarks in the normal editable value views.
            txt_etc_1.setValue(cardData.etc1);
            txt_etc_2.setValue(cardData.etc2);
        }

        txt_reg_date.setValue(cardData.reg_date);
    }

    /**
     * Attaches the picker menus. Each opens a list screen for a result, and onActivityResult
     * stores the choice into cardData under the matching request code. User code and country pass
     * the KR_MKT flag through to the view.
     */
    private void setCodeSubMenuButton() {
        txt_userCode.setMenuListener(UserProfile.getInstance().isKR_MKT(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CardResultActivity.this, UserCodeListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_USER_CODE);
            }
        });

        txt_country.setMenuListener(UserProfile.getInstance().isKR_MKT(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CardResultActivity.this, CountryListActivity.class);
                // Passes the current country so the list can preselect it.
                if(cardData.country != null) {
                    intent.putExtra("selectedCountry", cardData.country);
                }

                startActivityForResult(intent, REQUEST_CODE_COUNTRY);
            }
        });

        txt_product.setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CardResultActivity.this, ProductListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PRODUCT);
            }
        });
        // Uses the same product list as the user product. The different request code is what
        // routes the result into customerProduct instead of productData.
        txt_customer_product.setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CardResultActivity.this, ProductListActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PRODUCT_CUSTOMER);
            }
        });
    }

    /**
     * Switches the editable fields between read-only (false) and editable (true). Enabling also
     * installs the picker menus and moves the remarks into the editable value views. Code, country
     * and product stay locked either way, and email stays locked in detail view.
     */
    private void updateDetailEnabled(boolean isEdit) {
        if(isEdit) {
            setCodeSubMenuButton();
            txt_etc_1.setValue(cardData.etc1);
            txt_etc_2.setValue(cardData.etc2);
        }

        txt_userCode.setValueEnabled(false);
        txt_country.setValueEnabled(false);
        txt_product.setValueEnabled(false);
        if(UserProfile.getInstance().isKR_MKT()) {
            // The customer product is typed directly only for KR_MKT users.
            txt_customer_product.setValueEnabled(isEdit);
        } else {
            txt_customer_product.setValueEnabled(false);
        }
        txt_firstname.setValueEnabled(isEdit);
        txt_lastname.setValueEnabled(isEdit);

        txt_company.setValueEnabled(isEdit);
        txt_rank.setValueEnabled(isEdit);
        txt_hp.setValueEnabled(isEdit);
        txt_tel.setValueEnabled(isEdit);
        txt_fax.setValueEnabled(isEdit);

        if(isDetailView) {
            txt_email.setValueEnabled(false);
        } else {
            txt_email.setValueEnabled(isEdit);
        }

        txt_hompage.setValueEnabled(isEdit);
        txt_addr1.setValueEnabled(isEdit);
        txt_addr2.setValueEnabled(isEdit);
        txt_etc_1.setValueEnabled(isEdit);
        txt_etc_2.setValueEnabled(isEdit);
        txt_campaign_year.setValueEnabled(isEdit);
        txt_campaign_name.setValueEnabled(isEdit);
    }

    /**
     * Builds the request body from cardData. With nullcheck true it first runs validateCardData,
     * which also copies the views into cardData, and returns null after showing an alert if any
     * check fails. With false it serializes cardData as it stands. A JSONException leaves a partly
     * filled object, which is still returned.
     */
    private JSONObject getCardDataJSON(boolean nullcheck) {
        if(nullcheck && !validateCardData()) {
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("userId", UserProfile.getInstance().userId);
            json.put("userEmail", UserProfile.getInstance().userEmail);
            json.put("userCode", getCardDataJSONValue(cardData.userCodeData.value));
            json.put("country", getCardDataJSONValue(cardData.country));
            json.put("firstName", getCardDataJSONValue(cardData.firstName));
            json.put("lastName", getCardDataJSONValue(cardData.lastName));
            // Last and first name are joined with no separator, e.g. "A" and "B" give "AB".
            json.put("name", getCardDataJSONValue(cardData.lastName + cardData.firstName));

            // For KR_MKT the user product's value is sent as customerProduct and product is sent
            // empty. Otherwise both products go under their own keys.
            if(UserProfile.getInstance().isKR_MKT()) {
                json.put("customerProduct", getCardDataJSONValue(cardData.productData.value));
                json.put("product", "");
            } else {
                json.put("product", getCardDataJSONValue(cardData.productData.value));
                json.put("customerProduct", getCardDataJSONValue(cardData.customerProduct.value));
            }

            json.put("company", getCardDataJSONValue(cardData.company));
            json.put("rank", getCardDataJSONValue(cardData.rank));
            json.put("hp", getCardDataJSONValue(cardData.hp));
            json.put("tel", getCardDataJSONValue(cardData.tel));
            json.put("fax", getCardDataJSONValue(cardData.fax));
            // email must be non-null here, because it is trimmed and lowercased before sending.
            json.put("email", getCardDataJSONValue(cardData.email.trim().toLowerCase()));
            json.put("homepage", getCardDataJSONValue(cardData.hompage));
            json.put("addr1", getCardDataJSONValue(cardData.addr1));
            json.put("addr2", getCardDataJSONValue(cardData.addr2));

            json.put("etc1", getCardDataJSONValue(cardData.etc1));
            json.put("etc2", getCardDataJSONValue(cardData.etc2));

            json.put("campaignName", getCardDataJSONValue(cardData.campaignName));
            json.put("campaignDate", getCardDataJSONValue(cardData.campaignDate));

            json.put("krMkt", getCardDataJSONValue(UserProfile.getInstance().KR_MKT));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Maps null and empty to "", so the JSON never holds a null for these keys.
     */
    private String getCardDataJSONValue(String value) {
        if(value == null || value.isEmpty()) {
            return "";
        }
        return value;
    }

    //rest api체크 동의
    private void requestCheckAgree() {
        // Sends the stored card without validation, because the detail fields are read-only at
        // this point.
        JSONObject json = getCardDataJSON(false);

        showProgress();
        LGHttpRequester lgHttpRequester = new LGHttpRequester(getApplicationContext());
        lgHttpRequester.RequestPostCheckAgree(new LGRequestResultListener() {
            @Override
            public void onResult(Object event) {
                dismissProgress();

                try {
                    JSONObject jo = (JSONObject) event;
                    // A missing reply or a reply without RESULT is ignored; the bottom bar stays
                    // hidden and the card stays read-only.
                    if(jo == null || !jo.has("RESULT")) {
                        return;
                    }

                    String result = jo.getString("RESULT");

                    // SUCCESS with DESC "NOT EXIST" means no agreement: only the delete button is
                    // shown and the fields stay locked.
                    if(result.contentEquals("SUCCESS")) {
                        if (jo.has("DESC")) {
                            String desc = jo.getString("DESC");
                            if(desc.contentEquals("NOT EXIST")) {
                                txt_use_agreement.setValue("N");

                                // 사용동의가 안된 경우 동의하기 버튼은 숨기고 하단 버튼만 표시, 상세보기 항목 수정 불가
                                v_bottom_button_line.setVisibility(View.GONE);
                                btn_pp_agree.setVisibility(View.GONE);
                                layout_bottom_btn.setVisibility(View.VISIBLE);
                            }
                        }

                    } else if(result.contentEquals("FAILED")) {
                        // FAILED with a non-empty LOG array marks the card as agreed, shows both
                        // buttons and unlocks editing. FAILED without a LOG only marks it "N", and
                        // the bottom bar stays hidden.
                        if (jo.has("LOG")) {
                            JSONArray ja = jo.getJSONArray("LOG");
                            if(ja != null && ja.length() > 0) {
                                // 동의 된 경우에 값 수정하기 관련하여 상세보기 화면 수정
                                txt_use_agreement.setValue("Y");
                                layout_bottom_btn.setVisibility(View.VISIBLE);
                                updateDetailEnabled(true);
                                return;
                            }
                        }

                        txt_use_agreement.setValue("N");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(JSONObject error) {

                // Network errors only dismiss the progress; no alert is shown.
                dismissProgress();
            }
        }, json);
    }

    //rest api체크 카드정보
    private void requestCheckCard(API_CHECK_AGREE api_check_agree) {
        // For save and agree the input is validated (copying the views into cardData) and the
        // email is checked against the local database before any network call. Other values skip
        // both steps.
        JSONObject json;
        if(api_check_agree == API_CHECK_AGREE.BTN_AGREE || api_check_agree == API_CHECK_AGREE.BTN_SAVE) {
            json = getCardDataJSON(true);
            if (json == null) {
                return;
            }

            // A card whose email already exists locally is rejected with an alert, and nothing is
            // sent.
            DBmanager dBmanager = new DBmanager(getApplicationContext());
            boolean isExistEmail = dBmanager.isExistEmail(cardData.email.trim());
            dBmanager.close();

            if (isExistEmail) {
                showErrorAlert(getString(R.string.str_save_error_exist_email));
                return;
            }
        } else {
            json = getCardDataJSON(false);
        }

        showProgress();
        LGHttpRequester lgHttpRequester = new LGHttpRequester(getApplicationContext());
        lgHttpRequester.RequestPostCheckCard(new LGRequestResultListener() {
            @Override
            public void onResult(Object event) {
                dismissProgress();

                try {
                    JSONObject jo = (JSONObject) event;
                    if(jo == null || !jo.has("RESULT")) {
                        return;
                    }

                    String result = jo.getString("RESULT");

                    // SUCCESS continues the flow that started it: the consent URL for agree, or
                    // the save prompt for save with the server call enabled.
                    if(result.contentEquals("SUCCESS")) {
                        if(api_check_agree == API_CHECK_AGREE.BTN_AGREE) {
                            requestAgreeUrl();
                        } else if(api_check_agree == API_CHECK_AGREE.BTN_SAVE) {
                            saveCardData(false);
                        }
                    } else if(result.contentEquals("FAILED")) {
                        //이미 등록된 카드가 현재 로그인한 사용자의 것인지 체크
                        if(api_check_agree == API_CHECK_AGREE.BTN_SAVE && jo.has("LOG")) {
                            JSONArray log = jo.getJSONArray("LOG");
                            if(log.length() > 0) {
                                JSONObject userJson = log.getJSONObject(0);
                                if(userJson.has("userId")) {
                                    String userId = userJson.getString("userId");
                                    if(UserProfile.getInstance().userId.equals(userId)) {
                                        saveCardData(true);
                                        return;
                                    }
                                }
                            }
                        }

                        // Other FAILED replies show the server DESC. A reply with no DESC shows
                        // nothing.
                        if (jo.has("DESC")) {
                            String desc = jo.getString("DESC");
                            showApiErrorAlert(desc);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(JSONObject error) {

                dismissProgress();
            }
        }, json);
    }

    //rest api PP동의 Url 조회
    private void requestAgreeUrl() {
        // Asks the server for the consent page URL, then opens it in PPAgreeWebViewActivity
        // together with the card. A RESULT_OK from that screen finishes this one.
        showProgress();
        JSONObject json = getCardDataJSON(false);

        LGHttpRequester lgHttpRequester = new LGHttpRequester(getApplicationContext());
        lgHttpRequester.RequestPostAgreeUrl(new LGRequestResultListener() {
            @Override
            public void onResult(Object event) {
                dismissProgress();

                JSONObject jo = (JSONObject) event;
                if (jo != null && jo.has("RESULT")) {

                    try {
                        String result = jo.getString("RESULT");

                        if (result.contentEquals("SUCCESS")) {
                            String AGREE_URL = jo.getString("AGREE_URL");

                            Intent intent = new Intent(CardResultActivity.this, PPAgreeWebViewActivity.class);
                            intent.putExtra("AGREE_URL", AGREE_URL);
                            intent.putExtra("CardData", cardData);

                            startActivityForResult(intent, REQUEST_CODE_PP_AGREE);
                        } else if (result.contentEquals("FAILED")) {
                            if (jo.has("DESC")) {
                                String desc = jo.getString("DESC");
                                showApiErrorAlert(desc);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JSONObject error) {

                dismissProgress();
            }
        }, json);
    }

    /**
     * Validates and copies the views into cardData, then sends the update. A null body means
     * validation already showed an alert.
     */
    private void requestUpdate() {
        JSONObject json = getCardDataJSON(true);
        if(json == null) {
            return;
        }

        showProgress(false);
        LGHttpRequester lgHttpRequester = new LGHttpRequester(getApplicationContext());
        lgHttpRequester.RequestPostUpdate(new LGRequestResultListener() {
            @Override
            public void onResult(Object event) {
                dismissProgress();

                JSONObject jo = (JSONObject) event;
                if (jo != null && jo.has("RESULT")) {

                    try {
                        String result = jo.getString("RESULT");

                        if (result.contentEquals("SUCCESS")) {
                            if (jo.has("DESC")) {
                                String desc = jo.getString("DESC");

                                // On "UPDATED" the local row is rewritten from cardData; the third
                                // argument true is the only difference from the insert in
                                // saveDatabase. The screen closes after the alert.
                                if(desc.equals("UPDATED")) {
                                    DBmanager dBmanager = new DBmanager(getApplicationContext());
                                    dBmanager.setCardData(getApplicationContext(), false, true, cardData);
                                    dBmanager.close();

                                    showErrorAlert(getString(R.string.str_biz_card_update_complete), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                } else if(desc.equals("NOT UPDATE")) {
                                    // On "NOT UPDATE" the server's LOG object is shown as raw JSON
                                    // text.
                                    JSONObject log = jo.getJSONObject("LOG");
                                    showErrorAlert(log.toString());
                                }
                            }
                        } else if (result.contentEquals("FAILED")) {
                            if (jo.has("DESC")) {
                                String desc = jo.getString("DESC");
                                showApiErrorAlert(desc);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(JSONObject error) {

                dismissProgress();
            }
        }, json);
    }

    /**
     * Removes the card locally only: first the image file if it exists, then the database row
     * matched by db_id. The screen closes once the completion alert is dismissed.
     */
    private void requestDelete() {
        showProgress(false);

        // 카드 이미지 삭제
        File imagefile = new File(cardData.cart_image_path);
        if(imagefile.exists()) {
            boolean isDelete = imagefile.delete();
            Log.d(TAG, "isDelete : " + isDelete);
        }

        // 디비카드 삭제
        DBmanager dBmanager = new DBmanager(getApplicationContext());
        dBmanager.delete("_id=?", new String[]{ String.valueOf(cardData.db_id) });
        dBmanager.close();

        dismissProgress();
        showErrorAlert(getString(R.string.str_biz_card_delete_complete),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, getString(R.string.str_done));
    }

    /**
     * Used when the full name can't be split. Middle and first name are joined as "Middle First",
     * while the last name is taken as is. The top choice shows last/first, and the bottom choice
     * swaps them.
     */
    private void setName(HashMap<String, String> businessCard) {
        if(businessCard.containsKey("Middle Name")) {
            cardData.firstName = businessCard.get("Middle Name");
        }

        if(businessCard.containsKey("First Name")) {
            if(cardData.firstName != null) {
                cardData.firstName += " ";
                cardData.firstName += businessCard.get("First Name");
            } else {
                cardData.firstName = businessCard.get("First Name");
            }
        }

        if(businessCard.containsKey("Last Name")) {
            cardData.lastName = businessCard.get("Last Name");
        }

        // 상단 이름 설정
        String last = cardData.lastName;
        String first = cardData.firstName;
        txt_top_lastname.setValue(last);
        txt_top_firstname.setValue(first);

        // 하단 이름 설정
        last = cardData.firstName;
        first = cardData.lastName;
        txt_bottom_lastname.setValue(last);
        txt_bottom_firstname.setValue(first);
    }



    /**
     * Stores the choice and swaps the selected and normal backgrounds and radio icons, so exactly
     * one layout looks selected.
     */
    private void setTopNameFormatUi(boolean isTopNameFormat) {
        this.isTopNameFormat = isTopNameFormat;

        if(this.isTopNameFormat) {
            layout_top_name.setBackground(getDrawable(R.drawable.sh_layout_name_select));
            iv_top_name.setImageDrawable(getDrawable(R.drawable.ic_radio_sel));

            layout_bottom_name.setBackground(getDrawable(R.drawable.sh_layout_name_normal));
            iv_bottom_name.setImageDrawable(getDrawable(R.drawable.ic_radio_nor));
        } else {
            layout_top_name.setBackground(getDrawable(R.drawable.sh_layout_name_normal));
            iv_top_name.setImageDrawable(getDrawable(R.drawable.ic_radio_nor));

            layout_bottom_name.setBackground(getDrawable(R.drawable.sh_layout_name_select));
            iv_bottom_name.setImageDrawable(getDrawable(R.drawable.ic_radio_sel));
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows one alert. The order is
     * country, product (KR_MKT only), last and first name from the active name views, mobile
     * number, and email format. After those checks setUICardData overwrites cardData from the
     * views, and only then are the lengths checked. So cardData is already changed even when the
     * length check fails.
     */
    private boolean validateCardData() {
        // Country is read from cardData, not from its view, because only the country picker
        // changes it.
        if(cardData.country == null || cardData.country.length() == 0) {
            showErrorAlert(getString(R.string.str_input_error_country));
            return false;
        }

        if(UserProfile.getInstance().isKR_MKT()) {
            String product = txt_product.getValue().trim();
            if(product == null || product.length() == 0) {
                showErrorAlert(getString(R.string.str_input_error_product));
                return false;
            }
        }

        String lastname = null;
        String firstname = null;
        // Detail view uses the single name pair. A new card uses whichever pair the radio choice
        // selects.
        if(isDetailView) {
            lastname = txt_lastname.getValue();
            firstname = txt_firstname.getValue();
        } else {
            if(isTopNameFormat) {
                lastname = txt_top_lastname.getValue();
                firstname = txt_top_firstname.getValue();
            } else {
                lastname = txt_bottom_lastname.getValue();
                firstname = txt_bottom_firstname.getValue();
            }
        }

        if(lastname == null || lastname.length() == 0) {
            showErrorAlert(getString(R.string.str_input_error_last_name));
            return false;
        }

        if(firstname == null || firstname.length() == 0) {
            showErrorAlert(getString(R.string.str_input_error_first_name));
            return false;
        }

        String hp = txt_hp.getValue().trim();
        if(hp == null || hp.length() == 0) {
            showErrorAlert(getString(R.string.str_input_error_mobile_phone_no));
            return false;
        }

        String email = txt_email.getValue().trim();
        if(email == null || email.length() == 0) {
            showErrorAlert(getString(R.string.str_input_error_email));
            return false;
        }

        if(!ValidateUtil.validateEmail(email)) {
            showErrorAlert(getString(R.string.str_validate_message_email));
            return false;
        }

        // An email starting with "." is rejected even if ValidateUtil accepts it.
        if(email.startsWith(".")) {
            showErrorAlert(getString(R.string.str_validate_message_email));
            return false;
        }

        setUICardData();

        if(!allMaxLength()) {
            return false;
        }

        return true;
    }

    /**
     * Asks whether to also store the card in the phone book. "Yes" needs both contact permissions;
     * with them it saves with the contact flag set. "No" saves without it. isSalesPerson passes
     * straight through to requestSave.
     */
    private void saveCardData(boolean isSalesPerson) {
        showErrorAlert(getString(R.string.str_dailog_save), getString(R.string.str_dailog_save_phone_book), getString(R.string.str_dailog_button_yes), getString(R.string.str_dailog_button_no),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    boolean isContactReadPermission = PermissionUtil.isPermission(getApplicationContext(), Manifest.permission.READ_CONTACTS);
                    boolean isContactWritePermission = PermissionUtil.isPermission(getApplicationContext(), Manifest.permission.WRITE_CONTACTS);
                    if(isContactReadPermission && isContactWritePermission) {
                        requestSave(true, isSalesPerson);
                    } else {
                        String permission_message = getString(R.string.str_app_permission_message)
                                + "\n\n "
                                + getString(R.string.str_app_permission_address)
                                + "\n\n "
                                + getString(R.string.str_app_permission_address_explain);
                        showPermissionAlert(getString(R.string.str_app_permission_title), permission_message,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // If Android still allows a rationale for either
                                        // permission, the runtime dialog is requested again.
                                        // Otherwise the app's settings page is opened, with the
                                        // general app list used if that page can't be launched.
                                        boolean isRepeat1 = ActivityCompat.shouldShowRequestPermissionRationale(CardResultActivity.this, Manifest.permission.READ_CONTACTS);
                                        boolean isRepeat2 = ActivityCompat.shouldShowRequestPermissionRationale(CardResultActivity.this, Manifest.permission.WRITE_CONTACTS);
                                        if(isRepeat1 || isRepeat2) {
                                            String[] permissions = new String[] {
                                                    Manifest.permission.READ_CONTACTS,
                                                    Manifest.permission.WRITE_CONTACTS
                                            };
                                            // Request code 22 is used for both the permission
                                            // request and the settings screen. onActivityResult
                                            // has no branch for it, so the user has to tap save
                                            // again after granting.
                                            ActivityCompat.requestPermissions(CardResultActivity.this, permissions, 22);
                                        } else {
                                            try {
                                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                                                        Uri.parse("package:" + getPackageName()));
                                                startActivityForResult(i, 22);

                                            }catch (ActivityNotFoundException anf){
                                                Intent i = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                                startActivityForResult(i, 22);
                                            }
                                        }
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                    }
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestSave(false, isSalesPerson);
                }
            });
    }

    // 저장하기 전 ui값을 카드 데이터에 추가 한다.
    private void setUICardData() {
        // Copies the views into cardData before saving. Detail view reads the single name pair and
        // takes the remarks from the etc view while the bar is hidden (see setValueEtc in
        // setUIData). A new card reads the selected name pair.
        if(isDetailView) {
            cardData.firstName = txt_firstname.getValue();
            cardData.lastName = txt_lastname.getValue();

            if(layout_bottom_btn.getVisibility() == View.GONE) {
                cardData.etc1 = txt_etc_1.getValueEtc();
                cardData.etc2 = txt_etc_2.getValueEtc();
            } else {
                cardData.etc1 = txt_etc_1.getValue();
                cardData.etc2 = txt_etc_2.getValue();
            }
        } else {
            if(isTopNameFormat) {
                cardData.lastName = txt_top_lastname.getValue();
                cardData.firstName = txt_top_firstname.getValue();
            } else {
                cardData.lastName = txt_bottom_lastname.getValue();
                cardData.firstName = txt_bottom_firstname.getValue();
            }

            cardData.etc1 = txt_etc_1.getValue();
            cardData.etc2 = txt_etc_2.getValue();
        }

        // A picked ProductData is kept only while its title still matches the text. If the text
        // was edited, or no product exists, a new ProductData is made with value and title both
        // equal to the text; e.g. typing "Monitor" gives value "Monitor".
        String user_product = txt_product.getValue().trim();
        if(cardData.productData == null) {
            ProductData productData = new ProductData();
            productData.value = user_product;
            productData.title = user_product;
            cardData.productData = productData;
        } else if(!cardData.productData.title.contentEquals(user_product)) {
            ProductData productData = new ProductData();
            productData.value = user_product;
            productData.title = user_product;
            cardData.productData = productData;
        }

        String customer_product = txt_customer_product.getValue().trim();
        if(cardData.customerProduct == null) {
            ProductData productData = new ProductData();
            productData.value = customer_product;
            productData.title = customer_product;
            cardData.customerProduct = productData;
        } else if(!cardData.customerProduct.title.contentEquals(customer_product)) {
            ProductData productData = new ProductData();
            productData.value = customer_product;
            productData.title = customer_product;
            cardData.customerProduct = productData;
        }

        cardData.company = txt_company.getValue();
        cardData.rank = txt_rank.getValue();
        cardData.hp = txt_hp.getValue();
        cardData.tel = txt_tel.getValue();
        cardData.fax = txt_fax.getValue();
        // Email is trimmed and lowercased, matching the form used by the duplicate check and
        // getCardDataJSON.
        cardData.email = txt_email.getValue().trim().toLowerCase();
        cardData.hompage = txt_hompage.getValue();
        cardData.addr1 = txt_addr1.getValue();
        cardData.addr2 = txt_addr2.getValue();

        // An entered year becomes a timestamp string for the first day of that year. No year gives
        // null, which getCardDataJSON sends as "".
        if(txt_campaign_year.getCampaignYear() != null && !txt_campaign_year.getCampaignYear().isEmpty()) {
            cardData.campaignDate = txt_campaign_year.getCampaignYear() + "-01-01 00:00:00";
        } else {
            cardData.campaignDate = null;
        }

        cardData.campaignName = txt_campaign_name.getValue();
    }

    /**
     * Checks the copied values against the same limits that onCreate sets, in field order, and
     * shows an alert for the first field over its limit. Every checked field must be non-null,
     * because maxlength calls length() on it.
     */
    private boolean allMaxLength() {
        if(!maxlength(cardData.productData.value, MAX_Length_30)) {
            showAlertMaxLength(getString(R.string.str_user_product), MAX_Length_30);
            return false;
        }

        if(!maxlength(cardData.customerProduct.value, MAX_Length_30)) {
            showAlertMaxLength(getString(R.string.str_customer_product), MAX_Length_30);
            return false;
        }

        if(!maxlength(cardData.firstName, MAX_Length_30)) {
            showAlertMaxLength(getString(R.string.str_first_name), MAX_Length_30);
            return false;
        }

        if(!maxlength(cardData.lastName, MAX_Length_30)) {
            showAlertMaxLength(getString(R.string.str_last_name), MAX_Length_30);
            return false;
        }

        if(!maxlength(cardData.company, MAX_Length_30)) {
            showAlertMaxLength(getString(R.string.str_company_name), MAX_Length_30);
            return false;
        }

        if(!maxlength(cardData.rank, MAX_Length_50)) {
            showAlertMaxLength(getString(R.string.str_department_title), MAX_Length_50);
            return false;
        }

        if(!maxlength(cardData.hp, MAX_Length_20)) {
            showAlertMaxLength(getString(R.string.str_mobile_phone_no), MAX_Length_20);
            return false;
        }

        if(!maxlength(cardData.tel, MAX_Length_20)) {
            showAlertMaxLength(getString(R.string.str_phone_no), MAX_Length_20);
            return false;
        }

        if(!maxlength(cardData.fax, MAX_Length_20)) {
            showAlertMaxLength(getString(R.string.str_fax_no), MAX_Length_20);
            return false;
        }

        if(!maxlength(cardData.email.trim(), MAX_Length_100)) {
            showAlertMaxLength(getString(R.string.str_email_address), MAX_Length_100);
            return false;
        }

        if(!maxlength(cardData.hompage, MAX_Length_100)) {
            showAlertMaxLength(getString(R.string.str_web_url), MAX_Length_100);
            return false;
        }

        if(!maxlength(cardData.addr1, MAX_Length_100)) {
            showAlertMaxLength(getString(R.string.str_address_1), MAX_Length_100);
            return false;
        }

        if(!maxlength(cardData.addr2, MAX_Length_100)) {
            showAlertMaxLength(getString(R.string.str_address_2), MAX_Length_100);
            return false;
        }

        if(!maxlength(cardData.etc1, MAX_Length_100)) {
            showAlertMaxLength(getString(R.string.str_remark_1), MAX_Length_100);
            return false;
        }

        if(!maxlength(cardData.etc2, MAX_Length_100)) {
            showAlertMaxLength(getString(R.string.str_remark_2), MAX_Length_100);
            return false;
        }

        if(!maxlength(cardData.campaignName, MAX_Length_30)) {
            showAlertMaxLength(getString(R.string.str_campaign_name), MAX_Length_30);
            return false;
        }

        return true;
    }

    /**
     * Passes when the length is at most the limit: 30 characters pass a limit of 30, and 31 fail.
     */
    private boolean maxlength(String value, int maxLength) {
        if(value.length() > maxLength) {
            return false;
        }
        return true;
    }

    private void showAlertMaxLength(String name, int maxLength) {
        // Formats the localized template with the field's title and its limit.
        showErrorAlert(String.format(getString(R.string.str_save_max_length), name, maxLength));
    }

    /**
     * isSalesPerson true skips the save API and writes only the local database. Otherwise the card
     * is posted first, and the local write happens only on SUCCESS. A FAILED reply shows DESC, and
     * a network error only dismisses the progress.
     */
    private void requestSave(boolean isContactBook, boolean isSalesPerson) {
        // 판매점이면 디비 저장, 아니면 API 호출
        if(isSalesPerson) {
            saveDatabase(isContactBook);
        } else {
            showProgress(false);

            JSONObject json = getCardDataJSON(false);
            LGHttpRequester lgHttpRequester = new LGHttpRequester(getApplicationContext());
            lgHttpRequester.RequestPostSave(new LGRequestResultListener() {
                @Override
                public void onResult(Object event) {
                    dismissProgress();

                    JSONObject jo = (JSONObject) event;
                    if (jo != null && jo.has("RESULT")) {

                        try {
                            String result = jo.getString("RESULT");

                            if (result.contentEquals("SUCCESS")) {
                                saveDatabase(isContactBook);
                            } else if (result.contentEquals("FAILED")) {
                                if (jo.has("DESC")) {
                                    String desc = jo.getString("DESC");
                                    showApiErrorAlert(desc);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(JSONObject error) {
                    dismissProgress();
                }
            }, json);
        }
    }

    /**
     * Copies the card image into internal storage at full resolution and points cardData at the
     * copy before inserting the row, so the stored card no longer depends on the original file.
     * The second flag, false, makes this an insert; requestUpdate passes true. The screen closes
     * after the alert.
     */
    private void saveDatabase(boolean isContactBook) {
        Bitmap imageBitmap = BitmapFactory.decodeFile(cardData.cart_image_path);

        String path = FileUtils.saveCardToInternalStorage(getApplicationContext(), imageBitmap);
        cardData.cart_image_path = path;

        DBmanager dBmanager = new DBmanager(getApplicationContext());
        dBmanager.setCardData(getApplicationContext(), isContactBook, false, cardData);
        dBmanager.close();

        showErrorAlert(getString(R.string.str_biz_card_save_complete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Applies each picker result to cardData and its view, and only on RESULT_OK. A cancelled
     * picker leaves the previous value in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_USER_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The user-code picker returns a serialized UserCodeData under "userCode". It is
                // shown in the same "title (value)" form that setUIData uses.
                UserCodeData userCodeData = (UserCodeData) data.getSerializableExtra("userCode");
                cardData.userCodeData = userCodeData;
                txt_userCode.setValue(cardData.userCodeData.title + " (" + cardData.userCodeData.value + ")");
            }
        }

        else if (requestCode == REQUEST_CODE_COUNTRY) {
            if (resultCode == Activity.RESULT_OK) {
                cardData.country = data.getStringExtra("country");
                txt_country.setValue(cardData.country);
            }
        }

        else if (requestCode == REQUEST_CODE_PRODUCT) {
            if (resultCode == Activity.RESULT_OK) {
                // Both product pickers return their choice under "product". The request code
                // decides whether it becomes productData or customerProduct.
                cardData.productData = (ProductData) data.getSerializableExtra("product");
                txt_product.setValue(cardData.productData.title);
            }
        }
        //고객제품추가
        else if(requestCode == REQUEST_CODE_PRODUCT_CUSTOMER) {
            if (resultCode == Activity.RESULT_OK) {
                cardData.customerProduct = (ProductData) data.getSerializableExtra("product");
                txt_customer_product.setValue(cardData.customerProduct.title);
            }
        }

        else if (requestCode == REQUEST_CODE_PP_AGREE) {
            // A confirmed consent from the web page ends this screen.
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }
    }
}
