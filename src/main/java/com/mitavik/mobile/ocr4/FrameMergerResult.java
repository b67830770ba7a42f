package com.mitavik.mobile.ocr4;

import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;

/** What a frame merger holds after the frames so far, and how settled it is. */
public class FrameMergerResult {
    public enum MergeConfidenceStatus {
        MCS_NotReady,
        MCS_Tentative,
        MCS_Stable
    }

    /**
     * Not final and package-private, unlike the other fields, so code in this package can replace
     * the areas after construction.
     */
    MocrTextAreasOnPhoto _areas;
    private final MergeConfidenceStatus _status;
    private final FrameMerger.DataCaptureDocumentType _documentType;

    /**
     * areas may be null when nothing has been merged yet.
     */
    public FrameMergerResult(MocrTextAreasOnPhoto areas, MergeConfidenceStatus status, FrameMerger.DataCaptureDocumentType documentType) {
        _areas = areas;
        _status = status;
        _documentType = documentType;
    }

    /** Null when nothing is merged yet. */
    public MocrTextAreasOnPhoto getAreasOnPhoto() {
        return _areas;
    }

    public MergeConfidenceStatus getStatus() {
        return _status;
    }

    public FrameMerger.DataCaptureDocumentType getDataCaptureDocumentType() {
        return _documentType;
    }
}
