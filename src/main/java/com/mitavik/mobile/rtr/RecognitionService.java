/*
 * Runs a pool of background worker threads, each owning one NV21 frame buffer that it fills with
 * camera frames for recognition in a loop that subclasses write in doWork. start validates size,
 * orientation and area of interest, stops any previous run, then creates the workers, whose
 * threads begin at once; each worker registers its buffer's array in queuesMap with a one-slot
 * queue. Frames arrive by pull, where a worker asks the callback for the latest frame and the
 * caller returns the same array through submitRequestedFrame, or by push, where submitFrame
 * converts a YUV_420_888 image into an idle buffer taken from the shared buffers pool. stop
 * interrupts and joins every worker under externalLock, and worker errors reach the callback
 * through the handler.
 */
package com.mitavik.mobile.rtr;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.mitavik.mobile.ocr4.FrameMergerResult;
import com.mitavik.mobile.ocr4.IRecognitionLanguage;
import com.mitavik.mobile.ocr4.ImageLoadingFailedException;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionConfiguration;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;

abstract class RecognitionService implements IRecognitionService, IRecognitionService.ExtendedSettings
{
    /**
     * Each worker owns one thread, one direct buffer and a one-slot queue; subclasses put their
     * frame loop in doWork and obtain frames through getNextImage or getNextBuffer.
     */
    protected abstract class Worker implements Runnable
    {
        /**
         * The thread starts inside this constructor, so run can begin before a subclass
         * constructor finishes; it reads width, height and the shared queues, which start sets
         * before creating workers.
         */
        public Worker(
            int workerId)
        {
            index = workerId;
            thread = new Thread(this);
            thread.start();
        }

        public void interrupt()
        {
            thread.interrupt();
        }

        public void join() throws InterruptedException {
            thread.join();
        }

        /**
         * Thread.sleep is static, so this pauses the calling thread, which is the worker's own
         * only when called from doWork.
         */
        public void sleep(long milliseconds) throws InterruptedException {
            thread.sleep(milliseconds);
        }

        public boolean isCurrentThread() {
            return thread == Thread.currentThread();
        }

        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Allocated on the worker thread, using the width and height that start stored for
            // this run.
            buffer = allocateNewImageBuffer(width, height);

            // Registering the array as the key lets submitRequestedFrame and submitFrame find this
            // worker's queue; byte arrays hash by identity, so only this exact array matches.
            queuesMap.put(buffer.array(), queue);
            try
            {
                // Any exception, including the InterruptedException raised when stop interrupts a
                // blocked take, ends the thread and is posted to the callback.
                doWork();
            } catch (Exception e)
            {
                postOnError(e);
            }
        }

        protected abstract void doWork() throws Exception;

        /**
         * Blocks until a frame has been written into this worker's own buffer and returns that
         * same buffer. When asked to, and no frame is pending, the callback is asked to fill the
         * array (pull); the buffer is also put in the shared pool so submitFrame can fill it
         * (push). Whichever path offers the array releases take.
         */
        protected ByteBuffer getNextBuffer(boolean shouldInvokeRequestFrame) throws InterruptedException {
            BlockingQueue<byte[]> queue = queuesMap.get(buffer.array());
            // After stop clears queuesMap the lookup fails, and throwing InterruptedException
            // makes the worker leave its loop as it would on an interrupt.
            if (queue == null)
                throw new InterruptedException();

            if (shouldInvokeRequestFrame && queue.isEmpty())
            {
                callback.onRequestLatestFrame(buffer.array());
            }
            buffers.offer(buffer);
            // take is interruptible, which is how stop wakes a worker waiting for a frame.
            queue.take();
            return buffer;
        }

        protected ByteBuffer allocateNewImageBuffer(int width, int height)
        {
            // NV21 size: a full-resolution Y plane plus interleaved chroma pairs for each 2x2
            // block, with odd sizes rounded up; 641x481 gives 308321 + 642 * 241 = 463043 bytes.
            return ByteBuffer.allocateDirect(width * height + (width + 1) / 2 * 2 * ((height + 1) / 2));
        }

        protected void saveImageBufferNV21(
            int width,
            int height,
            int orientation,
            Rect areaOfInterest,
            ByteBuffer buffer)
        {
            // The id from the debug log is kept so attachDebugInfo can tie later messages to this
            // frame; the default no-op log returns null.
            currentImageId = debugLog.onSaveImageBufferNV21(width, height, orientation, areaOfInterest, (byte[])buffer.array(), buffer.capacity());
        }

        protected NV21Image getNextImage() throws InterruptedException, ImageLoadingFailedException {
            ByteBuffer nextBuffer = getNextBuffer(true);
            saveImageBufferNV21(width, height, orientation, areaOfInterest, nextBuffer);
            // Wraps the filled buffer with this run's dimensions and normalized orientation; the
            // next getNextBuffer call writes into the same buffer.
            return new NV21Image(nextBuffer , width, height, orientation);
        }

        protected void checkIsInterrupted() throws InterruptedException {
            if (isInterrupted())
                throw new InterruptedException();
        }

        protected boolean isInterrupted() {
            return thread.isInterrupted();
        }

        /**
         * Builds CRLF-terminated lines for the current image id: a null previousReceiptId writes
         * MERGED_AFTER NULL, an empty one writes nothing, and checksums are added only for
         * non-null areas; nothing is sent when the text stays empty.
         */
        protected void attachDebugInfo(boolean useBigMode, MocrTextAreasOnPhoto allRecognizedAreas, String previousReceiptId, FrameMergerResult.MergeConfidenceStatus status, MocrTextAreasOnPhoto extractedFrame) {
            StringBuilder sb = new StringBuilder();
            if (useBigMode)
                sb.append("SEARCH_SMALL_TEXT\r\n");

            if (allRecognizedAreas != null)
                sb.append(String.format("RECOGNIZED_CHECKSUM %s\r\n", checkSum(allRecognizedAreas)));
            if(previousReceiptId == null)
                sb.append("MERGED_AFTER NULL\r\n");
            else if (previousReceiptId.length() > 0)
                sb.append(String.format("MERGED_AFTER %s\r\n", previousReceiptId));

            if (status != null)
            {
                sb.append("MERGED_STATUS ");
                sb.append(status.name());
                sb.append("\r\n");
            }

            if(extractedFrame != null)
                sb.append(String.format("MERGED_CHECKSUM %s\r\n", checkSum(extractedFrame)));

            String s = sb.toString();
            if (s.length() > 0) {
                debugLog.onAttachDebugInfo(currentImageId, s);
            }
        }

        /**
         * Adds each character's code and its rect's four coordinates into an int that wraps on
         * overflow; one 'A' (65) at (1,2,3,4) gives 75, and null areas give 0. Different layouts
         * can give the same sum.
         */
        private String checkSum(MocrTextAreasOnPhoto areas)
        {
            int checkSum = 0;

            if (areas != null)
            for (MocrTextAreaOnPhoto area : areas.getTextAreas())
                for (MocrTextLine line : area.getTextLines())
                    for (MocrCharacter ch : line.getCharacters())
                    {
                        checkSum += ch.getUnicode();
                        Rect rect = ch.getRect();
                        checkSum += rect.left;
                        checkSum += rect.top;
                        checkSum += rect.right;
                        checkSum += rect.bottom;
                    }

            return Integer.toString(checkSum);
        }

        /**
         * Posting makes the callback run on the thread whose looper created the handler, not on
         * the worker.
         */
        protected void postOnError(final Exception exception) {
            if (callback != null) {
                handler.post((new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(exception);
                    }
                }));
            }
        } 

        /**
         * Position of this worker in the workers array, as passed by start.
         */
        protected final int index;

        private final Thread thread;

        private ByteBuffer buffer;
        /**
         * Capacity one: at most one frame can be pending, and further offers are dropped rather
         * than queued.
         */
        private BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(1);

        protected String currentImageId;

        class RecognitionCallback implements RecognitionManager.RecognitionCallback {
            @Override
            public void onRotationTypeDetected(RecognitionManager.RotationType rotationType) {
            }

            @Override
            public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo mocrPrebuiltLayoutInfo) {
            }

            /**
             * Records the latest warning and returns true once this worker's thread is
             * interrupted, passing a stop back to the recognition manager while it runs.
             */
            @Override
            public boolean onRecognitionProgress(int recognizerProgress, RecognitionManager.RecognitionWarning recognitionWarning) {
                Warning = recognitionWarning;
                return thread.isInterrupted();
            }
            public RecognitionManager.RecognitionWarning Warning;
        }
    }


    /**
     * Called by start once per worker index; the returned worker's thread is already running.
     */
    protected abstract Worker doCreateWorker(int workerId);
    /**
     * Called from invalidate only while workers exist, inside the service's monitor.
     */
    protected abstract void doInvalidate();
    /**
     * Hook run by stop under externalLock after every worker has joined and before queuesMap is
     * cleared.
     */
    protected void doOnStop()
    {
    }

    RecognitionService(
        Context context,
        EngineImpl engine, 
        Callback callback)
    {
        this.context = context;
        this.engine = engine;
        // The handler binds to the looper of the constructing thread, where posted errors and
        // deferred stops run.
        this.handler = new Handler();
        this.callback = callback;
        // Installs the no-op log so debugLog is never null.
        setDebugLog(null);
    }

    @Override
    public void setDebugLog(DebugLog debugLog)
    {
        // Null selects a log whose methods do nothing and whose saves return a null image id.
        if(debugLog == null)
        {
            this.debugLog = new DebugLog() {
                @Override
                public void onBeginSeries() {
                }

                @Override
                public void onEndSeries() {
                }

                @Override
                public String onSaveImageBufferNV21(int width, int height, int orientation, Rect areaOfInterest, byte[] nvImageBuffer, int offset) {
                    return null;
                }

                @Override
                public void onAttachDebugInfo(String currentReceiptId, String message) {
                    return;
                }
            };
        } else {
            this.debugLog = debugLog;
        }
    }

    @Override
    public void start(
        final int width,
        final int height,
        final int orientation,
        Rect areaOfInterest) 
    {
        // Width and height must be in 1..MAX_SIZE; orientation may be any multiple of 90, negative
        // included.
        if (width <= 0 || width > MAX_SIZE)
            throw new IllegalArgumentException("Illegal width");
        if (height <= 0 || height > MAX_SIZE)
            throw new IllegalArgumentException("Illegal height");
        if (orientation % 90 != 0)
            throw new IllegalArgumentException("The orientation of the video frame should be a multiple of 90.");

        // Normalizes to 0, 90, 180 or 270: -90 gives (-90 + 360) % 360 = 270, and 450 gives 90.
        final int fixedOrientation = ((orientation % 360) + 360) % 360;

        synchronized (externalLock)
        {
            // Any previous run is stopped first; synchronized is reentrant, so stop can take
            // externalLock again on this thread.
            stop();
            // A missing INTERNET permission only posts an error; start still goes on and creates
            // the workers.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(new SecurityException("MITAVIK RTR SDK requires INTERNET permission with the current license. See documentation for details"));
                    }
                });

            // Validated before the new size is stored, so an invalid area throws and keeps the old
            // width, height and orientation (the old run is already stopped).
            copyAreaOfInterest(areaOfInterest, width, height, fixedOrientation);

            this.width = width;
            this.height = height;
            this.orientation = fixedOrientation;

            doBeforeStart();

            debugLog.onBeginSeries();

            // Emptied because the workers about to start register their buffers here.
            queuesMap.clear();
            frameId = 0;

            // Zero threads means one worker per available processor.
            workers = new Worker[(numberOfThreads > 0) ? numberOfThreads : Runtime.getRuntime().availableProcessors()];
            // The pool holds at most one idle buffer per worker.
            buffers = new ArrayBlockingQueue<>(workers.length);

            // Sized to the worker count, so the barrier trips only once every worker waits on it.
            waitAllWorkersBarrier = new CyclicBarrier(workers.length);

            for (int i = 0; i < workers.length; ++i) {
                workers[i] =  doCreateWorker(i);
            }
        }
    }

    @Override
    public void stop()
    {
        if (workers != null) {
            for (Worker worker : workers) {
                if (worker.isCurrentThread()) {
                    // A worker cannot join itself, so the stop is deferred to the handler
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stop();
                        }
                    });
                    return;
                }
            }
        }

        synchronized (externalLock)
        {
            if (workers != null)
            {
                // All workers are interrupted before any join, so they wind down together instead
                // of one after another.
                for (Worker worker : workers) {
                    worker.interrupt();
                }
                for (Worker worker : workers) {
                    try {
                        // InterruptedException while joining is ignored, and the remaining workers
                        // are still joined.
                        worker.join();
                    } catch (InterruptedException e) {
                    }
                }
                // Drops handler messages still queued, such as errors workers posted as they
                // exited on interrupt and stops deferred from worker threads.
                handler.removeCallbacksAndMessages(null);

                doOnStop();
                // After clearing, frames submitted for old buffers find no queue.
                queuesMap.clear();
                workers = null;
                debugLog.onEndSeries();
            }
            frameId = 0;
        }
    }

    /**
     * Resets prevImageId
     */
    protected void doBeforeStart() {
        prevImageId = null;
    }

    protected EngineImpl getEngine() {
        return engine;
    }

    @Override
    public void setAreaOfInterest(Rect area)
    {
        // Checked against the current run's dimensions; before any start they are 0, so every
        // non-null area throws.
        copyAreaOfInterest(area, width, height, orientation);
        // Then bumps invalidateCounter and calls doInvalidate, but only while workers exist.
        invalidate();
    }

    protected void copyAreaOfInterest(
            Rect area,
            int width,
            int height,
            int orientation) {
        if (area != null) {
            // swap width and height if image not in horizontal position
            if (orientation % 180 == 90) {
                int temp = width;
                width = height;
                height = temp;
            }
            // Bounds use the rotated frame: for 640x480 at 90 degrees the area must fit in 480
            // wide by 640 high, so Rect(0, 0, 480, 640) passes and Rect(0, 0, 640, 480) throws.
            if (area.left >= 0 && area.left < area.right && area.right <= width
                    && area.top >= 0 && area.top < area.bottom && area.bottom <= height) {
                // Copied so later changes to the caller's Rect do not alter the stored area.
                areaOfInterest = new Rect(area); // copy the rect
            } else {
                throw new IllegalArgumentException("Illegal area of interest");
            }
        } else {
            areaOfInterest = null;
        }
    }

    void invalidate()
    {
        if (workers != null) {
            synchronized (this) {
                // Guarded by this object's monitor, which is separate from externalLock.
                ++invalidateCounter;
                doInvalidate();
            }
        }
    }

    @Override
    public void submitRequestedFrame(byte [] byteArray) {
        if (workers != null) {
            // Lookup is by array identity, so only an array previously handed out through
            // onRequestLatestFrame matches.
            BlockingQueue<byte[]> queue = queuesMap.get(byteArray);

            if (queue != null) {
                // Non-blocking; if a frame is already pending for that worker, this one is
                // dropped.
                queue.offer(byteArray);
            } else {
                Log.w("RecognitionService", "You must fill in and pass to the 'submitRequestedFrame' the same buffer, which was provided in the 'onRequestLatestFrame' call");
            }
        }
    }

    @Override
    public void submitFrame(Image image) {
        if (workers != null) {
            if (image.getFormat() != ImageFormat.YUV_420_888) {
                // This error reaches the callback synchronously on the caller's thread, unlike
                // worker errors posted through the handler.
                callback.onError(new IllegalArgumentException("Only YUV420_888 image is supported"));
                return;
            }

            // Takes the buffer of a worker waiting for a frame; when every worker is busy the pool
            // is empty and the image is skipped.
            ByteBuffer buffer = buffers.poll();
            if (buffer != null) {
                // Native code copies the three planes into the NV21 buffer; the image is not
                // closed here.
                nativeFillBufferFromYUV(buffer, image.getPlanes()[0].getBuffer(), image.getPlanes()[1].getBuffer(), image.getPlanes()[2].getBuffer(), image.getWidth() * image.getHeight());
                // Wakes the worker that owns this buffer.
                queuesMap.get(buffer.array()).offer(buffer.array());
            }
        }
    }

    protected RecognitionManager createRecognitionManager(
        Set<RecognitionLanguage> recognitionLanguages,
        String userPatternsName,
        Collection<IRecognitionLanguage> userRecognitionLanguages,
        boolean allowVerticalText,
        int verticalEuropeanRotation,
        int adfrrSearchTextOptions
        ) throws Engine.LicenseException, RuntimeException
    {
        final RecognitionConfiguration configuration = createRecognitionConfiguration(
            recognitionLanguages,
            userPatternsName,
            userRecognitionLanguages,
            allowVerticalText,
            verticalEuropeanRotation,
            adfrrSearchTextOptions);

        RecognitionManager rm = getEngine().instance().getRecognitionManager(configuration);
        if (rm == null) {
            // A failed manager creation surfaces as a NullPointerException rather than a null
            // return.
            throw new NullPointerException("Failed to create recognition manager");
        }
        rm.setRecognizerThreadsCount(1);
        return rm;
    }

    private RecognitionConfiguration createRecognitionConfiguration(
        Set<RecognitionLanguage> recognitionLanguages,
        String userPatternsName,
        Collection<IRecognitionLanguage> userRecognitionLanguages,
        boolean allowVerticalText,
        int verticalEuropeanRotation,
        int adfrrSearchTextOptions
        ) {
        RecognitionConfiguration configuration = new RecognitionConfiguration();
        // Built-in languages apply only when both user arguments are null; with both set, the
        // built-in set is replaced by an empty one and recognitionLanguages is ignored.
        if (userRecognitionLanguages == null && userPatternsName == null)
            configuration.setRecognitionLanguages(recognitionLanguages);
        else if (userRecognitionLanguages != null && userPatternsName != null)
        {
            configuration.setRecognitionLanguages(new HashSet<RecognitionLanguage>());
            configuration.setUserRecognitionLanguages(userPatternsName, userRecognitionLanguages);
        }
        else
            throw new IllegalArgumentException("Arguments 'userLanguages' and 'userPatternsName' must be both null or both not null");

        // Set by the UseDocumentAnalysisToFindText property; it zeroes image resolution and
        // barcode types on the configuration.
        if (shouldUseDaToFindText) {
            configuration.setImageResolution(0);
            configuration.setBarcodeTypes(0);
        }

        configuration.setFindMultipleAreasMode(RecognitionConfiguration.FindMultipleAreasMode.FMA_All);
        configuration.setProhibitVerticalText(!allowVerticalText);
        configuration.setVerticalEuropeanRotation(verticalEuropeanRotation);

        configuration.setFindTextExtendedOptions(adfrrSearchTextOptions);

        // The area of interest held when the configuration is built becomes its single custom
        // search region.
        if (areaOfInterest != null)
        {
            ArrayList<Rect> aoi = new ArrayList<Rect>(1);
            aoi.add(areaOfInterest);
            configuration.setFindTextCustomSearchRegion(new MocrImageRegion(aoi));
        }

        int imageProcessingOptions = configuration.getImageProcessingOptions();
        // Enabling orientation detection ORs in bit value 2; disabling leaves the options as they
        // were rather than clearing that bit.
        imageProcessingOptions = textOrientationDetectionEnabled ? imageProcessingOptions | 2 : imageProcessingOptions;
        configuration.setImageProcessingOptions(imageProcessingOptions);
        return configuration;
    }

    @Override
    public int getProcessingThreadsCount()
    {
        return numberOfThreads;
    }

    @Override
    public void setProcessingThreadsCount(int value)
    {
        // Accepts 0..64 inclusive; 0 selects the processor count, and a new value applies from the
        // next start.
        if(!(value >= 0 && value <= 64))
            throw new IllegalArgumentException("EXPECTED threadsCount >= 0 AND threadsCount <= 64");
        numberOfThreads = value;
    }

    @Override
    public void setNamedProperty(String name, Object value) {
        if (name == null) {
            throw new IllegalArgumentException("Argument 'name' is null");
        }

        // Names are matched exactly and case-sensitively; any other name throws.
        switch (name)
        {
            case "DisableHighResolutionImagesDownsampling":
            {
                setFindTextExtendedOptionFlag(value, 0x10);
                break;
            }
            case "UseDocumentAnalysisToFindText":
            {
                setShouldUseDaToFindText(value);
                break;
            }
            case "TextOrientationDetectionEnabled":
            {
                setTextOrientationDetectionEnabled(value);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown property name");
        }
    }

    private void setFindTextExtendedOptionFlag(Object value, int flag)
    {
        if (!(value instanceof Boolean))
        {
            throw new IllegalArgumentException("Expected Boolean value");
        }

        // Sets or clears only the given bit: with options 0x13 and flag 0x10, false gives 0x03,
        // while options 0x03 stay as they are, since XOR alone would set the bit.
        if ((Boolean) value)
        {
            findTextExtendedOptions |= flag;
        }
        else if ((findTextExtendedOptions & flag) != 0)
        {
            findTextExtendedOptions ^= flag;
        }
    }

    private void setShouldUseDaToFindText(Object value)
    {
        shouldUseDaToFindText = castToBoolean(value);
    }

    private void setTextOrientationDetectionEnabled(Object value)
    {
        textOrientationDetectionEnabled = castToBoolean(value);
    }

    private boolean castToBoolean(Object value)
    {
        // null fails the instanceof test, so a null value throws too.
        if (!(value instanceof Boolean))
        {
            throw new IllegalArgumentException("Expected Boolean value");
        }
        return (boolean) value;
    }

    @Override
    public ExtendedSettings getExtendedSettings() {
        // The extended settings are this object, so changes through them act on the service
        // directly.
        return this;
    }

    /**
     * Upper bound on frame width and height, checked in start.
     */
    private static final int MAX_SIZE = 32512;
    private Context context;
    private EngineImpl engine;
    protected Handler handler;
    protected Callback callback;

    /**
     * Maps each worker's buffer array to that worker's one-slot queue; byte[] keys compare by
     * identity.
     */
    private ConcurrentHashMap<byte[], BlockingQueue<byte[]>> queuesMap = new ConcurrentHashMap<>();

    private DebugLog debugLog;

    // Settings
    private int numberOfThreads = 0;
    protected boolean shouldUseDaToFindText = false;
    private boolean textOrientationDetectionEnabled = false;
    /**
     * Idle worker buffers for submitFrame, recreated by start with capacity equal to the worker
     * count.
     */
    private ArrayBlockingQueue<ByteBuffer> buffers;

    protected Rect areaOfInterest;

    // Recognizers and threads
    private Worker[] workers;

    protected CyclicBarrier waitAllWorkersBarrier;

    protected int width;
    protected int height;
    protected int orientation;

    protected int invalidateCounter = 0;

    // to dynamically manipulate the flags
    protected int findTextExtendedOptions = 0;

    /**
     * Serializes start and stop, so one run is torn down before the next is set up.
     */
    private Object externalLock = new Object();

    /**
     * Reset to 0 by both start and stop.
     */
    protected int frameId = 0;

    protected String prevImageId;
    /**
     * shiftUv receives width * height from submitFrame, the size of the Y plane.
     */
    private native void nativeFillBufferFromYUV(ByteBuffer outputBuffer, ByteBuffer Y, ByteBuffer U, ByteBuffer V, int shiftUv);
}
