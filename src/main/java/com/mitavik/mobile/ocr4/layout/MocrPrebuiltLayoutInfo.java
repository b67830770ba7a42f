package com.mitavik.mobile.ocr4.layout;

/** Early word information that the engine reports during a recognition. */
public final class MocrPrebuiltLayoutInfo {
}
