/*
 * Runs a pool of worker threads that recognize camera frames, leaving the per-frame work to
 * subclasses through doCreateWorker, doWork and doInvalidate. start validates the frame size and
 * orientation, stops any previous run, clips the area of interest and creates the workers. Each
 * worker allocates an NV21-sized direct buffer and registers a one-slot queue for it in queuesMap.
 * getNextBuffer returns the buffer to the shared pool and blocks on that queue until submitFrame
 * or submitRequestedFrame signals a filled frame. stop interrupts and joins every worker under
 * externalLock, then clears the map.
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

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;

abstract class CaptureService implements IRecognitionService, IRecognitionService.ExtendedSettings {

   /**
    * Upper limit for both frame width and height; start rejects anything above it or below 1.
    */
   private static final int MAX_SIZE = 32512;
   protected String prevImageId;
   protected volatile boolean updateLanguage;

   /**
    * Swaps width and height for 90 or 270 degrees so the area is clipped against the rotated
    * frame, e.g. a 640x480 frame at 90 clips against 0,0,480,640; start passes an orientation
    * already normalized into 0..359, so the % 180 test works.
    */
   private static Rect copyIntersectAreaOfInterest(Rect area, int width, int height, int orientation) {
      if (area != null) {
         if ((orientation % 180) == 90) {
            int tmp = width;
            width = height;
            height = tmp;
         }
         Rect result = new Rect(area);
         // Clip to the frame; an area outside the frame is kept as is
         result.intersect(0, 0, width, height);
         return result;
      }
      return null;
   }

   /**
    * Each worker owns one image buffer and its own signal queue, keyed in queuesMap by the
    * buffer's backing array. The thread starts in the constructor and reads the outer width and
    * height, which start sets before calling doCreateWorker.
    */
   protected abstract class Worker implements Runnable {

      protected final int index;
      protected final Thread thread;
      protected String currentImageId;

      private ByteBuffer buffer;
      /**
       * Capacity one, so at most one pending frame signal per worker; extra offers are dropped.
       */
      private BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(1);

      public Worker(int index) {
         this.index = index;
         this.thread = new Thread(this);
         thread.start();
      }

      public void interrupt() {
         thread.interrupt();
      }

      public void join() throws InterruptedException {
         thread.join();
      }

      @SuppressWarnings("SameParameterValue")
      public void sleep(long millis) throws InterruptedException {
         Thread.sleep(millis);
      }

      public boolean isCurrentThread() {
         return thread == Thread.currentThread();
      }

      @Override
      public void run() {
         // Buffer allocation and registration run on the worker thread; any exception from doWork,
         // interruption included, is posted to the callback.
         android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
         buffer = allocateNewImageBuffer(width, height);
         queuesMap.put(buffer.array(), queue);
         try {
            doWork();
         } catch (Exception ex) {
            postOnError(ex);
         }
      }

      protected abstract void doWork() throws Exception;

      /**
       * When no frame is already queued and tickFrame is set, asks the callback to fill this
       * buffer, then returns the buffer to the pool and blocks until a signal arrives. A missing
       * queue, after queuesMap was cleared, is reported as an interruption.
       */
      protected ByteBuffer getNextBuffer(boolean tickFrame) throws InterruptedException {
         BlockingQueue<byte[]> queue = queuesMap.get(buffer.array());
         if (queue != null) {
            if (tickFrame && queue.isEmpty()) {
               callback.onRequestLatestFrame(buffer.array());
            }
            buffers.offer(buffer);
            queue.take();
         } else {
            throw new InterruptedException();
         }
         return buffer;
      }

      protected ByteBuffer allocateNewImageBuffer(int width, int height) {
         // A full-resolution Y plane plus interleaved chroma at half resolution rounded up, e.g.
         // 641x481 gives 308321 + 321*2*241 = 308321 + 154722 = 463043 bytes.
         final int ySize = width * height;
         final int uvSize = ((width + 1) / 2) * 2 * ((height + 1) / 2);
         return ByteBuffer.allocateDirect(ySize + uvSize);
      }

      protected void saveImageBufferNV21(int width, int height, int orientation, Rect areaOfInterest,
                                         ByteBuffer imageBuffer) {
         // Keeps the id from the debug log so attachDebugInfo can tie later info to this image;
         // the default no-op log returns null.
         currentImageId = debugLog.onSaveImageBufferNV21(width, height, orientation, areaOfInterest,
               imageBuffer.array(), imageBuffer.capacity());
      }

      protected void checkIsInterrupted() throws InterruptedException {
         if (isInterrupted()) {
            throw new InterruptedException();
         }
      }

      protected boolean isInterrupted() {
         return thread.isInterrupted();
      }

      protected void postOnError(final Exception ex) {
         if (callback != null) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                  callback.onError(ex);
               }
            });
         }
      }

      protected void attachDebugInfo(String debugInfo) {
         if (debugInfo.length() > 0) {
            debugLog.onAttachDebugInfo(currentImageId, debugInfo);
         }
      }
   }

   private Context context;
   protected Handler handler;
   protected IRecognitionService.Callback callback;
   protected Rect areaOfInterest;
   protected int width;
   protected int height;
   protected int orientation;

   /**
    * Pool of worker buffers free to receive a frame, sized to the worker count in start.
    */
   private ArrayBlockingQueue<ByteBuffer> buffers;

   /**
    * Arrays do not override equals or hashCode, so lookups match only the very same buffer array.
    */
   private ConcurrentHashMap<byte[], BlockingQueue<byte[]>> queuesMap = new ConcurrentHashMap<>();

   private IRecognitionService.DebugLog debugLog;

   private int numberOfThreads = 0;

   protected Object externalLock = new Object();
   protected CyclicBarrier waitAllWorkersBarrier;
   private Worker[] workers;

   /**
    * Changed only inside invalidate, under the instance monitor.
    */
   protected int invalidateCounter = 0;

   private EngineImpl engine;

   CaptureService(Context applicationContext, EngineImpl engine, Callback callback) {
      this.context = applicationContext;
      this.engine = engine;
      // Handler() binds to the calling thread's looper, so errors and reposted stop calls run on
      // the thread that created the service.
      this.handler = new Handler();
      this.callback = callback;
      setDebugLog(null);
   }

   protected abstract Worker doCreateWorker(int index);

   protected EngineImpl getEngine() {
      return engine;
   }

   @Override
   public void setDebugLog(DebugLog debugLog) {
      // A null log is replaced with a no-op implementation, so the rest of the class calls
      // debugLog without null checks.
      if (debugLog == null) {
         this.debugLog = new DebugLog() {
            @Override
            public void onBeginSeries() {

            }

            @Override
            public void onAttachDebugInfo(String imageID, String info) {

            }

            @Override
            public void onEndSeries() {

            }

            @Override
            public String onSaveImageBufferNV21(int width, int height, int orientation, Rect areaOfInterest,
                                                byte[] buffer, int bufferSize) {
               return null;
            }
         };
      } else {
         this.debugLog = debugLog;
      }
   }

   @Override
   public void start(int width, int height, int orientation, Rect areaOfInterest) {
      if (width <= 0 || width > MAX_SIZE) {
         throw new IllegalArgumentException("Illegal width");
      }
      if (height <= 0 || height > MAX_SIZE) {
         throw new IllegalArgumentException("Illegal height");
      }
      if (orientation % 90 != 0) {
         throw new IllegalArgumentException("The orientation of the video frame should be a multiple of 90.");
      }
      // Maps any multiple of 90 into 0..359, e.g. -90 gives ((-90 % 360) + 360) % 360 = 270.
      orientation = ((orientation % 360) + 360) % 360;
      synchronized (externalLock) {
         // Joins the workers of a previous run before the fields they read are replaced.
         stop();

         // A denied INTERNET permission is reported asynchronously through the callback but does
         // not abort the start.
         if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) == PackageManager.PERMISSION_DENIED) {
            handler.post(new Runnable() {
               @Override
               public void run() {
                  callback.onError(new SecurityException(
                        "MITAVIK RTR SDK requires INTERNET permission with the current license. " +
                              "See documentation for details"));
               }
            });
         }

         this.areaOfInterest = copyIntersectAreaOfInterest(areaOfInterest, width, height, orientation);
         this.width = width;
         this.height = height;
         this.orientation = orientation;

         doBeforeStart();

         debugLog.onBeginSeries();

         queuesMap.clear();

         // A thread count of zero means one worker per available processor.
         workers = new Worker[numberOfThreads > 0 ? numberOfThreads : Runtime.getRuntime().availableProcessors()];
         buffers = new ArrayBlockingQueue<>(workers.length);
         // Parties equal the worker count, so the barrier trips only when every worker reaches it.
         waitAllWorkersBarrier = new CyclicBarrier(workers.length);
         updateLanguage = true;

         for (int i = 0; i < workers.length; i++) {
            workers[i] = doCreateWorker(i);
         }
      }
   }

   protected void doBeforeStart() {
      prevImageId = null;
   }

   protected void doBeforeStop() {

   }

   @Override
   public void stop() {
      // A worker thread cannot join itself, so a stop from one is reposted to the handler and runs
      // later on the handler's thread.
      if (workers != null) {
         for (Worker worker : workers) {
            if (worker.isCurrentThread()) {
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

      synchronized (externalLock) {
         if (workers != null) {

            doBeforeStop();

            for (Worker worker : workers) {
               worker.interrupt();
            }

            for (Worker worker : workers) {
               try {
                  worker.join();
               } catch (InterruptedException ignored) {

               }
            }

            // Discards every callback still pending on the handler, including queued error
            // reports.
            handler.removeCallbacksAndMessages(null);

            doOnStop();

            queuesMap.clear();
            workers = null;

            debugLog.onEndSeries();
         }
      }
   }

   protected void doOnStop() {

   }

   @Override
   public void setAreaOfInterest(Rect areaOfInterest) {
      if (areaOfInterest != null &&
            (areaOfInterest.left > areaOfInterest.right ||
            areaOfInterest.top > areaOfInterest.bottom)) {
         throw new IllegalArgumentException("Illegal area of interest");
      }
      this.areaOfInterest = new Rect(areaOfInterest);
      invalidate();
   }

   protected abstract void doInvalidate();

   /**
    * Does nothing while stopped; otherwise the counter and the subclass reaction change together
    * under the instance monitor.
    */
   void invalidate() {
      if (workers != null) {
         synchronized (this) {
            invalidateCounter++;
            doInvalidate();
         }
      }
   }

   @Override
   public void submitRequestedFrame(byte[] buffer) {
      if (workers != null) {
         BlockingQueue<byte[]> queue = queuesMap.get(buffer);
         if (queue != null) {
            queue.offer(buffer);
         } else {
            Log.w("RecognitionService",
                  "You must fill in and pass to the 'submitRequestedFrame' the same buffer, " +
                        "which was provided in the 'onRequestLatestFrame' call");
         }
      }
   }

   @Override
   public void submitFrame(Image image) {
      if (workers != null) {
         if (image.getFormat() != ImageFormat.YUV_420_888) {
            callback.onError(new IllegalArgumentException("Only YUV420_888 image is supported"));
            return;
         }

         // poll does not wait: when no worker buffer is free the frame is skipped.
         ByteBuffer frameBuffer = buffers.poll();

         if (frameBuffer != null) {
            // Native code fills the pooled buffer from the three planes; the last argument is the
            // Y plane size in pixels.
            nativeFillBufferFromYUV(frameBuffer,
                  image.getPlanes()[0].getBuffer(),
                  image.getPlanes()[1].getBuffer(),
                  image.getPlanes()[2].getBuffer(),
                  image.getWidth() * image.getHeight());

            // Wakes the worker that owns this buffer.
            queuesMap.get(frameBuffer.array()).offer(frameBuffer.array());
         }
      }
   }

   @Override
   public int getProcessingThreadsCount() {
      return numberOfThreads;
   }

   @Override
   public void setProcessingThreadsCount(int threadsCount) {
      // Zero selects the processor-count default; the value takes effect on the next start.
      if (threadsCount < 0 || threadsCount > 64) {
         throw new IllegalArgumentException("EXPECTED threadsCount >= 0 AND threadsCount <= 64");
      }
      this.numberOfThreads = threadsCount;
   }

   @Override
   public void setNamedProperty(String propertyName, Object value) {
      if (propertyName == null) {
         throw new IllegalArgumentException("Argument 'name' is null");
      }

      // No property name is accepted, so every non-null name throws.
      switch (propertyName) {
         default:
            throw new IllegalArgumentException("Unknown property name");
      }
   }

   @Override
   public IRecognitionService.ExtendedSettings getExtendedSettings() {
      return this;
   }

   private native void nativeFillBufferFromYUV(ByteBuffer buffer, ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int frameSize);
}
