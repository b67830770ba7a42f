package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;

import java.io.IOException;

/**
 * Class containing recognition methods 
 */
public interface RecognitionManager extends RecognitionContextHolder 
{
	/**
	 * Bit flags in bit positions 0 to 6, combined with bitwise OR. For example,
	 * EXPECT_ALL_CAPITALS | RECOGNITION_FAST_MODE is 4 | 64 = 68, and all seven flags together
	 * give 127.
	 */
	public static class FindTextExtendedOptionsFlags
	{
		/**
		 * will search text orientation in range -4..4 degrees, find areas
		 * and will search for characteristic text size instead of searching
		 * for standard text size.
		 */
		public static final int TRUST_MODEL_OF_SMALL_DISTORTIONS = (1 << 0);
		/**
		 * Try to find differently oriented text
		 */
		public static final int USE_MULTIPLE_RECOGNITION = (1 << 1);
		/**
		 * Can improve recognition quality in case text is known to be
		 * uppercase
		 */
		public static final int EXPECT_ALL_CAPITALS = (1 << 2);
		/**
		 * Text characters are expected to be darker than their background
		 * which can improve accuracy
		 */
		public static final int EXPECT_DARK_TEXT_ON_LIGHT_BACKGROUND = (1 << 3);
		/**
		 * Disables image downsampling for high resolution images
		 */
		public static final int DISABLE_HIGH_RESOLUTION_IMAGES_DOWNSAMPLING =
			(1 << 4);
		/**
		 * Can improve recognition in case of dirty or blurry images
		 */
		public static final int ENABLE_IMAGE_PREPROCESSING = (1 << 5);
		/**
		 * Faster velocity of recognition is needed (at the expense of accuracy)
		 */
		public static final int RECOGNITION_FAST_MODE =	(1 << 6);
	}
	
	/**
	 * Language recognition warnings
	 */
	public enum RecognitionWarning {
		/**
		 * No warning
		 */
		NoWarning,
		/**
		 * Last time spent for recognition was greater then expected
		 */
		SlowRecognition,
		/**
		 * Probably image is of bad quality
		 */
		ProbablyBadImage,
		/**
		 * Probably text language differs from the set recognition
		 * languages
		 */
		ProbablyWrongLanguages,
		/**
		 * Wrong text languages
		 */
		SureWrongLanguages,
		/**
		 * Text size on image is too small for OCR to be performed properly
		 */
		SmallTextSize,	
		/**
		 * Text size on image is too large for OCR to be performed properly
		 */
		LargeTextSize
	}
	/**
	 * Constants are listed in clockwise quarter turns, so ordinals 0 to 3 line up with 0, 90, 180
	 * and 270 degrees. Reordering them breaks that correspondence.
	 */
	public enum RotationType
	{
        /// No rotation or auto
		NO_ROTATION,
        /// Clockwise
		CLOCKWISE,
        /// Upside down
		UPSIDE_DOWN,
        /// Counterclockwise
		COUNTERCLOCKWISE
	}
	
	/**
	 * One instance receives all three kinds of report from a call that takes it: progress,
	 * detected rotation and prebuilt word information.
	 */
	public interface RecognitionCallback 
	{
		
		/**
		 * The boolean result is how the callback can stop recognition early, as
		 * recognizeTextRegion describes. warning is NoWarning when there is nothing to report.
		 */
		public boolean onRecognitionProgress(int percent, RecognitionWarning warning);
		
		public void onRotationTypeDetected(RotationType toCorrect);

        public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo info);
	}
	/**
	 * Recognizes image's part described by rectangle as text.
	 * @param image Image to recognize
	 * @param roi Area of image to recognize. Out of range values will be
	 * cropped, zero-sized rect will cause image to recognise at whole
	 * @return MocrLayout built by recognition process
	 * 
	 */
	public MocrLayout recognizeText(NV21Image image, MocrImageRegion roi, RecognitionCallback callback) 
	throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException, ImageLoadingFailedException;
	
	
	/**
	 * Recognizes image's part described by rectangle as text.
	 * @param image Image to recognize
	 * @param roi Area of image to recognize. Out of range values will be
	 * cropped, zero-sized rect will cause image to recognise at whole
	 * @return MocrLayout built by recognition process
	 * 
	 */
	public MocrLayout recognizeText(Bitmap image, MocrImageRegion roi, RecognitionCallback callback) 
	throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException;
	
	/**
	 * Recognizes image as text.
	 * @param image Image to recognize
	 * @return MocrLayout built by recognition process
	 * 
	 */
	public MocrLayout recognizeText(NV21Image image, RecognitionCallback callback) 
	throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException, ImageLoadingFailedException;

	/**
	 * Recognizes image as text.
	 * @param image Image to recognize
	 * @return MocrLayout built by recognition process
	 * 
	 */
	public MocrLayout recognizeText(Bitmap image, RecognitionCallback callback) 
	throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException;
	
	/**
	 *
	 * @param image
	 * @param roi
	 * @param callback Callback to inform how much of original region is recognized and stop work of recognition
	 * @param pageIndexOrigin Sets page index origin of the first page in the layout structure
	 * @return
	 * @throws LicenseException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public MocrLayout recognizeTextRegion(Bitmap image, MocrImageRegion roi, RecognitionCallback callback, int pageIndexOrigin)
		throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException;


	/**
	 * checks if the text was found at NV21 image 
	 * @param image NV21 image
	 * @return MocrTextAreasOnPhoto an instanse of the class containing char quadrangles etc
	 */
	public MocrTextAreasOnPhoto findTextOnVideo(NV21Image image, boolean extendedMode, RecognitionCallback callback)
		throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException, ImageLoadingFailedException;
	
	
	/**
	 * performs fast motion estimation  
	 * @param reference NV21 image, used as reference 
	 * @param current NV21 image used as current frame
	 * @return the point holding the motion
	 */
	public Point performFastMotionEstimation(NV21Image reference, NV21Image current)
		throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, ImageLoadingFailedException;
	
	
	/**
	 * performs an extended text lines detection 
	 * @param image NV21 image
	 * @return the Rect of the detected text
	 */
	public Rect hasTextOnVideo(NV21Image image, RecognitionCallback callback)
		throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException, ImageLoadingFailedException;


	/**
	 * performs motion correction on textAreas which were earlier obtained with findTextOnVideo
	 * @param reference NV21 image, used as reference
	 * @param current NV21 image used for being corrected and tested
	 * @param textAreas text areas prior to motion correction
	 * @param resetReference
	 * @return the result of the motion correction
	 */
	public Boolean performMotionCorrection(NV21Image reference, NV21Image current, MocrTextAreasOnPhoto textAreas, boolean resetReference)
		throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, ImageLoadingFailedException;


	/**
	 * performs motion correction on textAreas which were earlier obtained with findTextOnVideo.
	 * Extended internal cache logic can improve performance of this call.
	 * @param reference NV21 image, used as reference
	 * @param current NV21 image used for being corrected and tested
	 * @param textAreas text areas prior to motion correction
	 * @param resetReference
	 * @return the result of the motion correction
	 */
	public Boolean performMotionCorrectionWithContext(NV21Image reference, NV21Image current, MocrTextAreasOnPhoto textAreas, boolean resetReference, int recognitionContextSize)
		throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, ImageLoadingFailedException;


	/**
	 * Releases internal resources of performMotionCorrectionWithContext.
	 */
	public void performMotionCorrectionFreeContext();


	/**
	 * Forces current frame to be set as a reference in sequence recognition.
	 */
	public void performMotionCorrectionSetCurrentFrameAsNewReference();


	/**
	 * calculates column sharpness for every column of NV21 frame 
	 * on the Region begins from 0,0 and has width and height
	 * @return integer rate of image sharpness
	 */
	public int estimateFrameQuality(NV21Image image, int width, int height, Rect region)
		throws IllegalStateException, ImageLoadingFailedException;

	
	/**
	 * calculates Quadrangle for the rectangle located at current frame 
	 * @param Rect is Rectangle defined by 4 points
	 * @return calculated Quadrangle defined by 4 points
	 */
	public Point[] calculateFieldQuadrangle(Point[] Rect);
	
	/**
	 * Detect character's text color type in text areas on photo. 
	 * After call this method, each character's color type becomes available in MocrTextAreasOnPhoto til MocrTextAreasOnPhoto.ReleaseColors() call.
	 * MocrTextAreasOnPhoto.GetCode(int) returns color type for character starting from zero: integer color type value for True Color text (use enum 
	 * CharacterColorType), -1 for Indexed Color text, -2 if colors detection failed (incorrect textAreas parameters or other cases).
	 * @param textAreas MocrTextAreasOnPhoto object for which colors detecting operation will be performed
	 */
	public void detectColorsInTextAreas(MocrTextAreasOnPhoto textAreas);
	
	/**
	 * Detecs barcodes at given file
	 * @param image
	 * @see BarcodeComponent
	 * @return
	 * @throws LicenseException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public MocrLayout extractBarcodes(Bitmap image, RecognitionCallback callback) 
			throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException;

	/**
	 * Detecs barcodes at given file
	 * @param image
	 * @see BarcodeComponent
	 * @return
	 * @throws LicenseException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public MocrLayout extractBarcodes(NV21Image image, RecognitionCallback callback)
		throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException, ImageLoadingFailedException;

	/**
	 * Detects one barcode at given bitmap, recognizes it and returns the result
	 * @param image
	 * @see MocrBarcode
	 * @return
	 * @throws LicenseException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public MocrBarcode recognizeBarcode(Bitmap image, RecognitionCallback callback)
			throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException;

    /**
     * Set translation dictionary.
     * @param dictionary Translation dictionary name, if null no dictionary to be used.
     */
	public void setDictionary(String dictionary);

	public void setRecognizerThreadsCount(int count);

	
	/**
	 * Controll use of separate external Recognizer.
	 * @param engineName Engine name, if null then no specific Recognizer will be used.
	 */
	public void setExternalRecognizer(String engineName) throws IllegalStateException;
    
    /**
     * Returns recognition configuration to set few parameters which can effect recognition time and quality.
     */
	public RecognitionConfiguration getRecognitionConfiguration();
	
	public boolean isSearchSmallTextModeEnabled();
	
	/**
	 * None of the Bitmap overloads in this interface declare ImageLoadingFailedException, while
	 * every NV21Image overload does. Callers that accept both kinds of input need to catch it only
	 * on the NV21 path.
	 */
	public MocrBusinessCard recognizeBusinessCard(Bitmap image, RecognitionCallback callback) 
			throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException;

	public MocrBusinessCard recognizeBusinessCard(NV21Image image, RecognitionCallback callback)
			throws com.mitavik.mobile.rtr.Engine.LicenseException, IllegalStateException, IOException, ImageLoadingFailedException;

	/**
	 * Passed to translate. mapping is a public, mutable array and stays null until something
	 * assigns it.
	 */
	class InternalTranslationResult {
		public int[] mapping;
	}

	/**
	 * Declares IOException as its only checked exception, unlike the recognition methods, which
	 * also declare LicenseException.
	 */
	String translate(String text, InternalTranslationResult res) throws IOException;
}
