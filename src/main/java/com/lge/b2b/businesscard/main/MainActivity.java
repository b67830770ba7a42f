/*
 * Lists the signed-in user's saved business cards and launches the ways to capture a new one: a
 * camera photo, a gallery pick or a live video stream. Photo and gallery results return through
 * onActivityResult, can pass through a UCrop step, and end as a file path handed to the OCR
 * extraction screen. showList reloads the cards from DBmanager after a sort change, when the
 * search closes, and on resume when no query is typed. The inner CardAdapter renders whichever
 * list it was last given. A switch and a button manage the OCR languages stored for the user.
 */
package com.lge.b2b.businesscard.main;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitavik.mobile.rtr.Language;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.base.BaseBottomSheetDialog;
import com.lge.b2b.businesscard.config.ConfigActivity;
import com.lge.b2b.businesscard.language.LocaleHelper;
import com.lge.b2b.businesscard.language.OCRLanguageActivity;
import com.lge.b2b.businesscard.language.OCRLanguageData;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.provider.DBmanager;
import com.lge.b2b.businesscard.result.CardResultActivity;
import com.lge.b2b.businesscard.result.ImageOCRExtractionActivity;
import com.lge.b2b.businesscard.utils.AppSharedPreferences;
import com.lge.b2b.businesscard.utils.FileUtils;
import com.lge.b2b.businesscard.utils.PermissionUtil;
import com.lge.b2b.businesscard.utils.TypefaceUtil;
import com.lge.b2b.businesscard.videostream.VideoStreamActivity;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Most actions that leave this screen (settings, gallery, camera, video and card details) are
 * wrapped in requestDevice from the base class, and they run only once its DeviceCheckCallBack
 * reports success.
 */
public class MainActivity extends BaseActivity {

    RelativeLayout layout_main;
    RelativeLayout layout_sort_name, layout_sort_order;
    TextView txt_sort_name, txt_sort_order;
    RecyclerView recyclerview;
    CardAdapter cardAdapter;
    List<CardData> items;
    /**
     * Target of the current camera capture. It is set in sendTakePhotoIntent and read back in
     * onActivityResult, because the camera writes to the EXTRA_OUTPUT location instead of
     * returning the image in the result intent.
     */
    File photoFile;
    /**
     * FileProvider content URI for photoFile. It is handed to the camera app and reused as the
     * UCrop source when cropping is on.
     */
    private Uri photoUri;
    /**
     * Gallery URI used as the crop source; it is set only on the album-with-crop path.
     */
    private Uri photoUriCrop;
    FloatingActionButton fab_camera, fab_album, fab_video;
    /**
     * Request codes for startActivityForResult. onActivityResult matches on them, so they must
     * stay distinct from each other, from UCrop.REQUEST_CROP and from the 22 used for the
     * permission and settings screens.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int PICK_FROM_ALBUM = 2;
    TextView txt_null;
    Switch ocr_prev_select_language;
    SearchView search_view;
    /**
     * Whether captured images pass through UCrop first. It is read once in onCreate from the
     * "pref" preferences file, so a change made elsewhere takes effect only when this activity is
     * created again.
     */
    boolean is_crop = false;
    /**
     * Wires every view and listener. setSortUi and initSwichOCRLanguage run here before any cards
     * are loaded; the card list itself is first filled by showList in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        is_crop = getSharedPreferences("pref", MODE_PRIVATE).getBoolean("is_crop", false);

        setTitle(UserProfile.getInstance().userCode);

        setButtonRight(getResources().getDrawable(R.drawable.ic_settings_24dp), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDevice(new DeviceCheckCallBack() {
                    @Override
                    public void OnSuccess() {
                        Intent intent = new Intent(MainActivity.this, ConfigActivity.class);
                        startActivity(intent);
                    }
                });
            }
        });

        search_view = findViewById(R.id.search_view);
        // Closing the search restores the unfiltered list by reloading it from the database.
        // Returning false lets SearchView also run its default close behaviour, which clears the
        // query and collapses the field.
        search_view.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                    showList();
                return false;
            }
        });
        // Filtering runs only on submit, not on each keystroke. It scans items, the last full list
        // loaded by showList, so a new query starts from the whole set rather than from the
        // previous filtered result.
        search_view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The name is built in the same order the list displays it: family name first for
                // a Korean UI locale, given name first otherwise.
                boolean is_kor = false;
                if (LocaleHelper.getLanguage(getApplicationContext()).contentEquals("ko")) {
                    is_kor = true;
                } else {
                    is_kor = false;
                }
                List<CardData> fillteredList = new ArrayList<>();

                // Name parts are joined with no space. For lastName "Kim" and firstName "Minsu"
                // under "ko", the text searched is "KimMinsu", so the query "kimmin" matches while
                // "kim minsu" does not. Company is an independent substring test, and both tests
                // ignore case.
                for (CardData data : items) {
                    String name = "";
                    if (is_kor) {
                        name = data.lastName + data.firstName;
                    } else {
                        name = data.firstName + data.lastName;
                    }
                    if (name.toLowerCase().contains(query.toLowerCase()) || data.company.toLowerCase().contains(query.toLowerCase())) {
                        fillteredList.add(data);
                    }
                }
                // The filtered list goes only to the adapter, and items keeps the full set.
                // Returning false lets SearchView do its default submit handling.
                cardAdapter.setItems(fillteredList);
                cardAdapter.notifyDataSetChanged();

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        layout_sort_name = findViewById(R.id.layout_sort_name);
        txt_sort_name = findViewById(R.id.txt_sort_name);
        // Both sort rows open a bottom sheet. viewType 0 offers the sort key (position 0 for name,
        // 1 for registration date), and the choice is stored through AppSharedPreferences before
        // the label and list are refreshed.
        layout_sort_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting to a Handler on the main looper defers building and showing the dialog
                // until this click callback has returned.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseBottomSheetDialog baseBottomSheetDialog = new BaseBottomSheetDialog(MainActivity.this);
                        baseBottomSheetDialog.setViewType(0);
                        baseBottomSheetDialog.show();
                        baseBottomSheetDialog.setBaseBottomSheetDialogListener(new BaseBottomSheetDialog.BaseBottomSheetDialogListener() {
                            @Override
                            public void OnSelectMenu(int position) {
                                // A position other than 0 or 1 stores nothing, but it still
                                // refreshes the labels and reloads the list.
                                switch (position) {
                                    case 0:
                                        AppSharedPreferences.setSortName(getApplicationContext(), 0);
                                        break;//이름순
                                    case 1:
                                        AppSharedPreferences.setSortName(getApplicationContext(),1);
                                        break;//등록날짜
                                }
                                // setSortUi updates both labels from the stored values. showList
                                // then reloads the cards from DBmanager so that the stored sort
                                // choice can apply.
                                setSortUi();
                                showList();
                            }
                        });
                    }
                });

            }
        });

        layout_sort_order = findViewById(R.id.layout_sort_order);
        txt_sort_order = findViewById(R.id.txt_sort_order);
        layout_sort_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BaseBottomSheetDialog baseBottomSheetDialog = new BaseBottomSheetDialog(MainActivity.this);
                        // Same flow with viewType 1 for the sort direction: position 0 stores
                        // ascending and 1 stores descending.
                        baseBottomSheetDialog.setViewType(1);
                        baseBottomSheetDialog.show();
                        baseBottomSheetDialog.setBaseBottomSheetDialogListener(new BaseBottomSheetDialog.BaseBottomSheetDialogListener() {
                            @Override
                            public void OnSelectMenu(int position) {
                                switch (position) {
                                    case 0:
                                        AppSharedPreferences.setSortOrder(getApplicationContext(), 0);
                                        break;//오름차 순
                                    case 1:
                                        AppSharedPreferences.setSortOrder(getApplicationContext(),1);
                                        break;//내림차 순
                                }
                                setSortUi();
                                showList();
                            }
                        });
                    }
                });
            }
        });

        // Labels are set before the list exists, from whatever sort values are already stored.
        setSortUi();

        // items starts empty and is later replaced by showList. The search listener registered
        // above iterates it, so it must not be null by the time the user can submit.
        items = new ArrayList<>();
        layout_main = findViewById(R.id.layout_main);
        txt_null = findViewById(R.id.txt_null);
        recyclerview = findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        cardAdapter = new CardAdapter();
        recyclerview.setAdapter(cardAdapter);

        fab_album = findViewById(R.id.fab_album);
        fab_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gallery picking needs both storage permissions. If either is missing, an
                // explanation dialog is shown instead, and nothing is picked on this tap.
                if (PermissionUtil.isPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                  && PermissionUtil.isPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestDevice(new DeviceCheckCallBack() {
                        @Override
                        public void OnSuccess() {
                            // ACTION_PICK with the image-directory MIME type asks a gallery app
                            // for one image, whose content URI comes back under PICK_FROM_ALBUM.
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("vnd.android.cursor.dir/image");
                            startActivityForResult(intent, PICK_FROM_ALBUM);
                        }
                    });
                } else {
                    String message = getString(R.string.str_app_permission_message) + "\n\n ";
                    message += getString(R.string.str_app_permission_storage) + "\n\n ";
                    message += getString(R.string.str_app_permission_storage_explain);
                    showPermissionAlert(getString(R.string.str_app_permission_title), message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If the system reports rationale for either permission, both
                                    // are requested again in place. When rationale is false for
                                    // both, the user is sent to this app's details settings page
                                    // instead. If no activity handles that screen, the general
                                    // application list is opened.
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                                            Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
                                    } else {
                                        try {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                                            // onActivityResult has no branch for request code 22.
                                            // Coming back from settings therefore just resumes the
                                            // activity, where onResume refreshes the switch and
                                            // the list.
                                            startActivityForResult(intent, 22);
                                        } catch (ActivityNotFoundException anf) {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                            startActivityForResult(intent, 22);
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
        });

        fab_camera = findViewById(R.id.fab_camera);
        fab_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera button checks no permission here. It goes straight to the device
                // check and sendTakePhotoIntent, which hands the capture to an external camera
                // app.
                requestDevice(new DeviceCheckCallBack() {
                    @Override
                    public void OnSuccess() {
                        sendTakePhotoIntent();
                    }
                });
            }
        });

        fab_video = findViewById(R.id.fab_video);
        fab_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Live video requires the CAMERA permission. Without it, the same
                // explain-then-request-or-settings dialog is shown and the click returns early.
                if (!PermissionUtil.isPermission(getApplicationContext(), Manifest.permission.CAMERA)) {
                    String message = getString(R.string.str_app_permission_message) + "\n\n ";
                    message += getString(R.string.str_app_permission_camera) + "\n\n ";
                    message += getString(R.string.str_app_permission_camera_explain);
                    showPermissionAlert(getString(R.string.str_app_permission_title), message,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                                            Manifest.permission.CAMERA)) {
                                        ActivityCompat.requestPermissions(MainActivity.this,
                                                new String[]{Manifest.permission.CAMERA}, 22);
                                    } else {
                                        try {
                                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + getPackageName()));
                                            startActivityForResult(intent, 22);
                                        } catch (ActivityNotFoundException anf) {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                            startActivityForResult(intent, 22);
                                        }
                                    }
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    return;
                }
                requestDevice(new DeviceCheckCallBack() {
                    @Override
                    public void OnSuccess() {
                        Intent intent = new Intent(MainActivity.this, VideoStreamActivity.class);
                        startActivity(intent);
                    }
                });
            }
        });

        // initSwichOCRLanguage runs before the change listener is attached, so setting the initial
        // checked state here writes nothing to the database.
        ocr_prev_select_language = findViewById(R.id.ocr_prev_select_language);
        initSwichOCRLanguage();
        // CompoundButton calls this listener for programmatic setChecked changes too. The checks
        // made by setSwichOCRLanguage in onResume can therefore trigger these database updates.
        ocr_prev_select_language.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggles the isCheck flag of the stored OCR languages for the current user. With
                // exactly one selected language, the row updated is the one named by the
                // previous-language preference. With any other count, each non-English selected
                // language is updated and English is left as it is.
                DBmanager dBmanager = new DBmanager(getApplicationContext());
                Language[] aSelectedLanguages = dBmanager.getOcrSelectLanguageData(getApplicationContext(), UserProfile.getInstance().userId);
                if (aSelectedLanguages.length == 1) {
                    String prevLanguage = AppSharedPreferences.getPrevOCRSelectLanguage(getApplicationContext());
                    OCRLanguageData ocrLanguageData = new OCRLanguageData(getApplicationContext(), prevLanguage);
                    ocrLanguageData.isCheck = isChecked;
                    dBmanager.updateOcr(getApplicationContext(), UserProfile.getInstance().userId, ocrLanguageData.ocr_language_code, ocrLanguageData.isCheck);
                    dBmanager.close();
                } else {
                    for (Language language:aSelectedLanguages) {
                        if (language != Language.English) {
                            OCRLanguageData ocrLanguageData = new OCRLanguageData();
                            ocrLanguageData.ocr_language_code = ocrLanguageData.getCode(getApplicationContext(), language);
                            ocrLanguageData.isCheck = isChecked;
                            dBmanager.updateOcr(getApplicationContext(), UserProfile.getInstance().userId, ocrLanguageData.ocr_language_code, ocrLanguageData.isCheck);
                            dBmanager.close();
                        }
                    }
                }
            }
        });

        Button btn_ocr_language = findViewById(R.id.btn_ocr_language);
        btn_ocr_language.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Intent intent = new Intent(MainActivity.this, OCRLanguageActivity.class);
               startActivity(intent);
           }
       });



    }
    /**
     * Refreshes the switch from the database each time the screen returns, for example after
     * OCRLanguageActivity. The list is reloaded only when the search box is blank, so a filtered
     * view is kept across a trip to a detail screen and back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setSwichOCRLanguage();
        String str_search = search_view.getQuery().toString();
        if(str_search==null||str_search.trim().length()==0){
            showList();
        }
    }
    /**
     * The label comes from the previous-language preference. The switch is unchecked only when
     * exactly one language is selected: a one-element array gives unchecked, while an empty or
     * two-element array gives checked.
     */
    private void initSwichOCRLanguage(){
        String prevLanguage = AppSharedPreferences.getPrevOCRSelectLanguage(getApplicationContext());
        OCRLanguageData ocrLanguageData = new OCRLanguageData(getApplicationContext(), prevLanguage);
        ocr_prev_select_language.setText(ocrLanguageData.title);
        DBmanager dBmanager = new DBmanager(getApplicationContext());
        Language[] aSelectedLanguages = dBmanager.getOcrSelectLanguageData(getApplicationContext(), UserProfile.getInstance().userId);
        dBmanager.close();
        if (aSelectedLanguages.length == 1) {
            ocr_prev_select_language.setChecked(false);
        } else {
            ocr_prev_select_language.setChecked(true);
        }
    }
    /**
     * A stored value other than 0 or 1 leaves the matching label as it was.
     */
    private void setSortUi(){
        int sort_name = AppSharedPreferences.getSortName(getApplicationContext());
        if (sort_name == 0) {
            txt_sort_name.setText(getString(R.string.str_sort_name));//이름순
        } else if (sort_name == 1) {
            txt_sort_name.setText(getString(R.string.str_sort__registered_date));//등록날짜
        }
        int sort_order = AppSharedPreferences.getSortOrder(getApplicationContext());
        if (sort_order == 0) {
            txt_sort_order.setText(getString(R.string.str_sort_oder_asc));//오름차순
        } else if (sort_order == 1) {
            txt_sort_order.setText(getString(R.string.str_sort_oder_des));//내림차순
        }
    }

    /**
     * Starts from initSwichOCRLanguage's state, then relabels and checks the switch for each
     * non-English selected language. With several such languages, the last one in array order sets
     * the final label. An array holding only English keeps the preference-based label and the
     * count-based checked state.
     */
    private void setSwichOCRLanguage(){
        DBmanager dBmanager = new DBmanager(getApplicationContext());
        Language[] aSelectedLanguages = dBmanager.getOcrSelectLanguageData(getApplicationContext(), UserProfile.getInstance().userId);
        dBmanager.close();
        initSwichOCRLanguage();
        for (Language language:aSelectedLanguages) {
            if (language != Language.English) {
                OCRLanguageData ocrLanguageData = new OCRLanguageData();
                String title = ocrLanguageData.getTitle(getApplicationContext(), language);
                ocr_prev_select_language.setText(title);
                ocr_prev_select_language.setChecked(true);
            }
        }
    }



    /**
     * Nothing happens if no activity can handle ACTION_IMAGE_CAPTURE or if the file cannot be
     * created. The IOException is swallowed, which leaves photoFile null and skips the launch.
     */
    private void sendTakePhotoIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The FileProvider authority passed is the package name. A provider with exactly
                // that authority, whose paths cover the external Pictures files directory, must be
                // declared, or getUriForFile throws IllegalArgumentException.
                photoUri = FileProvider.getUriForFile(this, getPackageName(), photoFile);
                // With EXTRA_OUTPUT set, the camera writes the full image to photoUri and the
                // result intent need not carry it. This is why the result handler uses the
                // photoFile and photoUri fields instead of the returned data.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(takePictureIntent,PICK_FROM_CAMERA);
            }
        }
    }
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        // The name is "Bizcard_", an 8-digit date, an underscore, a 9-digit time down to
        // milliseconds and another underscore. createTempFile then adds a random part before
        // ".jpg" and creates a new, distinct file even within the same millisecond.
        String imageFileName = "Bizcard_" + timeStamp + "_";
        // App-specific Pictures directory, which from API 19 needs no storage permission. If it
        // returns null, createTempFile falls back to the default temporary-file directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        return image;
    }
    /**
     * Replaces items with a fresh query result rather than refilling the cleared list. clear()
     * also empties the adapter's list when it is the same object, but setItems and
     * notifyDataSetChanged follow on the same thread before any redraw. An empty result hides the
     * list container and shows the placeholder text.
     */
    private void showList() {
        items.clear();
        DBmanager dBmanager = new DBmanager(getApplicationContext());
        items = dBmanager.getCardData();
        dBmanager.close();
        if (items.size() == 0) {
            txt_null.setVisibility(View.VISIBLE);
            layout_main.setVisibility(View.GONE);
        } else {
            txt_null.setVisibility(View.GONE);
            layout_main.setVisibility(View.VISIBLE);
        }
        cardAdapter.setItems(items);
        cardAdapter.notifyDataSetChanged();
    }
    /**
     * Crop output is JPEG at quality 100 and the bottom control bar is hidden. The crop frame can
     * be resized freely in any aspect ratio, and the toolbar has an empty title and uses the app's
     * colour resources.
     */
    private UCrop advancedConfig(@NonNull UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();

        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        options.setHideBottomControls(true);
        options.setFreeStyleCropEnabled(true);
        options.setToolbarTitle("");
        options.setToolbarColor(getResources().getColor(R.color.cc_lg_red));
        options.setStatusBarColor(getResources().getColor(R.color.cc_lg_red));
        options.setToolbarWidgetColor(getResources().getColor(R.color.cc_ffffff));
        return uCrop.withOptions(options);
    }
    /**
     * The UCrop result is handled first and returns, so it never reaches the album or camera
     * branches. Results that are not RESULT_OK are dropped without notice, and other request
     * codes, including 22, fall through with no effect beyond super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == UCrop.REQUEST_CROP) {
            if(resultCode == RESULT_OK) {
                // UCrop.getOutput gives the destination set when the crop started: a file URI for
                // SampleCropImage.jpg in the cache directory. getPath therefore yields a plain
                // file path, and every crop reuses that same cache file.
                final Uri resultUri = UCrop.getOutput(data);

                Intent intent = new Intent(MainActivity.this, ImageOCRExtractionActivity.class);
                intent.putExtra("image_path", resultUri.getPath());
                startActivity(intent);
            }
            return;
        }

        if(requestCode == PICK_FROM_ALBUM){
            if(resultCode == RESULT_OK){
                if(data==null){
                    showErrorAlert("error not image");
                    return;
                }

                // With cropping on, the gallery content URI is the UCrop source and the cache file
                // is the destination. The crop screen's result comes back under
                // UCrop.REQUEST_CROP.
                if (is_crop == true){
                    photoUriCrop = data.getData();
                    advancedConfig(UCrop.of(photoUriCrop,
                            Uri.fromFile(new File(getCacheDir(), "SampleCropImage.jpg")))).start(this);



                }else {
                    // Without cropping, FileUtils.getPath resolves the content URI to a file path
                    // for the OCR screen. This local photoUri shadows the field, which still holds
                    // the camera URI.
                    Uri photoUri = data.getData();
                    String strFilename = FileUtils.getPath(getApplicationContext(), photoUri);

                    Intent intent = new Intent(MainActivity.this, ImageOCRExtractionActivity.class);
                    intent.putExtra("image_path",strFilename);
                    startActivity(intent);
                }
            }
        }else if(requestCode == PICK_FROM_CAMERA){
            if(resultCode == RESULT_OK){
                // Cropping a camera shot uses the FileProvider URI saved in sendTakePhotoIntent as
                // its source.
                if (is_crop == true){
                    advancedConfig(UCrop.of(photoUri,
                            Uri.fromFile(new File(getCacheDir(), "SampleCropImage.jpg")))).start(this);



                }else {
                    // Without cropping, a copy of the shot goes to the public Pictures/BizCardT
                    // folder and is announced to the media scanner. The OCR screen still receives
                    // the original photoFile path, even when the copy fails, since the IOException
                    // is only printed.
                    File file = null;

                    try
                    {
                        file = saveToInternalStorage();
                        copy(photoFile,file);

                        // On API 19 and up, ask the media scanner to scan the single file.
                        if (Build.VERSION.SDK_INT >= 19) { // (Or use using >= Build.VERSION_CODES.KITKAT)
                            // From API 19 a single-file scan is requested. Older versions instead
                            // broadcast ACTION_MEDIA_MOUNTED for the whole external storage.
                            galleryAddPic(file);
                        } else {
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                        }
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(MainActivity.this, ImageOCRExtractionActivity.class);
                    intent.putExtra("image_path",photoFile.getPath());
                    startActivity(intent);
                }
            }
        }
    }
    /**
     * Broadcasts a media-scan request for one file URI so that gallery apps index the saved copy.
     */
    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }
    /**
     * Copies in 1024-byte chunks until read returns -1 at end of file, creating or truncating dst.
     * The nested finally blocks close the output first and then the input, each even when reading
     * or writing throws.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
    /**
     * Only builds the destination path; the file itself is created later by copy. The path is in
     * the shared public Pictures directory under BizCardT, and mkdir creates only that last
     * folder.
     */
    private File saveToInternalStorage()
    {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/BizCardT/");

        //Create imageDir
        if (!directory.exists()) {
            directory.mkdir();
        }

        // Names are precise to the second, following the pattern img_card_yyyy-MM-dd_HH:mm:ss.jpg.
        // Two shots saved within the same second get the same path, and the second copy overwrites
        // the first.
        File myPath = new File(directory.getPath(), "img_card_" + simpleDateFormat.format(date) + ".jpg");

        return myPath;
    }


    /**
     * Renders cards from its own list reference, which starts empty and is swapped by setItems;
     * MainActivity calls notifyDataSetChanged after each swap. It is an inner class so that it can
     * reach the enclosing activity's requestDevice, getApplicationContext and startActivity.
     */
    class CardAdapter extends RecyclerView.Adapter {
        List<CardData> items = new ArrayList<>();

        public CardAdapter() {
            super();
        }

        /**
         * Stores the reference without copying. Later changes to the passed list therefore show up
         * in the adapter once it is notified.
         */
        public void setItems(List<CardData> items) {
            this.items = items;
        }

        /**
         * Looks up the seven text views once per inflated row and applies TypefaceUtil.setFont to
         * each, so binding only has to set text.
         */
        public class CardBizHolder extends RecyclerView.ViewHolder {
            TextView txt_name, txt_reg_date, txt_userCode,txt_phone_number,txt_fax_number,txt_address,txt_email;
            CardBizHolder(View itemView) {
                super(itemView);
                txt_name = itemView.findViewById(R.id.txt_name);
                txt_reg_date = itemView.findViewById(R.id.txt_reg_date);
                txt_userCode = itemView.findViewById(R.id.txt_userCode);
                txt_phone_number = itemView.findViewById(R.id.txt_phone_number);
                txt_fax_number = itemView.findViewById(R.id.txt_fax_number);
                txt_address = itemView.findViewById(R.id.txt_address);
                txt_email = itemView.findViewById(R.id.txt_email);

                TypefaceUtil.setFont(getApplicationContext(), txt_name, false);
                TypefaceUtil.setFont(getApplicationContext(), txt_reg_date, false);
                TypefaceUtil.setFont(getApplicationContext(), txt_userCode, false);
                TypefaceUtil.setFont(getApplicationContext(), txt_phone_number, false);
                TypefaceUtil.setFont(getApplicationContext(), txt_fax_number, false);
                TypefaceUtil.setFont(getApplicationContext(), txt_address, false);
                TypefaceUtil.setFont(getApplicationContext(), txt_email, false);
            }
        }

        /**
         * Inflates item_bizcard without attaching it to the parent, because RecyclerView attaches
         * it. Every row uses this one view type.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_bizcard, parent, false);
            CardBizHolder holder = new CardBizHolder(view);
            return holder;
        }

        /**
         * The row's position is stored as its tag at bind time and read back on click, after the
         * device check succeeds. It picks the CardData from the adapter's current list and opens
         * it in CardResultActivity in detail mode. Each bind replaces the previous click listener.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final CardBizHolder viewHolder = (CardBizHolder) holder;
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestDevice(new DeviceCheckCallBack() {
                        @Override
                        public void OnSuccess() {
                            int pos = (int) v.getTag();
                            CardData clickData = items.get(pos);
                            Intent intent = new Intent(MainActivity.this, CardResultActivity.class);
                            intent.putExtra("isDetailView", true);
                            intent.putExtra("CardData", clickData);
                            startActivity(intent);
                        }
                    });
                }
            });

            CardData cardData = items.get(position);


            String last_name = "";
            String first_name = "";
            last_name = cardData.lastName;
            first_name = cardData.firstName;


            // Display order follows the UI language. Under "ko" the name is last name, a space,
            // then first name, so "Kim Minsu"; other locales show "Minsu Kim".
            if (LocaleHelper.getLanguage(getApplicationContext()).contentEquals("ko")) {
                viewHolder.txt_name.setText(last_name + " " + first_name);
            } else {
                viewHolder.txt_name.setText(first_name + " " + last_name);
            }

            viewHolder.txt_reg_date.setText(cardData.reg_date);
            // userCodeData is read without a null check, so every card bound here needs it set.
            viewHolder.txt_userCode.setText(cardData.userCodeData.title);

            viewHolder.txt_fax_number.setText(cardData.fax);
            viewHolder.txt_phone_number.setText(cardData.hp);
            viewHolder.txt_address.setText(cardData.addr1);
            viewHolder.txt_email.setText(cardData.email);
        }

        /**
         * Count of the list last handed to setItems, which may be a filtered subset of items.
         */
        @Override
        public int getItemCount() {
            return items.size();
        }

    }

}
