/*
 * Feeds camera frames from the capture base class into a native image-capture service and reports
 * each frame's status, plus a result image once the native side says one is ready, to the callback
 * on the handler. Setters store document size, aspect ratio bounds or a named property, then call
 * invalidate. Each worker compares its copy of the outer invalidateCounter with the current one.
 * On a mismatch, all workers meet at a barrier, and under the service lock one of them closes the
 * old native state and initializes a new one from the stored settings. Stopping the service closes
 * the native state so the next start builds it again.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteBuffer;

class ImageCaptureService extends CaptureService implements IImageCaptureService, IImageCaptureService.ExtendedSettings {

    /**
     * Constant order matters: Status maps the native integer with values()[n], so 0 is idle, 1
     * capturing and 2 result ready; an out-of-range value throws ArrayIndexOutOfBoundsException.
     */
    enum TCaptureState { CS_Idle, CS_Capture, CS_ResultReady };
    
    private Context context;
    /**
     * Volatile because workers read it outside the lock at the top of every frame.
     */
    private volatile boolean nativeImageCaptureServiceInitialized = false;
    // Set while a native service is open: the flag above is also cleared to ask for a rebuild.
    private boolean nativeImageCaptureServiceOpen = false;

    /**
     * Zero means no document size; requireDocumentEdges and aspectRatio treat zero as unset.
     */
    private float documentWidth = 0.0f;
    private float documentHeight = 0.0f;
    private boolean enableMetricsCalculationForBestImages = true;
    
    /**
     * Zero means unset; these are checked only when a worker rebuilds native state, so a bad value
     * reaches the callback as an error, not as a setter exception.
     */
    private float aspectRatioMin;
    private float aspectRatioMax;

    ImageCaptureService(Context context, EngineImpl engine, IRecognitionService.Callback callback) {
        super(context, engine, callback);
        this.context = context;
    }
    
    @Override
    public void setDocumentSize(float width, float height) {
        // Both values must be zero, or both positive: (0, 0) clears the size, while (0, 5) and
        // (-1, -1) throw, as does NaN, which fails the > 0 test.
        if (width != 0 || height != 0) {
            if (!(width > 0 && height > 0)) {
                throw new IllegalArgumentException("Document size must be zero or positive numbers.");
            }
        }

    	this.documentWidth = width;
    	this.documentHeight = height;
    	invalidate();
    }

    @Override
	public void setAspectRatioMin(float aspectRatio) {
        this.aspectRatioMin = aspectRatio;
        invalidate();
	}

    @Override
	public void setAspectRatioMax(float aspectRatio) {
        this.aspectRatioMax = aspectRatio;
        invalidate();
	}

    @Override
    protected Worker doCreateWorker(int index) {
        return new ImageCaptureService.Worker(index);
    }

    @Override
    protected void doBeforeStart() {
    }

    @Override
    protected void doOnStop() {
        // Clearing the initialized flag here makes the first worker of the next run initialize
        // again.
        releaseNativeImageCaptureService();
    }

    @Override
    protected void doInvalidate() {
    }

    private void releaseNativeImageCaptureService() {
        // Close is called only if an initialize succeeded since the last close, but the
        // initialized flag is cleared either way.
        if (nativeImageCaptureServiceOpen) {
            this.nativeImageCaptureServiceClose();
            nativeImageCaptureServiceOpen = false;
        }
        nativeImageCaptureServiceInitialized = false;
    }

    /**
     * Block types 0 and 1 become Text with their quality; any other type becomes Unknown and its
     * raw type goes in the quality slot. Null input gives null, and an empty array gives an empty
     * array.
     */
    static QualityAssessmentForOcrBlock[] toExternal(Status.Block[] blocks) {
        QualityAssessmentForOcrBlock[] externalBlocks = null;
        if (blocks != null) {
            externalBlocks = new QualityAssessmentForOcrBlock[blocks.length];
            for (int i = 0; i < blocks.length; i++) {
                ImageCaptureService.Status.Block block = blocks[i];
                switch (block.Type) {
                case 0:
                case 1:
                    externalBlocks[i] = new QualityAssessmentForOcrBlock(QualityAssessmentForOcrBlockType.Text,
                                                                                      block.Quality,
                                                                                      block.Rect);
                    break;
                default:
                    externalBlocks[i] = new QualityAssessmentForOcrBlock(QualityAssessmentForOcrBlockType.Unknown,
                                                                                      block.Type,
                                                                                      block.Rect);
                    break;
                }
            }
        }
        return externalBlocks;
    }

    /**
     * External objects are built on the worker thread and only the callback call is posted to the
     * handler; with no result status the callback gets a null result.
     */
    private void postOnProcessed(final Status status, Status resultStatus, ByteBuffer buffer) {
        if (this.callback != null) {
            final IImageCaptureService.Callback imageCallback = (IImageCaptureService.Callback) this.callback;
            final IImageCaptureService.Status externalStatus = new IImageCaptureService.Status(new Point(status.DeltaX, status.DeltaY), status.ImageQuality, status.DocumentEdges, toExternal(status.Blocks));
            final IImageCaptureService.Result externalResult = resultStatus != null ? new IImageCaptureService.Result(buffer, width, height,
                            resultStatus.DocumentEdges, documentWidth, documentHeight, toExternal(resultStatus.Blocks)) : null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    imageCallback.onFrameProcessed(externalStatus, externalResult);
                }
            });
        }
    }

    static final class Status {
        public final TCaptureState CaptureState;
        public final int DeltaX; 
        public final int DeltaY;
        public final int ImageQuality;
        public final Point[] DocumentEdges;
        public final Block[] Blocks;
        public final float IsSuitableForOcr;

        Status(int captureState, int deltaX, int deltaY, int imageQuality, float isSuitableForOCR,
               int documentBorderPoint1_x, int documentBorderPoint1_y,
               int documentBorderPoint2_x, int documentBorderPoint2_y,
               int documentBorderPoint3_x, int documentBorderPoint3_y,
               int documentBorderPoint4_x, int documentBorderPoint4_y,
               int blocksCount) {

            CaptureState = TCaptureState.values()[captureState];
            DeltaX = deltaX;
            DeltaY = deltaY;
            ImageQuality = imageQuality;
            IsSuitableForOcr = isSuitableForOCR;

            // Only the x coordinates are tested: four corners whose x values are all 0 give null
            // edges even when their y values differ.
            if (documentBorderPoint1_x != 0 ||
                documentBorderPoint2_x != 0 ||
                documentBorderPoint3_x != 0 ||
                documentBorderPoint4_x != 0) {
                DocumentEdges = new Point[4];
                DocumentEdges[0] = new Point(documentBorderPoint1_x, documentBorderPoint1_y);
                DocumentEdges[1] = new Point(documentBorderPoint2_x, documentBorderPoint2_y);
                DocumentEdges[2] = new Point(documentBorderPoint3_x, documentBorderPoint3_y);
                DocumentEdges[3] = new Point(documentBorderPoint4_x, documentBorderPoint4_y);
            } else {
                DocumentEdges = null;
            }
            // A count of zero or less gives null, so AddBlock may only be used when blocksCount
            // was positive and with an index below it.
            Blocks = blocksCount > 0 ? new Block[blocksCount] : null;
        }

        void AddBlock(int index, int type, int quality, int rect_left, int rect_top, int rect_right, int rect_bottom) {
            Blocks[index] = new Block(type, new Rect(rect_left, rect_top, rect_right, rect_bottom), quality);            
        }

        public final class Block {
            final int Type;
            final Rect Rect;
            final int Quality;
            
            /**
             * The third argument is stored as the block's quality.
             */
            Block(int type, Rect rect, int minFocusResult) {
                this.Type = type;
                this.Rect = rect;
                this.Quality = minFocusResult;               
            }
        }
    }


    native void nativeImageCaptureServiceInitialize(final Context context, int orientation,
            int areaOfInterest_left, int areaOfInterest_top, int areaOfInterest_right, int areaOfInterest_bottom,
            boolean isDocumentBorderRequired, float documentWidth, float documentHeight,
            boolean enableMetricsCalculationForBestImages,
            float aspectRatioMin, float aspectRatioMax);

    native Status nativeImageCaptureServiceAddImage(ByteBuffer buffer, int offset, int width, int height);
    native Status nativeImageCaptureServiceGetResult(ByteBuffer buffer, int offset, int width, int height);
    native void nativeImageCaptureServiceClose();

    /**
     * Closing is just stopping, which releases the native state through doOnStop.
     */
    void close() {
        stop();
    }

    class Worker extends CaptureService.Worker {

    	/**
    	 * Worker's copy of the outer counter from its last rebuild check; the initialized flag,
    	 * which starts false, forces the first check anyway.
    	 */
    	private int invalidateCounter = 0;

		Worker(int cameraId) {
            super(cameraId);
        }

		void checkArguments() throws Exception {
			// Each bound must be 0 (unset) or at least 1, and a nonzero max may not be below min:
			// min 0.5 throws, min 1.5 with max 1.2 throws, min 1.5 with max 0 passes.
			if ((aspectRatioMin < 1 && aspectRatioMin != 0) || (aspectRatioMax < 1 && aspectRatioMax != 0))
				throw new IllegalArgumentException("Arguments must be greater than or equal to 1.0 or 0.0");
			if (aspectRatioMax < aspectRatioMin && aspectRatioMax != 0)
				throw new IllegalArgumentException("Aspect max value must be greater than or equal to min value");
		}

		/**
		 * Edges are needed when both document sides are set or either aspect bound is set.
		 */
		boolean requireDocumentEdges() {
			if (documentWidth != 0 && documentHeight != 0)
				return true;
			if (aspectRatioMin != 0 || aspectRatioMax != 0)
				return true;
			return false;
		}

    	/**
    	 * With no bounds, a document of 85.6 by 54 gives min = max = 85.6 / 54 ≈ 1.585 whatever
    	 * its orientation. Max 2 alone gives (1, 2), min 1.3 alone gives (1.3, Float.MAX_VALUE),
    	 * and neither bounds nor size gives (0, 0).
    	 */
    	AspectRatio aspectRatio() {
    		float min = aspectRatioMin;
    		float max = aspectRatioMax;
    		if (min == 0 && max == 0) {
                if (documentWidth != 0 && documentHeight != 0 && documentWidth != Float.MAX_VALUE && documentHeight != Float.MAX_VALUE) {
                	float short_edge;
                	float long_edge;
                	if (documentHeight > documentWidth) {
                		short_edge = documentWidth;
                		long_edge = documentHeight;
                	} else {
                		short_edge = documentHeight;
                		long_edge = documentWidth;
                	}
                    max = min = long_edge / short_edge;
                }
    		} else {
	    		if (min == 0) {
	    			if (max != 0) {
	    				min = 1;
	    			}
	    		} else {
	    			if (max == 0) {
	    				max = Float.MAX_VALUE;
	    			}
	    		}
    		}
			return new AspectRatio(min, max);
    	}

    	@Override
        protected void doWork() throws Exception {
            // Errors are reported and processing goes on until the worker is interrupted
            while (true) {
                try {
                    while (true) {
                        checkIsInterrupted();
                        // A worker rebuilds when nothing is initialized or its invalidate count is
                        // stale. The flag is cleared before the barrier so every worker stops
                        // feeding frames to the old native state. Under the lock, only the first
                        // worker to enter closes the old state and initializes; the others find the
                        // flag set and just copy the counter.
                        if (!nativeImageCaptureServiceInitialized || this.invalidateCounter != ImageCaptureService.this.invalidateCounter) {
                            nativeImageCaptureServiceInitialized = false;
                            waitAllWorkersBarrier.await();
                            synchronized(ImageCaptureService.this) {
                                if (!nativeImageCaptureServiceInitialized) {
                                    // Close and initialize both run under the service lock, so two
                                    // workers never touch the native state at once during a
                                    // rebuild.
                                    releaseNativeImageCaptureService();
                                    if (!nativeImageCaptureServiceInitialized) {
                                        // If this throws, the flag stays false, the error is
                                        // reported below and the next pass tries the rebuild
                                        // again.
                                        checkArguments();
                                        boolean requireDocumentEdges = requireDocumentEdges();
                                        AspectRatio ar = aspectRatio();
                                        float min = ar.min;
                                        float max = ar.max;
                                        if (areaOfInterest != null) {
                                            nativeImageCaptureServiceInitialize(context, orientation,
                                            		areaOfInterest.left, areaOfInterest.top, areaOfInterest.right, areaOfInterest.bottom,
                                                    requireDocumentEdges, documentWidth, documentHeight,
                                                    enableMetricsCalculationForBestImages, min, max);
                                        } else {
                                            // Without an area of interest, orientation and all
                                            // four area edges are passed as zero.
                                            nativeImageCaptureServiceInitialize(context, 0,
                                            		0, 0, 0, 0,
                                                    requireDocumentEdges, documentWidth, documentHeight,
                                                    enableMetricsCalculationForBestImages, min, max);
                                        }                       	
                                        nativeImageCaptureServiceInitialized = true;
                                        nativeImageCaptureServiceOpen = true;
                                    }
                                }
                                // Every worker records the counter, including those that found the
                                // state already rebuilt.
                                invalidateCounter = ImageCaptureService.this.invalidateCounter;
                            }
                        }

                        checkIsInterrupted();
                        // Interrupt checks around the blocking fetch let a stop end the worker
                        // before a frame reaches native code.
                        ByteBuffer buffer = getNextBuffer(true);
                        checkIsInterrupted();

                        Status status = nativeImageCaptureServiceAddImage(buffer, buffer.arrayOffset(), width, height);
                        // Only when the native side reports a ready result is a new frame-sized
                        // buffer allocated and filled with the result image.
                        if (status.CaptureState == TCaptureState.CS_ResultReady) {
                            ByteBuffer result_buffer = allocateNewImageBuffer(width, height);
                            Status result_status = nativeImageCaptureServiceGetResult(result_buffer, result_buffer.arrayOffset(), width, height);
                            postOnProcessed(status, result_status, result_buffer);
                        } else {
                            postOnProcessed(status, null, null);
                        }
                    }
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    // Errors during a stop end the worker silently; otherwise the error is
                    // reported and the outer loop starts again.
                    if (!isInterrupted()) {
                        postOnError(e);
                        continue;
                    }
                }
                return;
            }
        }

		/**
		 * Holds the bounds chosen by aspectRatio for the native initialize call.
		 */
		class AspectRatio {
			AspectRatio(float min, float max) {
				this.min = min;
				this.max = max;
			}

			float min;
			float max;
		}
    }

	@Override
	public void setNamedProperty(String name, Object value) {
		// The value is cast to Boolean, so a value of another type throws ClassCastException and
		// null throws on unboxing. No invalidate is called, so the change waits for the next
		// rebuild.
		if (name != null && name.equals("EnableMetricsCalculationForBestImages")) {
			enableMetricsCalculationForBestImages = (Boolean)value;
		} else {
			super.setNamedProperty(name, value);
		}
	}
	
	@Override
	public IImageCaptureService.ExtendedSettings getExtendedSettings() {
		// Returns itself, since this class implements the extended settings interface.
		return this;
	}

}
