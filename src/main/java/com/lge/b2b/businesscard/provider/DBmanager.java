/*
 * Stores each user's business cards and OCR language choices in a local SQLite database with two
 * tables, and every read is scoped by the userId column. The constructor opens the database, so
 * onCreate runs for a new file and onUpgrade adds later card columns to an older one. setCardData
 * writes card rows and getCardData reads them back by the positions in colums_card; user code,
 * product and customer product are kept as small JSON objects with title and value. The OCR table
 * holds one row per language code per user with a 0/1 check flag, seeded by makeUserOcrLanguage
 * and turned into Language values by the two OCR readers.
 */
package com.lge.b2b.businesscard.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.mitavik.mobile.rtr.Language;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseApplication;
import com.lge.b2b.businesscard.contact.ContactUtil;
import com.lge.b2b.businesscard.language.LocaleHelper;
import com.lge.b2b.businesscard.language.OCRLanguageData;
import com.lge.b2b.businesscard.main.CardData;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.result.product.ProductData;
import com.lge.b2b.businesscard.result.usercode.UserCodeData;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;
import com.lge.b2b.businesscard.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * - TABLE_OCR :
 * 사용자별 저장된 Ocr Data, Table에 사용자별 정보 저장
 * - TABLE_CART :
 * 사용자별 저장된 명함 data, Table에 사용자별 정보 저장
 * - Query 조회시 앞에 user id 참조하여 조회
 **/
public class DBmanager extends SQLiteOpenHelper {
    final static String TAG = DBmanager.class.getName();

    /**
     * Schema versions compared against oldVersion in onUpgrade; DB_VERSION_3 is the current
     * version passed to the helper.
     */
    final static int DB_VERSION_2 = 2;
    final static int DB_VERSION_3 = 3;
    static final String DB_Name = "2019_lge_biz_card.db";

    static final String TABLE_OCR = "ocr"; //table name
    static final String TABLE_CART = "card"; //table name

    /**
     * Row id column; onCreate declares it as an autoincrementing integer primary key in both
     * tables.
     */
    public static final String KEY_database_id = BaseColumns._ID;
    public static final String KEY_userId = "userId";
    public static final String KEY_userCode = "userCode";
    public static final String KEY_firstName = "firstName";
    public static final String KEY_lastName = "lastName";
    public static final String KEY_company = "company";
    public static final String KEY_product = "product";
    public static final String KEY_rank = "rank";
    public static final String KEY_hp = "hp";
    public static final String KEY_tel = "tel";
    public static final String KEY_fax = "fax";
    public static final String KEY_email = "email";
    public static final String KEY_hompage = "hompage";
    public static final String KEY_addr1 = "addr1";
    public static final String KEY_addr2 = "addr2";
    public static final String KEY_etc1 = "etc1";
    public static final String KEY_etc2 = "etc2";
    public static final String KEY_cart_image_path = "cart_image_path";
    public static final String KEY_reg_date = "reg_date";

    public static final String KEY_campaignName = "campaignName";
    public static final String KEY_campaignDate = "campaignDate";
    public static final String KEY_customerProduct = "customerProduct";
    public static final String KEY_krMkt = "krMkt";

    public static final String KEY_country = "country";


    /**
     * Order matters: getCardData reads each column by these positions, and onCreate builds the
     * card table from this list. A new column must be appended here, added in a guarded onUpgrade
     * step, and read in getCardData at its new index.
     */
    public static final String[] colums_card = new String[]{
            KEY_database_id, //0
            KEY_userId, //1
            KEY_userCode, //2
            KEY_firstName, //3
            KEY_lastName, //4
            KEY_company, //5
            KEY_product, //6
            KEY_rank, //7
            KEY_hp, //8
            KEY_tel, //9
            KEY_fax, //10
            KEY_email, //11
            KEY_hompage, //12
            KEY_addr1, //13
            KEY_addr2, //14
            KEY_etc1, //15
            KEY_etc2, //16
            KEY_cart_image_path, //17
            KEY_reg_date, //18

            KEY_campaignName, //19
            KEY_campaignDate,  //20
            KEY_customerProduct, //21
            KEY_krMkt, //22

            KEY_country //23

    };

    public static final String KEY_OCR_language = "language";
    /**
     * Stored as INTEGER, 1 when the language is checked and 0 otherwise.
     */
    public static final String KEY_OCR_language_check = "language_check";

    /**
     * Positions 0 to 3 match the cursor indexes read in getOcrData.
     */
    public static final String[] colums_ocr = new String[]{
            KEY_database_id,
            KEY_userId,
            KEY_OCR_language,
            KEY_OCR_language_check
    };


    public DBmanager(Context context) {
        // Version 3 makes the helper call onCreate for a new file or onUpgrade for an older one;
        // opening the database here makes that happen at construction rather than on the first
        // query.
        super(context, DB_Name, null, DB_VERSION_3);
        this.getReadableDatabase();
        this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.d(TAG, "SQLiteDatabase - onCreate");
        String cre_table_sql;
        StringBuffer strBuf = new StringBuffer();
        // Index 0 is skipped because the id column is declared separately with its own type. Every
        // other column becomes TEXT, with a comma after each but the last; 24 names give 23
        // definitions, and country ends the list without a comma.
        for (int i = 0; i < colums_card.length; i++) {
            if (i != 0) {
                strBuf.append(colums_card[i]);
                strBuf.append(" TEXT");

                if (i < colums_card.length - 1)
                    strBuf.append(",");
            }
        }

        // A new install gets every column at once, including those onUpgrade adds, so onUpgrade
        // only matters for files created at an older version.
        cre_table_sql = "CREATE TABLE IF NOT EXISTS " + TABLE_CART + "(" + KEY_database_id + " INTEGER PRIMARY KEY AUTOINCREMENT," + strBuf.toString() + ");";
        sqLiteDatabase.execSQL(cre_table_sql);

        //TABLE_OCR
        cre_table_sql = "CREATE TABLE IF NOT EXISTS " + TABLE_OCR + "(" + KEY_database_id + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_userId + " TEXT," + KEY_OCR_language + " TEXT," + KEY_OCR_language_check + " INTEGER" + ");";
        // The OCR table starts empty; rows are added per user by makeUserOcrLanguage.
        sqLiteDatabase.execSQL(cre_table_sql);
    }

    /**
     * Inserts one row per code in the resource array for this user inside one transaction. The
     * same ContentValues is reused, so each insert overwrites the language and check values of the
     * one before. Existing rows for the user are not removed, so each call adds another full set.
     */
    public void makeUserOcrLanguage(String user_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            Context context = BaseApplication.getInstance().getApplicationContext();
            String[] ocr_language_code = context.getResources().getStringArray(R.array.ocr_language_code);
            ContentValues values = new ContentValues();
            values.put(KEY_userId, user_id);
            for (String code : ocr_language_code) {
                values.put(KEY_OCR_language, code);
                // Example with codes en, ko and fr: en is stored as 1, ko as 0 and also saved as
                // the previous selected language, and fr as 0.
                if (code.equals("en") || code.equals("ko")) {
                    if (code.equals("ko")) {
                        //기본 language 구성
                        values.put(KEY_OCR_language_check, 0);
                        AppSharedPreferences.setPrevOCRSelectLanguage(context, code);
                    }else
                        values.put(KEY_OCR_language_check, 1);
                }else{
                    values.put(KEY_OCR_language_check, 0);
                }
                db.insert(TABLE_OCR, null, values);
            }
            // Reached only if every insert ran without throwing; endTransaction then commits,
            // otherwise the inserts are rolled back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns at once if any of the current user's rows maps to Greek. Otherwise, including when
     * the user has no rows, it clears the saved language, drops and recreates the whole OCR table,
     * which removes every user's rows, and reseeds defaults for the current user only. After
     * reseeding, the preference holds "ko" only if the resource array contains that code.
     */
    public void checkGreekLanguage(){
        Context context = BaseApplication.getInstance().getApplicationContext();
        String user_id = UserProfile.getInstance().userId;
        List<OCRLanguageData> arData = getOcrData(context, user_id);
        for(OCRLanguageData data : arData){
            if(data.language == Language.Greek){
                return;
            }
        }

        AppSharedPreferences.deletePrevOCRSelectLanguage(context);
        creatTableOCRLanguage();
        makeUserOcrLanguage(user_id);

    }

    private void creatTableOCRLanguage(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Drops the table for all users, not only the current one; the definition below must stay
        // the same as the one in onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OCR);
        String cre_table_sql = "CREATE TABLE IF NOT EXISTS " + TABLE_OCR + "(" + KEY_database_id + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_userId + " TEXT," + KEY_OCR_language + " TEXT," + KEY_OCR_language_check + " INTEGER" + ");";

        db.execSQL(cre_table_sql);
    }

    /**
     * Sets the flag to 1 or 0 on the row matching both user and language code; if no row matches,
     * nothing changes.
     */
    public void updateOcr(Context context, String user_id, String language, boolean isOn) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues vale = new ContentValues();
        if (isOn)
            vale.put(KEY_OCR_language_check, 1);
        else
            vale.put(KEY_OCR_language_check, 0);

        String whereClause = KEY_userId + "=? AND " + KEY_OCR_language + "=?";
        String[] where = new String[]{user_id, language};

        db.update(TABLE_OCR, vale, whereClause, where);
    }

    /**
     * Returns every OCR row of the user in query order. Each code is compared with the
     * language-code string resources to pick its Language value and display title.
     */
    public List<OCRLanguageData> getOcrData(Context context, String user_id) {
        List<OCRLanguageData> arData = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String whereClause = KEY_userId + "=?";
        String[] whereArgs = new String[]{user_id};
        Cursor cursor = db.query(TABLE_OCR, colums_ocr, whereClause, whereArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String user = cursor.getString(1);
                String ocr_language_code = cursor.getString(2);
                int ocr_value = cursor.getInt(3);
                OCRLanguageData data = new OCRLanguageData();
                data.ocr_language_code = ocr_language_code;
                // Any nonzero stored value counts as checked.
                if (ocr_value == 0)
                    data.isCheck = false;
                else
                    data.isCheck = true;

                if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_ch_si))) {
                    data.language = Language.ChineseSimplified;
                    data.title = context.getString(R.string.str_ocr_language_ch_si);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_ch_tr))) {
                    data.language = Language.ChineseTraditional;
                    data.title = context.getString(R.string.str_ocr_language_ch_tr);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_en))) {
                    data.language = Language.English;
                    data.title = context.getString(R.string.str_ocr_language_en);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_fr))) {
                    data.language = Language.French;
                    data.title = context.getString(R.string.str_ocr_language_fr);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_ge))) {
                    data.language = Language.German;
                    data.title = context.getString(R.string.str_ocr_language_ge);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_el))) {
                    data.language = Language.Greek;
                    data.title = context.getString(R.string.str_ocr_language_el);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_it))) {
                    data.language = Language.Italian;
                    data.title = context.getString(R.string.str_ocr_language_it);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_jp))) {
                    data.language = Language.Japanese;
                    data.title = context.getString(R.string.str_ocr_language_jp);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_ko))) {
                    data.language = Language.Korean;
                    data.title = context.getString(R.string.str_ocr_language_ko);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_po))) {
                    data.language = Language.Polish;
                    data.title = context.getString(R.string.str_ocr_language_po);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_po_br))) {
                    data.language = Language.PortugueseBrazilian;
                    data.title = context.getString(R.string.str_ocr_language_po_br);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_ru))) {
                    data.language = Language.Russian;
                    data.title = context.getString(R.string.str_ocr_language_ru);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_sp))) {
                    data.language = Language.Spanish;
                    data.title = context.getString(R.string.str_ocr_language_sp);
                }
                // A code matching no resource is still added, with its language and title not set
                // by this method.
                arData.add(data);
            }
            cursor.close();
        }
        return arData;
    }

    public Language[] getOcrSelectLanguageData(Context context, String user_id) {
        List<Language> arData = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String whereClause = KEY_userId + "=? AND " + KEY_OCR_language_check + "=?";
        // The text "1" matches the INTEGER column because SQLite converts it to a number when
        // comparing against a column with integer affinity.
        String[] whereArgs = new String[]{user_id, "1"};


        Cursor cursor = db.query(TABLE_OCR, colums_ocr, whereClause, whereArgs, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String user = cursor.getString(1);
                String ocr_language_code = cursor.getString(2);
                int ocr_value = cursor.getInt(3);

                // Codes matching no resource are skipped, so the array can be shorter than the row
                // count, or empty.
                if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_ch_si))) {
                    arData.add(Language.ChineseSimplified);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_ch_tr))) {
                    arData.add(Language.ChineseTraditional);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_en))) {
                    arData.add(Language.English);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_fr))) {
                    arData.add(Language.French);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_ge))) {
                    arData.add(Language.German);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_el))) {
                    arData.add(Language.Greek);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_it))) {
                    arData.add(Language.Italian);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_jp))) {
                    arData.add(Language.Japanese);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_ko))) {
                    arData.add(Language.Korean);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_po))) {
                    arData.add(Language.Polish);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_po_br))) {
                    arData.add(Language.PortugueseBrazilian);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_ru))) {
                    arData.add(Language.Russian);
                } else if (ocr_language_code.equals(context.getString(R.string.str_ocr_language_code_sp))) {
                    arData.add(Language.Spanish);
                }
            }
            cursor.close();
        }

        return arData.toArray(new Language[arData.size()]);
    }

    public List<CardData> getCardData() {
        List<CardData> arData = new ArrayList<>();
        Context context = BaseApplication.getInstance().getApplicationContext();
        String sort_column = null;
        // Example: sort 0 with app language "ko" and order 1 gives "lastName DESC"; with another
        // language it gives "firstName DESC". Sort 1 uses reg_date, a TEXT column, so date order
        // follows the string format DateUtil.getCardReg writes.
        int sort_name = AppSharedPreferences.getSortName(context);
        // 0: sort by name, 1: sort by registration date
        if (sort_name == 0)
            if (LocaleHelper.getLanguage(context).contentEquals("ko"))
                sort_column = KEY_lastName;
            else
                sort_column = KEY_firstName;
        else if (sort_name == 1)
            sort_column = KEY_reg_date;


        // 0: ascending, 1: descending
        int sort_sort = AppSharedPreferences.getSortOrder(context);
        if (sort_sort == 0)
            sort_column = sort_column + " ASC";
        else if (sort_sort == 1)
            sort_column = sort_column + " DESC";


        SQLiteDatabase db = this.getReadableDatabase();
        String whereClause = KEY_userId + "=?";
        // Only cards of the user currently held in UserProfile are returned.
        String[] whereArgs = new String[]{UserProfile.getInstance().userId};
        Cursor cursor = db.query(TABLE_CART, colums_card, whereClause, whereArgs, null, null, sort_column);
        if (cursor != null) {
            while (cursor.moveToNext()) {

                // Indexes follow the order of colums_card.
                int db_id = cursor.getInt(0);
                String user_id = cursor.getString(1);
                String userCode = cursor.getString(2);
                String firstName = cursor.getString(3);
                String lastName = cursor.getString(4);
                String company = cursor.getString(5);
                String product = cursor.getString(6);
                String rank = cursor.getString(7);
                String hp = cursor.getString(8);
                String tel = cursor.getString(9);
                String fax = cursor.getString(10);
                String email = cursor.getString(11);
                String hompage = cursor.getString(12);
                String addr1 = cursor.getString(13);
                String addr2 = cursor.getString(14);
                String etc1 = cursor.getString(15);
                String etc2 = cursor.getString(16);
                String cart_image_path = cursor.getString(17);
                String reg_date = cursor.getString(18);

                String campaignName = cursor.getString(19);
                String campaignDate = cursor.getString(20);
                String customerProduct = cursor.getString(21);
                String krMkt = cursor.getString(22);

                String country = cursor.getString(23);


                CardData data = new CardData();
                data.db_id = db_id;

                data.userCodeData = new UserCodeData();
                // The column holds JSON written by jsonMake. If a key is missing, the exception
                // skips the rest of that try block, so when title is missing, value is not set
                // either.
                JSONObject json_userCode = parserJson(userCode);
                try {
                    data.userCodeData.title = json_userCode.getString("title");
                    data.userCodeData.value = json_userCode.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                data.firstName = firstName;
                data.lastName = lastName;
                data.company = company;
                data.productData = new ProductData();
                JSONObject json_product = parserJson(product);
                try {
                    data.productData.title = json_product.getString("title");
                    data.productData.value = json_product.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                data.rank = rank;
                data.hp = hp;
                data.tel = tel;
                data.fax = fax;
                data.email = email;
                data.hompage = hompage;
                data.addr1 = addr1;
                data.addr2 = addr2;
                data.etc1 = etc1;
                data.etc2 = etc2;
                data.cart_image_path = cart_image_path;
                data.reg_date = reg_date;
                data.campaignName = campaignName;
                data.campaignDate = campaignDate;
                data.customerProduct = new ProductData();
                // Cards saved before this column existed hold null here; parserJson then gives an
                // empty object, and the catch below leaves both fields unset.
                JSONObject json_customerProduct = parserJson(customerProduct);
                try {
                    data.customerProduct.title = json_customerProduct.getString("title");
                    data.customerProduct.value = json_customerProduct.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                data.krMkt = krMkt;

                data.country = country;


                arData.add(data);
            }
            cursor.close();
        }
        return arData;
    }

    /**
     * Returns an empty object when the text is null, as a column that onUpgrade added is on older
     * cards, or cannot be parsed, so the card's fields keep their defaults.
     */
    private JSONObject parserJson(String str) {
        // If parsing throws, json is still the empty object created here, because the assignment
        // in the try never completes.
        JSONObject json = new JSONObject();
        if (str == null)
            return json;
        try {
            json = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public boolean isExistEmail(String email) {
        // Null or empty input returns false without querying.
        if (email == null || email.isEmpty())
            return false;
        boolean isExist = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String whereClause = KEY_userId + "=? AND " + KEY_email + "=?";
        // Matches only the current user's cards, and uses SQLite's default case-sensitive text
        // comparison, so addresses differing only in letter case are treated as different.
        String[] whereArgs = new String[]{UserProfile.getInstance().userId, email};
        Cursor cursor = db.query(TABLE_CART, new String[]{KEY_email}, whereClause, whereArgs, null, null, null);
        if (cursor != null) {
            isExist = cursor.moveToNext();
            cursor.close();
        }
        return isExist;
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.beginTransaction();
            // Each step is guarded by oldVersion, so a version 1 file gets all five columns and a
            // version 2 file gets only country. Existing rows hold NULL in the added columns.
            if (oldVersion < DB_VERSION_2) {
                db.execSQL("ALTER TABLE " + TABLE_CART + " ADD COLUMN " + KEY_campaignName + " TEXT");
                db.execSQL("ALTER TABLE " + TABLE_CART + " ADD COLUMN " + KEY_campaignDate + " TEXT");
                db.execSQL("ALTER TABLE " + TABLE_CART + " ADD COLUMN " + KEY_customerProduct + " TEXT");
                db.execSQL("ALTER TABLE " + TABLE_CART + " ADD COLUMN " + KEY_krMkt + " TEXT");
            }
            if (oldVersion < DB_VERSION_3) {
                db.execSQL("ALTER TABLE " + TABLE_CART + " ADD COLUMN " + KEY_country + " TEXT");
            }
            db.setTransactionSuccessful();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    public long insert(ContentValues value) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the new row id, or -1 when SQLite reports a failed insert.
        return db.insert(TABLE_CART, null, value);
    }

    public long update(int database_id, ContentValues value) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = KEY_database_id + "=?";
        // Matches by row id alone, without a user filter; returns the number of rows changed.
        return db.update(TABLE_CART, value, whereClause, new String[]{String.valueOf(database_id)});
    }

    public int insertAll(ContentValues[] values) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // insert returns -1 on failure rather than throwing, so the loop always reaches the
        // commit.
        for (ContentValues value : values) {
            db.insert(TABLE_CART, null, value);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Returns the input length, not the number of rows that insert reported as added.
        return values.length;
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
        SQLiteDatabase db = this.getReadableDatabase();
        // No user filter is added here, so the caller must put userId in the selection and must
        // close the returned cursor.
        return db.query(TABLE_CART, projection, selection, selectionArgs, groupBy, having, sortOrder);
    }

    public int delete(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        // No user filter is added; with a null whereClause every card row is deleted.
        return db.delete(TABLE_CART, whereClause, whereArgs);
    }

    /**
     * @param context
     * @param isSaveContact : 오프라인 명함 save, 연락처 저장 여부
     * @param isEdit        : edit 화면에서의 명함 수정 여부
     * @param cardData      : 저장할 명함의 정보(Form 정보)
     *                      [연락처 및 database 저장 설정 method]
     **/
    public void setCardData(Context context, boolean isSaveContact, boolean isEdit, CardData cardData) {
        ContactUtil cotUtil;

        // 연락처 저장 여부 판단
        if (isSaveContact) {
            cotUtil = new ContactUtil();
            // The contact is saved before, and apart from, the database write below.
            cotUtil.setContactSave(context, cardData);
        }

        ContentValues values = new ContentValues();
        // The owner and KR_MKT come from the current profile, not from cardData.
        values.put(KEY_userId, UserProfile.getInstance().userId);
        // userCodeData, productData and customerProduct must be non-null, because their fields are
        // read directly.
        values.put(KEY_userCode, jsonMake(cardData.userCodeData.title, cardData.userCodeData.value));
        values.put(KEY_firstName, cardData.firstName);
        values.put(KEY_lastName, cardData.lastName);
        values.put(KEY_company, cardData.company);
        values.put(KEY_product, jsonMake(cardData.productData.title, cardData.productData.value));
        values.put(KEY_rank, cardData.rank);
        values.put(KEY_hp, cardData.hp);
        values.put(KEY_tel, cardData.tel);
        values.put(KEY_fax, cardData.fax);
        values.put(KEY_email, cardData.email);
        values.put(KEY_hompage, cardData.hompage);
        values.put(KEY_addr1, cardData.addr1);
        values.put(KEY_addr2, cardData.addr2);
        values.put(KEY_etc1, cardData.etc1);
        values.put(KEY_etc2, cardData.etc2);
        values.put(KEY_cart_image_path, cardData.cart_image_path);
        // Set on every save, edits included, so editing a card changes its date and its place in
        // date-sorted lists.
        values.put(KEY_reg_date, DateUtil.getCardReg());

        values.put(KEY_campaignName, cardData.campaignName);
        values.put(KEY_campaignDate, cardData.campaignDate);
        values.put(KEY_customerProduct, jsonMake(cardData.customerProduct.title, cardData.customerProduct.value));
        values.put(KEY_krMkt, UserProfile.getInstance().KR_MKT);

        values.put(KEY_country, cardData.country);

        // An edit overwrites the row with cardData.db_id; otherwise a new row is added.
        if (isEdit) {
            update(cardData.db_id, values);
        } else
            insert(values);


    }

    private String jsonMake(String title, String value) {
        // Nulls become empty strings so the stored JSON always has both keys. Example: title "A"
        // with a null value gives {"title":"A","value":""}, and getCardData then reads both keys
        // without an exception.
        if (title == null)
            title = "";
        if (value == null)
            value = "";

        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }


}
