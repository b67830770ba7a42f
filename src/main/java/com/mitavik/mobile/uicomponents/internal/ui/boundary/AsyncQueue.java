/*
 * Runs subclass message handling on a background HandlerThread that is created on first use. post
 * and postDelayed start the thread when none exists and send the message to a Handler whose
 * handleMessage calls doInBackground on that thread. removeMessage and shutdown act only when a
 * handler exists. shutdown drops queued work, quits the looper and clears both references, so a
 * later post starts a fresh thread. A ReentrantLock guards every read and write of the thread and
 * handler fields.
 */
package com.mitavik.mobile.uicomponents.internal.ui.boundary;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.concurrent.locks.ReentrantLock;

/**
 * It is used to process messages in background thread.
 * Descendant class should override {@link #doInBackground(Message)} method
 * to process message and call {@link #postDelayed(Message, long)}
 * or {@link #post(Message)} to add message to queue.
 */
abstract class AsyncQueue {
    @NonNull
    private final String mThreadName;
    @NonNull
    private final ReentrantLock mReentrantLock = new ReentrantLock();
    private HandlerThread mThread;
    /**
     * Null means no thread is running; when non-null, mThread is also set.
     */
    private Handler mBackgroundHandler;

    /**
     * Create the queue.
     *
     * @param threadName Thread name.
     */
    public AsyncQueue(@NonNull final String threadName) {
        super();
        mThreadName = threadName;
    }

    public void postDelayed(@NonNull final Message message, final long delayMillis) {
        try {
            mReentrantLock.lock();
            startThreadIfNeeded();
            mBackgroundHandler.sendMessageDelayed(message, delayMillis);
        } finally {
            mReentrantLock.unlock();
        }
    }

    public void removeMessage(final int messageCode) {
        try {
            mReentrantLock.lock();
            if (mBackgroundHandler != null) {
                // Before the first post the handler is null and the call does nothing.
                mBackgroundHandler.removeMessages(messageCode);
            }
        } finally {
            mReentrantLock.unlock();
        }
    }

    public void post(@NonNull final Message message) {
        postDelayed(message, 0);
    }

    private void startThreadIfNeeded() {
        if (mBackgroundHandler == null) {
            mThread = new HandlerThread(mThreadName, Process.THREAD_PRIORITY_BACKGROUND);
            mThread.start();
            // getLooper waits until the started thread has prepared its looper, so the handler can
            // be bound immediately.
            mBackgroundHandler = new Handler(mThread.getLooper()) {
                @Override
                public void handleMessage(@NonNull final Message msg) {
                    doInBackground(msg);
                }
            };
        }
    }

    /**
     * Process message.
     *
     * @param message Message.
     */
    @WorkerThread
    public abstract void doInBackground(@NonNull final Message message);

    /**
     * Stop deliver messages.
     */
    public void shutdown() {
        try {
            mReentrantLock.lock();
            stopThreadAndCancelMessagesIfNeeded();
        } finally {
            mReentrantLock.unlock();
        }
    }

    private void stopThreadAndCancelMessagesIfNeeded() {
        if (mBackgroundHandler != null) {
            // A null token removes every pending message and callback, so nothing still queued is
            // delivered after shutdown.
            mBackgroundHandler.removeCallbacksAndMessages(null);
            mThread.quit();
            // Clearing both fields lets startThreadIfNeeded create a new thread on the next post.
            mThread = null;
            mBackgroundHandler = null;
        }
    }
}
