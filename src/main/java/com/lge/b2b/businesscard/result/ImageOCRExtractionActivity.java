/*
 * Shows a reduced preview of a card image, extracts text fields from the full-size image on a
 * background task, and passes them to the card result screen. onCreate reads the user's
 * recognition languages from the database, loads the engine, and starts a DataCaptureTask. The
 * task's callback moves the horizontal progress bar, and onPostExecute hands the field map to
 * goResult, which opens CardResultActivity and closes this screen. onActivityResult can restart
 * recognition on an image picked from the gallery, cancelling any running task first.
 */
package com.lge.b2b.businesscard.result;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.mitavik.mobile.rtr.Engine;
import com.mitavik.mobile.rtr.IDataCaptureCoreAPI;
import com.mitavik.mobile.rtr.Language;
import com.lge.b2b.businesscard.R;
import com.lge.b2b.businesscard.base.BaseActivity;
import com.lge.b2b.businesscard.profile.UserProfile;
import com.lge.b2b.businesscard.provider.DBmanager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ImageOCRExtractionActivity extends BaseActivity {

	private final static int OPEN_FILE_REQUEST_CODE = 42;
	private final static int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 43;

	/**
	 * MITAVIK Engine object
	 */
	private Engine engine;
	private Language[] recognitionLanguage = null;
	private ContentType contentType = ContentType.BusinessCard;
	private CoreAPITask activeRecognitionTask;

	String image_path;

	ProgressBar progress_horizontal;

	ImageView img_result;

	static final String foldername = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BizCardTestLog";

	static final String filename = "logfile.txt";

	public static final String licenseFileName = "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX.MITAVIK.LICENSE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_ocrextraction);

		setTitle(getString(R.string.str_title_ocr_process));

		// db query
		DBmanager dBmanager = new DBmanager(getApplicationContext());
		// Languages are stored per user and read once before recognition starts; the database is
		// closed straight after the query.
		recognitionLanguage = dBmanager.getOcrSelectLanguageData(getApplicationContext(), UserProfile.getInstance().userId);
		dBmanager.close();

		image_path = getIntent().getStringExtra("image_path");

		progress_horizontal = findViewById(R.id.progress_horizontal);
		progress_horizontal.setMax(100);
		progress_horizontal.setProgress(0);

		img_result = findViewById(R.id.img_result);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 4 decodes at a quarter of the width and height, about a sixteenth of the
		// pixels, which is enough for the preview; the file is decoded again at full size for
		// recognition below.
		options.inSampleSize = 4;
		Bitmap bm = BitmapFactory.decodeFile(image_path, options);
		img_result.setImageBitmap(bm);

		try {
			engine = Engine.load(this, licenseFileName);
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), "Error loading engine", e);
			// Without an engine there is nothing to recognize with; the screen closes after the error.
			showErrorAlert(e.getMessage() != null ? e.getMessage() : e.toString(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			// Returning here means no task is created, so activeRecognitionTask stays null and the
			// cancel in onDestroy does nothing.
			return;
		}

		Bitmap bitmap = BitmapFactory.decodeFile(image_path);
		activeRecognitionTask = new DataCaptureTask(
				engine,
				bitmap,
				recognitionLanguage,
				ImageOCRExtractionActivity.this,
				"BusinessCards");
		activeRecognitionTask.execute();
	}

	private void openFilePickDialog() {
		Intent intent = new Intent(android.content.Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, OPEN_FILE_REQUEST_CODE);
	}

	/**
	 * The empty body ignores the back key, so this screen closes itself only through goResult or
	 * the engine-load error dialog.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Calling finish after starting the result screen removes this screen from the back stack, so
	 * going back from the results does not return here.
	 */
	public void goResult(HashMap<String, String> data) {

		Intent intent = new Intent(ImageOCRExtractionActivity.this, CardResultActivity.class);
		intent.putExtra("image_path", image_path);
		intent.putExtra("result", data);
		startActivity(intent);
		finish();
	}

	/**
	 * Appends rather than overwrites, because of the true flag on FileOutputStream, and encodes
	 * the text as EUC-KR. mkdir creates only the last folder level, and IO errors are printed and
	 * swallowed.
	 */
	public void WriteTextFile(String foldername, String filename, String contents) {
		try {
			File dir = new File(foldername);
			if (!dir.exists()) {
				dir.mkdir();
			}
			FileOutputStream fos = new FileOutputStream(foldername + "/" + filename, true);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos, "euc-kr"));
			writer.write(contents);
			writer.flush();
			writer.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(false) does not interrupt a running doInBackground; the callback instead hands
		// isCancelled() back to the engine on each progress step.
		cancelActiveRecognitionTask();
		activeRecognitionTask = null;
	}

	private void cancelActiveRecognitionTask() {
		if (activeRecognitionTask != null) {
			activeRecognitionTask.cancel(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// A picked image replaces the current run: the old task is cancelled before a new one
			// starts with the same engine and languages.
			case OPEN_FILE_REQUEST_CODE:
				cancelActiveRecognitionTask();
				try {
					Bitmap bitmap = getPicture(data.getData());
					activeRecognitionTask = new DataCaptureTask(
							engine,
							bitmap,
							recognitionLanguage,
							ImageOCRExtractionActivity.this,
							"BusinessCards");
					activeRecognitionTask.execute();
				} catch (Exception ex) {
					// A failure while reading the picked image is only logged, and because the
					// previous task was already cancelled, no recognition is left running.
					Log.e(getString(R.string.app_name), "Error: " + ex.getMessage(), ex);
				}
			break;
			}
		}

	}

	/**
	 * Resolves the content URI to a file path through the MediaStore DATA column and decodes that
	 * file; try-with-resources closes the cursor.
	 */
	private Bitmap getPicture(Uri selectedImage) {
		String[] filePathColumn = {MediaStore.Images.Media.DATA};

		try (Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null)) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			return BitmapFactory.decodeFile(picturePath);
		}
	}

	/**
	 * Holds the activity through a WeakReference so the task does not keep a destroyed activity
	 * alive, and delivers the result on the main thread in onPostExecute.
	 */
	private static abstract class CoreAPITask extends AsyncTask<Void, String, HashMap<String, String>> {
		private WeakReference<ImageOCRExtractionActivity> activity;
		protected Engine engine;
		protected Bitmap image;
		protected Language[] recognitionLanguage;

		CoreAPITask(Engine engine, Bitmap image, Language[] language, ImageOCRExtractionActivity activity) {
			this.engine = engine;
			this.image = image;
			this.activity = new WeakReference<ImageOCRExtractionActivity>(activity);
			this.recognitionLanguage = language;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Progress messages arrive here but are not shown; the method only checks whether the
			// activity is still reachable.
			ImageOCRExtractionActivity callingActivity = activity.get();
			if (callingActivity == null) {
				return;
			}
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			super.onPostExecute(result);
			ImageOCRExtractionActivity callingActivity = activity.get();
			// A collected activity or a null result ends the task without moving to the result
			// screen.
			if (callingActivity == null || result == null) {
				return;
			}

			callingActivity.goResult(result);
		}

	}

	/**
	 * Being a non-static inner class lets the callback reach the activity's progress bar and
	 * getString directly.
	 */
	private class DataCaptureTask extends CoreAPITask {
		private String profile;

		DataCaptureTask(Engine engine, Bitmap image, Language[] language, ImageOCRExtractionActivity activity, String profile) {
			super(engine, image, language, activity);
			this.profile = profile;
		}

		@Override
		protected HashMap<String, String> doInBackground(Void... none) {
			// launch the processing
			IDataCaptureCoreAPI coreAPI = engine.createDataCaptureCoreAPI();
			coreAPI.getDataCaptureSettings().setRecognitionLanguage(recognitionLanguage);
			coreAPI.getDataCaptureSettings().setProfile("BusinessCards");

			// Extraction blocks this background thread, and the callback below receives progress
			// and errors while it runs.
			IDataCaptureCoreAPI.DataField[] foundFields = coreAPI.extractDataFromImage(image, callback);

			HashMap<String, String> result = new HashMap();

			// Flattens the fields into one map keyed by name. A field with components stores its
			// own name and text, then each named component, and a repeated component name goes
			// under name plus "1". A plain field whose name repeats with different text also goes
			// under name plus "1", while identical text is dropped. Example: Phone fields "111",
			// "222" and "333" give Phone=111 and Phone1=222, and the third then overwrites Phone1
			// with 333.
			for (int idx = 0; idx < foundFields.length; idx++) {
				if (foundFields[idx].Components != null) {
					result.put(foundFields[idx].Name, foundFields[idx].Text);
					for (IDataCaptureCoreAPI.DataField component : foundFields[idx].Components) {
						if (component.Name != null) {
							if (result.containsKey(component.Name)) {
								result.put(component.Name + "1", component.Text);
							} else {
								result.put(component.Name, component.Text);
							}
						}
					}
				} else if (foundFields[idx].Name != null) {
					IDataCaptureCoreAPI.DataField field = foundFields[idx];
					if (result.containsKey(field.Name)) {
						if (!result.get(field.Name).contentEquals(field.Text)) {
							result.put(field.Name + "1", field.Text);
						}

					} else {
						result.put(field.Name, field.Text);
					}
				}
			}

			return result;

		}

		private IDataCaptureCoreAPI.Callback callback = new IDataCaptureCoreAPI.Callback() {
			@Override
			public boolean onProgress(int percent, IDataCaptureCoreAPI.Warning warning) {
				// Returning isCancelled() tells the engine on each step whether the task has been
				// cancelled; once it has, the bar and messages stop updating.
				if (!isCancelled()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						progress_horizontal.setProgress(percent, true);
					} else {
						progress_horizontal.setProgress(percent);
					}

					// For example, percent 40 with no warning gives "Recognition progress 40%."
					// and a warning appends its enum name.
					String progressMessage = String.format("Recognition progress %d%%.", percent);
					if (warning != null) {
						progressMessage += " Warning: " + warning.name();
					}

					publishProgress(progressMessage);
				}

				return isCancelled();
			}

			@Override
			public void onError(Exception e) {
				// Errors are logged and published as a progress message, which onProgressUpdate
				// does not display.
				Log.e(getString(R.string.app_name), "Recognition error: " + e.getMessage(), e);
				publishProgress("Recognition error: " + e.getMessage());
			}

			@Override
			public void onTextOrientationDetected(int i) {
			}
		};

	}

	enum ContentType {
		Text,
		BusinessCard,
	}

}
