/*
 * Lists the data-capture profiles, each pairing a string id, a display name and a frame-merger
 * document type, with lookups from id or type back to a profile. Both lookups scan the constants
 * in declaration order and return the first match, or null when none matches.
 */
package com.mitavik.mobile.rtr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.ocr4.FrameMerger;

enum DataCaptureProfile {
    /**
     * Its id is the only profile value the data-capture setProfile accepts and the only one its
     * extraction processes.
     */
    BUSINESS_CARDS("BusinessCards", "Business Cards", FrameMerger.DataCaptureDocumentType.BCR),
    INDEXES("INDEXES", "Indexes", FrameMerger.DataCaptureDocumentType.FieldsByIndex),
    PASSPORT_RU("Passport_RU", "\u041f\u0430\u0441\u043f\u043e\u0440\u0442 \u0433\u0440\u0430\u0436\u0434\u0430\u043d\u0438\u043d\u0430 \u0420\u0424", FrameMerger.DataCaptureDocumentType.Passport_RU),
    PASSPORT_RU_TOP("Passport_RU_Top", "\u041f\u0430\u0441\u043f\u043e\u0440\u0442 \u0433\u0440\u0430\u0436\u0434\u0430\u043d\u0438\u043d\u0430 \u0420\u0424: \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 2", FrameMerger.DataCaptureDocumentType.Passport_RU_Top),
    PASSPORT_RU_BOTTOM("Passport_RU_Bottom", "\u041f\u0430\u0441\u043f\u043e\u0440\u0442 \u0433\u0440\u0430\u0436\u0434\u0430\u043d\u0438\u043d\u0430 \u0420\u0424: \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430 3", FrameMerger.DataCaptureDocumentType.Passport_RU_Bottom),
    IBAN("IBAN", "IBAN", FrameMerger.DataCaptureDocumentType.IBAN),
    MRZ("MRZ", "MRZ of passport", FrameMerger.DataCaptureDocumentType.MRZ),
    DRIVER_LICENSE_RU("DriverLicense_RU", "\u0412\u043e\u0434\u0438\u0442\u0435\u043b\u044c\u0441\u043a\u043e\u0435 \u0443\u0434\u043e\u0441\u0442\u043e\u0432\u0435\u0440\u0435\u043d\u0438\u0435 \u0420\u0424", FrameMerger.DataCaptureDocumentType.DriverLicense_RU_New),
    CUSTOM("CUSTOM", "Custom", FrameMerger.DataCaptureDocumentType.Custom);

    @NonNull
    private final String id;

    @NonNull
    private final String name;

    /**
     * Every constant passes a type, which getProfileForType dereferences.
     */
    private final FrameMerger.DataCaptureDocumentType type;

    DataCaptureProfile(@NonNull String id, @NonNull String name, FrameMerger.DataCaptureDocumentType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public FrameMerger.DataCaptureDocumentType getType() {
        return type;
    }

    @Nullable
    public static DataCaptureProfile getProfileForId(@Nullable String id) {
        for (DataCaptureProfile profile : values()) {
            // Compares from the constant's side, so a null id finds nothing and null is returned
            // rather than an exception.
            if (profile.id.equals(id)) {
                return profile;
            }
        }
        return null;
    }


    @Nullable
    public static DataCaptureProfile getProfileForType(@Nullable FrameMerger.DataCaptureDocumentType type) {
        for (DataCaptureProfile profile : values()) {
            // A null type likewise returns null; each constant has a different type, so at most
            // one profile matches.
            if (profile.type.equals(type)) {
                return profile;
            }
        }
        return null;
    }
}
