package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.rtr.Engine.LicenseException;

/**
 * Creates its recognition context on construction and registers nothing itself: the Engine
 * keeps the list of holders, and close takes this one off it.
 */
public class RecognitionContextHolderImpl implements RecognitionContextHolder {
    private RecognitionContext _context;

    RecognitionContextHolderImpl() throws LicenseException {
        _context = RecognitionContext.createInstance();
    }

    /** Null when the native context could not be created, or after close. */
    RecognitionContext getContext() {
        return _context;
    }

    @Override
    public void close() {
        RecognitionContext context;
        // The context is taken and cleared under the lock, so of two close calls only one receives
        // it and the other passes null on.
        synchronized (this) {
            context = _context;
            _context = null;
        }
        RecognitionContext.destroyInstance(context);
        // When no Engine is left there is no holder list to leave.
        Engine engine = Engine.getInstance();
        if (engine != null) {
            engine.removeContextHolder(this);
        }
    }
}
