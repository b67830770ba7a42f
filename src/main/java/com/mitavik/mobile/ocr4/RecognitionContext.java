package com.mitavik.mobile.ocr4;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.Keep;

import com.mitavik.mobile.ocr4.layout.MocrBarcode;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTranslationSegment;
import com.mitavik.mobile.rtr.Engine.LicenseException;
import com.mitavik.mobile.rtr.IDataCaptureProfileBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * Recognition context that can be used to recognize texts and business cards.
 *
 * @see RecognitionManager
 * @see RecognitionManagerImpl
 */
public final class RecognitionContext {
	// This field is used by native code
	@Keep
	private final long pointerToNativeContext;

	/**
	 * 1 MiB, which is 262144 ARGB pixels of 4 bytes each.
	 */
	private static final int MAX_FINE_IMAGE_CHUNK_SIZE = 1048576;

	/**
	 * Set only by destroy and never cleared. It is read under _contextStateLock.
	 */
	private boolean _shouldCancel;
	private RecognitionConfiguration _configuration;
	private ContextState _contextState = ContextState.READY;
	private final Object _contextStateLock = new Object();
	private RecognitionManagerImpl.TimersListener _timersListener;
	IDataCaptureProfileBuilder.Predicate<String> customOnValidate;

	// Avoids reloading of the translation dictionary
	private boolean _isDictionaryLoaded;

	private String _externalRecognizer;
	private boolean _isExternalRecognizerInitialized;

	/**
	 * READY becomes BUSY for exactly one call and returns to READY in that call's finally block.
	 * DESTROYED is final. All changes happen under _contextStateLock.
	 */
	private enum ContextState {
		READY,
		BUSY,
		DESTROYED
	}

	private RecognitionData _recognitionData;

	private RecognitionManager.RecognitionCallback _callbackObject;

	public RecognitionContext() {
		pointerToNativeContext = 0L;
		_recognitionData = Engine.getInstance().getRecognitionData();
		_shouldCancel = false;
		_isDictionaryLoaded = false;
		_externalRecognizer = null;
		_isExternalRecognizerInitialized = false;
	}

	/**
	 * Factory method creating an instance of the {@link RecognitionContext} class
	 *
	 * @return new {@link RecognitionContext} object, or null if the native context could not be created
	 * @throws LicenseException if a valid license is not found
	 */
	public static RecognitionContext createInstance() throws LicenseException {
		// Returns null when the native context cannot be created. The license is loaded only onto
		// a context that was created.
		RecognitionContext recognitionContext = new RecognitionContext();
		if (recognitionContext.tryToInstantiateNativeContext()) {
			try {
				Engine.getInstance().getLicense().loadLicense(recognitionContext, null);
			} catch (LicenseException e) {
				recognitionContext.destroy();
				throw e;
			}
		} else {
			// Error occurred during native context instantiation
			recognitionContext = null;
		}

		return recognitionContext;
	}

	/**
	 * Instance destruction method that must be called to release resources that are used by native code.<br>
	 * Waits until a running recognition in another thread is finished.
	 *
	 * @param recognitionContext context to destroy, may be null
	 */
	public static void destroyInstance(RecognitionContext recognitionContext) {
		if (recognitionContext != null) {
			recognitionContext.destroy();
		}
	}

	private void destroy() {
		// Thread must wait until all operations with native object are finished
		synchronized (_contextStateLock) {
			// Sets the cancel flag, then sleeps until the running call reaches resetContextState,
			// which sets READY and notifies. While the flag is set, onRecognitionProgress returns
			// 0 and asks native code to stop early. An interrupt does not end the wait; the loop
			// checks the state again.
			while (_contextState == ContextState.BUSY) {
				_shouldCancel = true;
				try {
					_contextStateLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The state is marked DESTROYED while the lock is still held. Any later call therefore
			// fails in trySetContextState before the native context is released below.
			_contextState = ContextState.DESTROYED;
		}

		// Native teardown runs outside the lock. No call can become BUSY any more, because
		// trySetContextState only moves on from READY.
		nativeDeinitializeExternalRecognizer();
		destroyNativeContextInstance();
	}

	/**
	 * Only a READY context may change state; BUSY and DESTROYED throw. A destroying thread woken
	 * by this notify sees BUSY and waits again.
	 */
	private void trySetContextState(ContextState state) throws IllegalStateException {
		synchronized (_contextStateLock) {
			switch (_contextState) {
				case DESTROYED:
					throw new IllegalStateException("Engine is destroyed.");
				case BUSY:
					throw new IllegalStateException("Recognition in progress.");
				case READY:
				default:
					_contextState = state;
					_contextStateLock.notify();
			}
		}
	}

	/**
	 * Runs in every finally block, so the context returns to READY even when recognition throws.
	 * The notify lets a pending destroy proceed. Because this runs inside finally, the exception
	 * for a DESTROYED state replaces the call's own result or exception.
	 */
	private void resetContextState() {
		synchronized (_contextStateLock) {
			if (_contextState == ContextState.DESTROYED) {
				throw new IllegalStateException("RecognitionContext is destroyed from another thread.");
			}

			_contextState = ContextState.READY;
			_contextStateLock.notify();
		}
	}

	/**
	 * Clears the callback and timers listener so they are not kept between calls.
	 */
	private void resetObjectState() {
		resetContextState();
		_callbackObject = null;
		_timersListener = null;
	}

	private void setTimersListener(RecognitionManagerImpl.TimersListener timersListener) {
		_timersListener = timersListener;
	}

	@Keep
	private boolean hasTimersListener() {
		return _timersListener != null;
	}

	@Keep
	private void onTimerResult(String timerName, int timeMillis) {
		if (_timersListener != null) {
			_timersListener.onTimerResult(timerName, timeMillis);
		}
	}

	private void prepareRecognitionData(RecognitionConfiguration configuration, Bitmap bitmap, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) {
		_callbackObject = callback;
		loadConfiguration(configuration);
		loadImage(bitmap);
		setTimersListener(timersListener);
	}

	/**
	 * NV21 variant. Callers load the frame afterwards, since loadImage also needs _configuration.
	 */
	private void prepareRecognitionData(RecognitionConfiguration configuration, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) {
		_callbackObject = callback;
		loadConfiguration(configuration);
		setTimersListener(timersListener);
	}

	/**
	 * Sets the number of recognition threads.
	 *
	 * @param recognizerThreadsCount function parameter specifying the number of recognition threads
	 */
	public void setRecognizerThreadsCount(int recognizerThreadsCount) {
		// Changing the thread count also takes BUSY, so it throws IllegalStateException during a
		// recognition or after destroy.
		trySetContextState(ContextState.BUSY);
		try {
			nativeSetRecognizerThreadsCount(recognizerThreadsCount);
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Sets an external recognizer that is initialized with the next recognition configuration.
	 *
	 * @param externalRecognizer function parameter describing the external recognizer, or null.<br>
	 *                           Recognized formats:
	 *                           <ul>
	 *                           <li>"E2E_" + [recognizer name]</li>
	 *                           <li>"RecPage_" + [recognizer name] + ";" + [pass raw bitmaps] (optional)</li>
	 *                           </ul>
	 * @throws IllegalStateException if the context is destroyed or a recognition is in progress
	 */
	public void setExternalRecognizer(String externalRecognizer) throws IllegalStateException {
		// Goes through BUSY so the recognizer is not swapped during a recognition. The current one
		// is deinitialized at once. The new string takes effect only when loadConfiguration next
		// runs inside a recognition call. Null leaves no external recognizer.
		trySetContextState(ContextState.BUSY);
		try {
			nativeDeinitializeExternalRecognizer();
			_isExternalRecognizerInitialized = false;
			_externalRecognizer = externalRecognizer;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Native calls report failure by returning a String message in place of the result object. A
	 * message containing "License error" becomes a LicenseException, and any other message becomes
	 * a RuntimeException. Because of the exact class check, only a String result counts as an
	 * error. Call sites must run this before their cast, or a String result would fail with
	 * ClassCastException.
	 */
	private void checkRecognitionResult(Object result) throws LicenseException {
		if (result != null && result.getClass() == String.class)
		{
			String errorString = result.toString();
			if (errorString.contains("License error"))
				throw new LicenseException(errorString);
			else
				throw new RuntimeException(errorString);
		}
	}

	/**
	 * Recognizes text on the entire image.
	 *
	 * @param configuration    function parameter describing image pre-processing and recognition options
	 * @param bitmap           function parameter containing image for recognition
	 * @param callback         function parameter implementing {@link RecognitionManager.RecognitionCallback} interface.<br>
	 *                         This interface is used to get recognition progress and to cancel recognition
	 * @param timersListener   function parameter receiving timer results, may be null
	 * @return function output parameter of type {@link MocrLayout} containing document layout
	 * @throws LicenseException         if a valid license is not found
	 * @throws IllegalStateException    if method was called from the RecognitionCallback or when another recognition is in progress
	 * @throws IOException              if recognition data cannot be loaded
	 */
	public MocrLayout recognizeText(RecognitionConfiguration configuration, Bitmap bitmap, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);
		try {
			prepareRecognitionData(configuration, bitmap, callback, timersListener);

			// Patterns and dictionaries are loaded from _configuration, so they must come after
			// prepareRecognitionData. The barcode paths do not load them.
			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);

			Object result = nativeRecognizeTextOnImage();
			checkRecognitionResult(result);
			MocrLayout recognizedText = (MocrLayout) result;
			storeContext(recognizedText);

			return recognizedText;
		} finally {
			resetObjectState();
		}
	}

	public MocrLayout recognizeText(RecognitionConfiguration configuration, NV21Image nv21Image, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
		trySetContextState(ContextState.BUSY);
		try {
			prepareRecognitionData(configuration, callback, timersListener);
			loadImage(nv21Image);

			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);

			Object result = nativeRecognizeTextOnImage();
			checkRecognitionResult(result);
			MocrLayout recognizedText = (MocrLayout) result;
			storeContext(recognizedText);

			return recognizedText;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Recognizes text on the entire image or in the {@link MocrImageRegion}.
	 *
	 * @param configuration function parameter describing image preprocessing and recognition options
	 * @param nv21Image     function parameter containing image for recognition
	 * @param imageRegion   function parameter descries image region on which text will be recognized
	 * @param callback      function parameter implementing {@link RecognitionManager.RecognitionCallback} interface.<br>
	 *                      This interface is used to get recognition progress and to cancel recognition
	 * @return function output parameter of type {@link MocrLayout} containing document layout
	 * @throws LicenseException         if valid license is not found
	 * @throws IllegalStateException    if method was called from the RecognitionCallback or when another recognition is in progress
	 * @throws IOException              if recognition data cannot be loaded
	 * @throws ImageLoadingFailedException if the NV21 frame cannot be loaded
	 */
	public MocrLayout recognizeText(RecognitionConfiguration configuration, NV21Image nv21Image, MocrImageRegion imageRegion, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
		trySetContextState(ContextState.BUSY);
		try {
			prepareRecognitionData(configuration, callback, timersListener);
			loadImage(nv21Image);

			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);

			Object result;
			// An explicit imageRegion wins. The configuration's custom search region is used only
			// when imageRegion is null, and the whole image only when both are null.
			if (imageRegion != null) {
				setImageRegion(imageRegion);
				result = nativeRecognizeTextOnImageRegion();
			} else {
				MocrImageRegion customRegion = configuration.getFindTextCustomSearchRegion();
				if(customRegion == null) {
					result = nativeRecognizeTextOnImage();
				} else {
					setImageRegion(customRegion);
					result = nativeRecognizeTextOnImageRegion();
				}
			}
			checkRecognitionResult(result);

			MocrLayout recognizedText = (MocrLayout) result;
			storeContext(recognizedText);
			return recognizedText;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Recognizes text on the entire image or in the {@link MocrImageRegion}
	 *
	 * @param configuration function parameter describing image pre-processing and recognition options
	 * @param bitmap        function parameter containing image for recognition
	 * @param imageRegion   function parameter containing image region on which text will be recognized
	 * @param callback      function parameter implementing {@link RecognitionManager.RecognitionCallback} interface.<br>
	 *                      This interface is used to get recognition progress and to cancel recognition
	 * @return function output parameter of type {@link MocrLayout} containing document layout
	 * @throws LicenseException         if valid license is not found
	 * @throws IllegalStateException    if method was called from the RecognitionCallback or when another recognition is in progress
	 */
	public MocrLayout recognizeText(RecognitionConfiguration configuration, Bitmap bitmap, MocrImageRegion imageRegion, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);
		try {
			prepareRecognitionData(configuration, bitmap, callback, timersListener);

			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);

			Object result;
			if (imageRegion != null) {
				setImageRegion(imageRegion);
				result = nativeRecognizeTextOnImageRegion();
			} else {
				result = nativeRecognizeTextOnImage();
			}
			checkRecognitionResult(result);

			MocrLayout recognizedText = (MocrLayout) result;
			storeContext(recognizedText);
			return recognizedText;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Recognizes image region
	 *
	 * @param configuration function parameter describing image pre-processing and recognition options
	 * @param bitmap        function parameter containing image for recognition
	 * @param imageRegion   function parameter containing image region on which text will be recognized
	 * @param options       function parameter specifying block attributes
	 * @param callback      function parameter implementing {@link RecognitionManager.RecognitionCallback} interface.<br>
	 *                      This interface is used to get recognition progress and to cancel recognition
	 * @return function output parameter of type {@link MocrLayout} containing document layout
	 * @throws LicenseException         if valid license is not found
	 * @throws IllegalStateException    if method was called from the RecognitionCallback or when another recognition is in progress
	 */
	public MocrLayout recognizeTextRegion(RecognitionConfiguration configuration, Bitmap bitmap, MocrImageRegion imageRegion, int options, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);
		try {
			prepareRecognitionData(configuration, bitmap, callback, timersListener);
			setImageRegion(imageRegion);
			nativeSetBlockAttributes(options);
			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);

			Object result = nativeRecognizeTextRegion();
			checkRecognitionResult(result);
			MocrLayout recognizedRegion = (MocrLayout) result;
			storeContext(recognizedRegion);
			return recognizedRegion;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Recognizes business card
	 *
	 * @param configuration function parameter describing image preprocessing and recognition options
	 * @param bitmap        function parameter containing business card image
	 * @param callback      function parameter implementing {@link RecognitionManager.RecognitionCallback} interface.<br>
	 *                      This interface is used to get recognition progress and to cancel recognition
	 * @return function output parameter of type {@link MocrBusinessCard} containing business card data
	 * @throws LicenseException         if valid license is not found
	 * @throws IllegalStateException    if method was called from the RecognitionCallback or when another recognition is in progress
	 */
	public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration configuration, Bitmap bitmap, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);
		try {
			prepareRecognitionData(configuration, bitmap, callback, timersListener);
			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);
			// Business card recognition also needs keywords.
			_recognitionData.loadKeywords(this, _configuration);

			Object result = nativeRecognizeBusinessCardOnImage();
			checkRecognitionResult(result);
			MocrBusinessCard recognizedBusinessCard = (MocrBusinessCard) result;
			storeContext(recognizedBusinessCard);
			return recognizedBusinessCard;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Recognizes business card
	 *
	 * @param configuration function parameter describing image pre-processing and recognition options
	 * @param nv21Image     function parameter containing business card image frame from camera
	 * @param callback      function parameter implementing {@link RecognitionManager.RecognitionCallback} interface.<br>
	 *                      This interface is used to get recognition progress and to cancel recognition
	 * @return function output parameter of type {@link MocrBusinessCard} containing business card data
	 * @throws LicenseException         if valid license is not found
	 * @throws IllegalStateException    if method was called from the RecognitionCallback or when another recognition is in progress
	 * @throws ImageLoadingFailedException if the NV21 frame cannot be loaded
	 */
	public MocrBusinessCard recognizeBusinessCard(RecognitionConfiguration configuration, NV21Image nv21Image, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
		trySetContextState(ContextState.BUSY);
		try {
			prepareRecognitionData(configuration, callback, timersListener);
			loadImage(nv21Image);

			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);
			_recognitionData.loadKeywords(this, _configuration);

			Object result = nativeRecognizeBusinessCardOnImage();
			checkRecognitionResult(result);
			MocrBusinessCard recognizedBusinessCard = (MocrBusinessCard) result;
			storeContext(recognizedBusinessCard);
			return recognizedBusinessCard;
		} finally {
			resetObjectState();
		}
	}

	public MocrBarcode recognizeBarcode(RecognitionConfiguration configuration, Bitmap bitmap, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);

		try {
			prepareRecognitionData(configuration, bitmap, callback, timersListener);

			Object result = nativeRecognizeBarcodeOnImage();
			checkRecognitionResult(result);
			return (MocrBarcode) result;
		} finally {
			resetObjectState();
		}
	}

	public MocrLayout extractBarcodes(RecognitionConfiguration configuration, Bitmap bitmap, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);
		try {
			prepareRecognitionData(configuration, bitmap, callback, timersListener);
			Object result = nativeExtractBarcodesOnImage();
			checkRecognitionResult(result);
			MocrLayout recognizedText = (MocrLayout) result;
			storeContext(recognizedText);
			return recognizedText;
		} finally {
			resetObjectState();
		}
	}

	public MocrLayout extractBarcodes(RecognitionConfiguration configuration, NV21Image nv21Image, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
		trySetContextState(ContextState.BUSY);
		try {
			prepareRecognitionData(configuration, callback, timersListener);
			loadImage(nv21Image);

			Object result = nativeExtractBarcodesOnImage();
			checkRecognitionResult(result);
			MocrLayout recognizedText = (MocrLayout) result;
			storeContext(recognizedText);
			return recognizedText;
		} finally {
			resetObjectState();
		}
	}

	public MocrTextAreasOnPhoto findTextOnPhoto(RecognitionConfiguration configuration, Bitmap bitmap, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) throws LicenseException, IllegalStateException, IOException {
		trySetContextState(ContextState.BUSY);
		try {
			prepareRecognitionData(configuration, bitmap, callback, timersListener);

			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);
			_recognitionData.loadFindTextData(this, _configuration);

			final boolean isVideoMode = false;
			Object result = nativeFindTextOnImage(isVideoMode);
			checkRecognitionResult(result);
			MocrTextAreasOnPhoto mocrTextAreasOnPhoto = (MocrTextAreasOnPhoto) result;
			storeContext(mocrTextAreasOnPhoto);
			return mocrTextAreasOnPhoto;
		} finally {
			resetObjectState();
		}
	}

	public MocrTextAreasOnPhoto findTextOnVideo(RecognitionConfiguration configuration, NV21Image nv21Image, boolean isDefaultVideo,
												RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener)
												throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
		trySetContextState(ContextState.BUSY);
		try {
			prepareRecognitionData(configuration, callback, timersListener);
			loadImage(nv21Image);

			_recognitionData.loadPatterns(this, _configuration);
			_recognitionData.loadDictionaries(this, _configuration);
			_recognitionData.loadFindTextData(this, _configuration);

			Object result = nativeFindTextOnImage(isDefaultVideo);
			checkRecognitionResult(result);
			MocrTextAreasOnPhoto mocrTextAreasOnPhoto = (MocrTextAreasOnPhoto) result;
			storeContext(mocrTextAreasOnPhoto);
			return mocrTextAreasOnPhoto;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Detect colors of text or text background in every text area
	 *
	 * @param inPhotoResult Function result of {@link RecognitionContext#findTextOnPhoto(RecognitionConfiguration, Bitmap, RecognitionManager.RecognitionCallback, RecognitionManagerImpl.TimersListener) }
	 */
	public void detectColorsInTextAreas(MocrTextAreasOnPhoto inPhotoResult) {
		nativeDetectColorsInTextAreas(inPhotoResult);
	}

	/**
	 * Found out if search small text mode were enabled
	 *
	 * @return if search small mode enabled
	 */
	public boolean isSearchSmallTextModeEnabled() {
		return nativeIsSearchSmallTextModeEnabled();
	}

	/**
	 * Defines text area on the video frame
	 *
	 * @param configuration function parameter describing image preprocessing and recognition options
	 * @param nv21Image     function parameter containing video frame bytes with width*height resolution in NV21 format
	 * @param callback      function parameter implementing {@link RecognitionManager.RecognitionCallback} interface.<br>
	 *                      This interface is used to get recognition progress and to cancel recognition
	 * @throws LicenseException         if valid license is not found
	 * @throws IllegalStateException    if method was called from the RecognitionCallback or when another recognition is in progress
	 * @return Rectangle containing text area or NULL if rectangle is not defined or text is not found
	 */
	public Rect hasTextOnVideo(RecognitionConfiguration configuration, NV21Image nv21Image, RecognitionManager.RecognitionCallback callback, RecognitionManagerImpl.TimersListener timersListener) throws LicenseException, IllegalStateException, IOException, ImageLoadingFailedException {
		trySetContextState(ContextState.BUSY);
		try {
			prepareRecognitionData(configuration, callback, timersListener);
			loadImage(nv21Image);
			_recognitionData.loadFindTextData(this, _configuration);

			Object result = nativeHasTextOnImage();
			checkRecognitionResult(result);
			Rect textArea = (Rect) result;
			return textArea;
		} finally {
			resetObjectState();
		}
	}

	/**
	 * Performs motion correction of current frame respectively to reference frame
	 *
	 * @param configuration  function parameter describing image preprocessing and recognition options
	 * @param nv21Image      function parameter containing current video frame with width*height resolution in NV21 format
	 * @param nv21ReferenceImage function parameter containing reference video frame with width*height resolution in NV21 format, may be null
	 * @param photo          function output parameter of type {@link MocrTextAreasOnPhoto} containing previously found text areas (which will be corrected according to motion correspondence
	 * @param shouldProvideSameDuration flag passed to the native motion correction
	 * @return true if motion correction was successful or false if frames do not correspond to each other
	 * @throws LicenseException         if valid license is not found
	 * @throws ImageLoadingFailedException if a frame cannot be loaded
	 */
	public Boolean performMotionCorrection(  RecognitionConfiguration configuration,
											 NV21Image nv21Image,
											 NV21Image nv21ReferenceImage,
											 MocrTextAreasOnPhoto photo,
											 boolean shouldProvideSameDuration ) throws LicenseException, IllegalStateException, ImageLoadingFailedException {

		// Motion correction and estimation do not touch the context state, so they neither wait
		// for a recognition nor mark the context BUSY. With no reference image, only the current
		// frame is loaded.
		boolean shouldLoadReferenceFrame = nv21ReferenceImage != null;
		if (!(loadCurrentVideoFrame(nv21Image.buffer, nv21Image.buffer.arrayOffset(), nv21Image.width, nv21Image.height, nv21Image.orientation, configuration.getImageResolution())))
			throw new ImageLoadingFailedException("Loading nv21 image failed");
		if (shouldLoadReferenceFrame && !loadReferenceVideoFrame(nv21ReferenceImage.buffer, nv21ReferenceImage.buffer.arrayOffset(), nv21ReferenceImage.width, nv21ReferenceImage.height, nv21ReferenceImage.orientation, configuration.getImageResolution()))
			throw new ImageLoadingFailedException("Loading nv21 image failed");
		Object result = nativePerformMotionCorrection(photo, shouldProvideSameDuration);
		checkRecognitionResult(result);
		return ((Boolean) result);
	}

	/**
	 * Performs motion correction of current frame respectively to the reference frame which is specified by referenceFrameIndex parameter
	 *
	 * @param configuration         function parameter describing image preprocessing and recognition options
	 * @param nv21Image             function parameter containing current video frame with width*height resolution in NV21 format
	 * @param nv21ReferenceImage          function parameter containing reference video frame with width*height resolution in NV21 format, may be null
	 * @param photo                 function output parameter of type {@link MocrTextAreasOnPhoto} containing previously found text areas (which will be corrected according to motion correspondence
	 * @param shouldProvideSameDuration flag passed to the native motion correction
	 * @param referenceFrameIndex   index of reference frame to which current frame will be matched
	 * @return true if motion correction was successful or false if frames do not correspond to each other
	 * @throws LicenseException         if valid license is not found
	 * @throws ImageLoadingFailedException if a frame cannot be loaded
	 */
	public Boolean performMotionCorrectionWithContext( RecognitionConfiguration configuration,
													   NV21Image nv21Image,
													   NV21Image nv21ReferenceImage,
													   MocrTextAreasOnPhoto photo,
													   boolean shouldProvideSameDuration,
													   int referenceFrameIndex ) throws LicenseException, IllegalStateException, ImageLoadingFailedException {

		boolean shouldLoadReferenceFrame = nv21ReferenceImage != null;
		if (!(loadCurrentVideoFrame(nv21Image.buffer, nv21Image.buffer.arrayOffset(), nv21Image.width, nv21Image.height, nv21Image.orientation, configuration.getImageResolution()))) {
			throw new ImageLoadingFailedException("Loading nv21 image failed");
		}
		if (shouldLoadReferenceFrame && !loadReferenceVideoFrame(nv21ReferenceImage.buffer, nv21ReferenceImage.buffer.arrayOffset(), nv21ReferenceImage.width, nv21ReferenceImage.height, nv21ReferenceImage.orientation, configuration.getImageResolution())) {
			throw new ImageLoadingFailedException("Loading nv21 image failed");
		}
		Object result = nativePerformMotionCorrectionWithContext(photo, shouldProvideSameDuration, referenceFrameIndex);
		checkRecognitionResult(result);
		return ((Boolean) result);
	}

	/**
	 * Sets the latest processed frame as a reference to which the other frames will be matched
	 */
	public void performMotionCorrectionSetCurrentFrameAsNewReference() {
		nativePerformMotionCorrectionSetCurrentFrameAsNewReference();
	}

	/**
	 * Frees previously created performMotionCorrection/performMotionCorrectionWithContext context
	 */
	public void performMotionCorrectionFreeContext() {
		nativePerformMotionCorrectionFreeContext();
	}

	/**
	 * Performs fast motion estimation of current frame respectively to reference frame
	 *
	 * @param nv21Image      function parameter containing current video frame with width * height resolution in NV21 format
	 * @param nv21ReferenceImage function parameter containing reference video frame with width * height resolution in NV21 format, may be null
	 * @return estimated shift between the frames; the native result packs x in the high and y in the low 16 bits, each offset by 0x3FFF
	 * @throws LicenseException         if valid license is not found
	 * @throws ImageLoadingFailedException if a frame cannot be loaded
	 */
	public Point performFastMotionEstimation(RecognitionConfiguration configuration,
											 NV21Image nv21Image,
											 NV21Image nv21ReferenceImage) throws LicenseException, IllegalStateException, ImageLoadingFailedException {
		boolean shouldLoadReferenceFrame = nv21ReferenceImage != null;
		if (!(loadCurrentVideoFrame(nv21Image.buffer, nv21Image.buffer.arrayOffset(), nv21Image.width, nv21Image.height, nv21Image.orientation, configuration.getImageResolution())))
			throw new ImageLoadingFailedException("Loading nv21 image failed");
		if (shouldLoadReferenceFrame && !loadReferenceVideoFrame(nv21ReferenceImage.buffer, nv21ReferenceImage.buffer.arrayOffset(), nv21ReferenceImage.width, nv21ReferenceImage.height, nv21ReferenceImage.orientation, configuration.getImageResolution()))
			throw new ImageLoadingFailedException("Loading nv21 image failed");

		int nativeResult = nativeFastMotionEstimation();
		// The native result packs two 16-bit fields, x in the high half and y in the low half,
		// each stored plus 0x3FFF. Masking after the shift drops sign extension when the top bit
		// is set. Example: 0x40034000 gives x = 0x4003 - 0x3FFF = 4 and y = 0x4000 - 0x3FFF = 1,
		// and 0x3FFF3FFF means no shift. Decoded values range from -16383 to 49152.
		int x = ((nativeResult >> 16) & 0xFFFF) - 0x3FFF;
		int y = (nativeResult & 0xFFFF) - 0x3FFF;
		return new Point(x, y);
	}

	/**
	 * Obtains the frame merger result as text areas on photo
	 *
	 * @return {@link FrameMergerResult} containing a merged result
	 * @throws LicenseException if a valid license is not found
	 */
	public FrameMergerResult frameMergerGetResultAsAreasOnPhoto() throws LicenseException {
		// A null merger result is returned as is. The context is attached only to the areas of a
		// non-null result.
		Object result = nativeFrameMergerGetResultAsAreasOnPhoto();
		checkRecognitionResult(result);
		FrameMergerResult mergerResult = (FrameMergerResult) result;
		if (mergerResult != null) {
			storeContext(mergerResult._areas);
		}
		return mergerResult;
	}

	/**
	 * Estimates frame quality in the given area
	 *
	 * @param nv21Image  function parameter containing bitmap in  NV21 format
	 * @param width         function parameter containing area width
	 * @param height        function parameter containing area height
	 * @param rectangle     function parameter defining area location
	 * @return quality value calculated by native code
	 */
	public int estimateFrameQuality(RecognitionConfiguration configuration, NV21Image nv21Image, int width, int height, Rect rectangle) {
		// The rectangle is passed as left, top, right, bottom.
		int[] tempArray = {rectangle.left, rectangle.top, rectangle.right, rectangle.bottom};
		return nativeEstimateFrameQuality(nv21Image, configuration.getImageResolution(), width, height, tempArray);
	}

	/**
	 * Scales and translates all coordinates of the text areas
	 *
	 * @param photo        function parameter containing text areas that must be scaled
	 * @param scaleNumerator   function parameter containing scale numerator
	 * @param scaleDenominator   function parameter containing scale denominator
	 * @param dx           function parameter representing horizontal translation offset of the original text area
	 * @param dy           function parameter representing vertical translation offset of the original text area
	 */
	public void scaleTextAreas(MocrTextAreasOnPhoto photo, int scaleNumerator, int scaleDenominator, int dx, int dy) {
		for (MocrTextAreaOnPhoto area : photo.getTextAreas()) {
			for (int i = 0; i < 4; ++i) {
				Point rectangle = area.getQuadrangleVertex(i);
				// Multiplying before dividing keeps precision in integer math. Example: x = 101
				// with ratio 3/2 and dx = 10 gives 303 / 2 + 10 = 161. Division truncates toward
				// zero, and a zero denominator throws ArithmeticException.
				area.setQuadrangleVertex(i, rectangle.x * scaleNumerator / scaleDenominator + dx, rectangle.y * scaleNumerator / scaleDenominator + dy);
			}

			for (MocrTranslationSegment segment : area.getTranslationSegments()) {
				for (int i = 0; i < 4; ++i) {
					Point point = segment.getQuadrangleVertex(i);
					segment.setQuadrangleVertex(i, point.x * scaleNumerator / scaleDenominator + dx, point.y * scaleNumerator / scaleDenominator + dy);
				}
			}
		}

		// Native code gets the same ratio and offsets after the Java vertices are updated. Each
		// call scales again, so calling twice applies the ratio twice.
		nativeScaleTextAreas(photo, scaleNumerator, scaleDenominator, dx, dy);
	}

	/**
	 * Translates the text with dictionary.
	 *
	 * @param text function input parameter containing original text
	 * @param dictionaryPath       function parameter containing name of dictionary, loaded only on the first call
	 * @param callback      function output parameter specifying translation result
	 * @return translated text
	 */
	public String translateText(String text, String dictionaryPath, RecognitionManager.InternalTranslationResult callback) throws IOException {
        loadDictionaryDataIfNotLoaded(dictionaryPath);

		return nativeTranslateText(text, callback);
	}

    private void loadDictionaryDataIfNotLoaded(String dictionaryPath) throws IOException {
        // The dictionary is set once per context, so after the first success later calls ignore
        // dictionaryPath. The flag is set only after the native call returns, so an IOException
        // while fetching the data allows a retry.
        if (_isDictionaryLoaded) {
            return;
        }

        nativeSetTranslationDictionary(Engine.getInstance().getTranslationDictionaryData(dictionaryPath).getPointerToNativeArray());
        _isDictionaryLoaded = true;
    }

    // Returns 0 to stop recognition and 1 to continue
    @Keep
	private int onRecognitionProgress(int percentage, int warningIndex) {
		synchronized (_contextStateLock) {
			if (_shouldCancel) {
				return 0;
			}
		}

		boolean isCancelRequested = false;
		if (_callbackObject != null) {
			// warningIndex is used as an ordinal, so the RecognitionWarning constants must keep
			// the order native code numbers them in. An index outside the enum throws
			// ArrayIndexOutOfBoundsException. The callback returns true to cancel.
			isCancelRequested = _callbackObject.onRecognitionProgress(percentage, RecognitionManager.RecognitionWarning.values()[warningIndex]);
		}

		return isCancelRequested ? 0 : 1;
	}

	@Keep
	private void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo prebuiltLayoutInfo) {
		if (_callbackObject != null) {
			_callbackObject.onPrebuiltWordsInfoReady(prebuiltLayoutInfo);
		}
	}

	@Keep
	void onRotationTypeDetected(int rotationType) {
		if (_callbackObject != null) {
			// rotationType is an ordinal of RotationType, so that enum's order must match native
			// code.
			_callbackObject.onRotationTypeDetected(RecognitionManager.RotationType.values()[rotationType]);
		}
	}

	@Keep
	boolean onCustomValidate(String stringToValidate) {
		// Called from native code. customOnValidate must be set through setCustomOnValidate before
		// any validation is requested.
		return customOnValidate.test(stringToValidate);
	}

	private int[] getRecognitionLanguagesIds() {
		Set<IRecognitionLanguage> recognitionLanguages = _configuration.getAllRecognitionLanguages();
		int[] languagesIds = new int[recognitionLanguages.size()];
		Iterator<IRecognitionLanguage> iterator = recognitionLanguages.iterator();
		int index = 0;
		while (iterator.hasNext()) {
			languagesIds[index++] = iterator.next().getLanguageId();
		}

		return languagesIds;
	}

	private void loadConfiguration(RecognitionConfiguration configuration) {
		_configuration = configuration;
		nativeSetImageProcessingOptions(_configuration.getImageProcessingOptionsInternal());
		// Enums are passed by ordinal here and in the calls below. Reordering the constants of
		// these enums changes the values native code receives.
		nativeSetRecognitionMode(_configuration.getRecognitionMode().ordinal());
		nativeSetBarcodeTypes(_configuration.getBarcodeTypes(), _configuration.getDetectBarcodeOrientation());

		nativeSetDefaultCodePage(_configuration.getDefaultCodePage().getCodePage());
		nativeSetUnknownLetter(_configuration.getUnknownLetter());

		nativeSetConfidenceLevel(_configuration.getRecognitionConfidenceLevel().ordinal());

		MocrImageRegion region = _configuration.getFindTextCustomSearchRegion();
		int[] customSearchRegion = null;
		// customSearchRegion stays null when no region is set or the region has no rects.
		// Otherwise it holds left, top, right, bottom for each rect, so two rects give 8 ints.
		if(region != null) {
			Collection<Rect> rects = region.getRects();
			if (rects.size() > 0) {
				customSearchRegion = new int[rects.size() * 4];
				int index = 0;
				for (Rect rect : rects) {
					customSearchRegion[index++] = rect.left;
					customSearchRegion[index++] = rect.top;
					customSearchRegion[index++] = rect.right;
					customSearchRegion[index++] = rect.bottom;
				}
			}
		}

        boolean prohibitVerticalText = _configuration.getProhibitVerticalText();
        nativeSetFineFindTextParams(_configuration.getFindMultipleAreasMode().ordinal(), prohibitVerticalText,
										_configuration.getVerticalEuropeanRotation(), customSearchRegion,
										_configuration.getFindTextExtendedOptions());

		// The language IDs follow the set's iteration order. A false return is reported as
		// OutOfMemoryError.
		boolean result = nativeSetLanguages(getRecognitionLanguagesIds());
		if (!result) {
			throw new OutOfMemoryError("Memory allocation failed in nativeSetLanguages() method.");
		}

		// The external recognizer is initialized once, on the first configuration load after
		// setExternalRecognizer. A string with neither prefix is still marked initialized, so
		// nothing is tried again until the recognizer is set anew.
		if (_externalRecognizer != null && !_isExternalRecognizerInitialized) {
			if (_externalRecognizer.startsWith("E2E_")) {
				// 4 is the length of "E2E_", so "E2E_abc" initializes "abc".
				nativeInitializeEndToEndRecognizer(_externalRecognizer.substring(4));
			} else if (_externalRecognizer.startsWith("RecPage_")) {
                // 8 is the length of "RecPage_". Example: "RecPage_abc;true" gives the name "abc"
                // and passes bitmaps, while "RecPage_abc" gives false.
                String recPage = _externalRecognizer.substring(8);
                // Limit -1 keeps trailing empty strings. "RecPage_abc;" therefore gives two
                // elements, and the empty flag parses as false.
                String[] externalRecPageParameters = recPage.split(";", -1);

                boolean passBitmapsToRecPage = false;
                if (externalRecPageParameters.length > 1) {
                    passBitmapsToRecPage = Boolean.parseBoolean(externalRecPageParameters[1].trim());
                }

                nativeInitializeRecPageRecognizer(externalRecPageParameters[0], passBitmapsToRecPage);
			}
			_isExternalRecognizerInitialized = true;
		}
	}

	private void setImageRegion(MocrImageRegion imageRegion) {
		Collection<Rect> rects = imageRegion.getRects();
		// Each rect becomes four ints: left, top, right, bottom. An empty region sends an empty
		// array.
		int[] rectArray = new int[rects.size() * 4];
		int index = 0;
		for (Rect rect : rects) {
			rectArray[index++] = rect.left;
			rectArray[index++] = rect.top;
			rectArray[index++] = rect.right;
			rectArray[index++] = rect.bottom;
		}

		nativeSetImageRegion(rectArray);
	}

	private String readPatternFile(InputStream inputStream) {
		final int stringLength = 3245;
		String result = "";

		try {
			Reader inputReader = new InputStreamReader(inputStream, "UTF-8");
			while (true) {
				char[] buffer = new char[stringLength];
				int charsReaded = inputReader.read(buffer, 0, stringLength);
				if (charsReaded <= 0) {
					break;
				}

				result += String.copyValueOf(buffer, 0, charsReaded);
			}
		} catch (IOException ioException) {

		}

		return result;
	}

	private void loadImage(Bitmap bitmap) {
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();
		// This reads the image resolution from _configuration, which is why prepareRecognitionData
		// loads the configuration before the image. The fine image is sized to the whole bitmap
		// before any slice is pushed.
		if (!(initFineImage(imageWidth, imageHeight, _configuration.getImageResolution()))) {
			throw new OutOfMemoryError("Memory allocation failed in initFineImage() method.");
		}

		// Pixels are pushed in chunks of at most MAX_FINE_IMAGE_CHUNK_SIZE bytes
		int pixelsRequiredForFineImage = MAX_FINE_IMAGE_CHUNK_SIZE / 4;
		// Rows per slice are chosen so one slice of 4-byte ARGB ints stays within
		// MAX_FINE_IMAGE_CHUNK_SIZE bytes. Example: 1048576 / 4 = 262144 pixels, so a
		// 1000-pixel-wide bitmap gets 262 rows per slice, and a 700-row image is pushed as 262,
		// 262 and 176 rows.
		int maxFineImageHeight = pixelsRequiredForFineImage / imageWidth;
		int[] coreBuffer = new int[imageWidth * maxFineImageHeight];
		for (int currentRow = 0; currentRow < bitmap.getHeight(); currentRow += maxFineImageHeight) {
			int currentSliceHeight = Math.min((imageHeight - currentRow), maxFineImageHeight);
			bitmap.getPixels(coreBuffer, 0, imageWidth, 0, currentRow, imageWidth, currentSliceHeight);
			// The buffer is reused across slices. On the last, shorter slice its tail still holds
			// rows from the previous slice, so only the first currentSliceHeight rows are new, and
			// that height is what is passed.
			if (!(pushFineImageChunk(currentSliceHeight, coreBuffer))) {
				throw new IllegalArgumentException("Illegal argument was passed to pushFineImageChunk() method.");
			}
		}
	}

	private void loadImage(NV21Image nv21Image) throws ImageLoadingFailedException {
		if (!(loadVideoFrame(nv21Image.buffer, nv21Image.buffer.arrayOffset(), nv21Image.width, nv21Image.height, nv21Image.orientation, _configuration.getImageResolution())))
			throw new ImageLoadingFailedException("Loading nv21 video frame failed");
	}

	/**
	 * Links result objects to this context. Null results are skipped.
	 */
	private void storeContext(NativeObject object) {
		if (object != null) {
			object.setRecognitionContext(this);
		}
	}

	private native boolean tryToInstantiateNativeContext();

	private native void destroyNativeContextInstance();

	private native void nativeSetRecognizerThreadsCount(int recognizerThreadsCount);

	native void nativeDeinitializeExternalRecognizer();

	private native boolean initFineImage(int fineImageWidth, int fineImageHeight, int imageResolution);

	private native boolean pushFineImageChunk(int chunkHeight, int[] chunkBuffer);

	private native void nativeSetUnknownLetter(char unknownLetter);

	private native void nativeSetConfidenceLevel(int recognitionConfidenceLevel);

	private native void nativeSetImageProcessingOptions(int imageProcessingOptions);

	private native boolean loadVideoFrame(ByteBuffer buffer, int dataOffset, int frameWidth, int frameHeight, int orientation, int imageResolution);

	private native boolean loadCurrentVideoFrame(ByteBuffer buffer, int dataOffset, int frameWidth, int frameHeight, int orientation, int imageResolution);

	private native boolean loadReferenceVideoFrame(ByteBuffer buffer, int dataOffset, int frameWidth, int frameHeight, int orientation, int imageResolution);

	private native Object nativeRecognizeTextOnImage();

	private native Object nativeRecognizeTextOnImageRegion();

	private native Object nativeHasTextOnImage();

	private native Object nativeRecognizeTextRegion();

	private native Object nativeRecognizeBusinessCardOnImage();

	private native Object nativeRecognizeBarcodeOnImage();

	private native Object nativeExtractBarcodesOnImage();

	private native void nativeSetRecognitionMode(int recognitionMode);

	private native void nativeSetBarcodeTypes(int barcodeTypes, boolean detectOrientation);

	private native Object nativeFindTextOnImage(boolean isVideoMode);

	private native void nativeDetectColorsInTextAreas(MocrTextAreasOnPhoto inPhotoResult);

	private native boolean nativeIsSearchSmallTextModeEnabled();

	private native void nativeSetFineFindTextParams(int findMultipleTextAreasMode, boolean prohibitVerticalText, int verticalEuropeanRotation, int[] searchRegion, int findTextExtendedOptions);

	native boolean nativeSetFindTextPatterns(long nativePatterns, long findTextDictionary);

	private native void nativeSetImageRegion(int[] coordinates);

	private native void nativeSetDefaultCodePage(int codePage);

	native boolean nativeSetKeywords(long[] nativeKeywordsArray);

	private native int nativeFastMotionEstimation();

	private native Object nativePerformMotionCorrection(MocrTextAreasOnPhoto photo, boolean referenceFrame);

	private native Object nativePerformMotionCorrectionWithContext(MocrTextAreasOnPhoto photo, boolean referenceFrame, int referenceFrameIndex);

	private native void nativePerformMotionCorrectionSetCurrentFrameAsNewReference();

	private native void nativePerformMotionCorrectionFreeContext();

	native void nativeCreateFrameMergerWithParams(Rect areaRect, MocrCharacter symbolsInSelectedArea[][], Rect movementRects[], String languageIndex, boolean isRotated, long imageRegion, int selectedFieldsCount);

	private native boolean nativeSetLanguages(int[] languages);

	native boolean nativeSetPatterns(long nativePatterns, long nativeDawgs, long nativeKws, long fields, long tables);

	native boolean nativeSetDictionaries(long[] nativeDictArray);

	native void nativeFrameMergerAddLayout(MocrLayout mocrLayout, int cameraOrientation);

	native void nativeFrameMergerAddTextAreas(MocrTextAreasOnPhoto outPhotoResult, int cameraOrientation);

	native FrameMergerResult nativeFrameMergerGetResult();

	native FrameMergerResult nativeFrameMergerGetResultAsAreasOnPhoto();

	native void nativeFreeObject(NativeObject object);

	private native int nativeEstimateFrameQuality(NV21Image nv21Image, int imageResolution, int fieldWidth, int fieldHeight, int[] fieldCorners);

	native void nativeScaleTextAreas(MocrTextAreasOnPhoto outTextAreas, int ratioNum, int ratioDenom, int dx, int dy);

	private native String nativeTranslateText(String text, RecognitionManager.InternalTranslationResult translationResult);

	private native void nativeSetTranslationDictionary(long nativeTranslationDict);

	native void nativeCalculateFieldQuadrangle(int[] inputPoints, int[] outputQuadrangle);

	private native void nativeSetBlockAttributes(int blockAttributes);

	native void nativeInitializeEndToEndRecognizer(String recognizerName);

	native void nativeInitializeRecPageRecognizer(String recognizerName, boolean is_passing_rawbitmaps);

	/**
	 * Sets the custom validator for field validation
	 *
	 * @param customValidator custom validator object that implements {@link IDataCaptureProfileBuilder.Predicate} interface
	 */
	public void setCustomOnValidate(IDataCaptureProfileBuilder.Predicate<String> customValidator) {
		customOnValidate = customValidator;
	}

	/**
	 * Loads keywords for the given recognition languages
	 *
	 * @param supportedRecognitionLanguages function parameter that describes recognition languages
	 * @throws IOException if keyword data cannot be loaded
	 */
	public void loadKeywords(Set<RecognitionLanguage> supportedRecognitionLanguages) throws IOException {
		_recognitionData.loadKeywords(this, supportedRecognitionLanguages);
	}
}
