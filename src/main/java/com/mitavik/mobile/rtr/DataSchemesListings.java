/*
 * Builds the DataScheme arrays that describe which fields a capture profile produces. The two
 * package-visible overloads resolve a DataCaptureProfile from an id or a document type. Business
 * cards then take a separate path that adds nested component fields. Every other profile gets a
 * flat list from getTagsForProfile, whose tags are named through
 * DataCaptureUtils.getDataFieldIdName using the profile's document type. Each call returns a
 * one-element array holding a newly built scheme, with no caching. CUSTOM and INDEXES yield a
 * scheme whose field array is null, while an unresolvable profile or tag throws.
 */
package com.mitavik.mobile.rtr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.ocr4.FrameMerger;

/**
 * Utility class that provides {@link DataCapture.DataScheme}s for different document types
 */
class DataSchemesListings {
    /**
     * Private constructor: the class only holds static helpers.
     */
    private DataSchemesListings() {
    }

    /**
     * Any id for which getProfileForId returns null makes this throw, so callers get an exception
     * rather than an empty array for an unknown profile.
     */
    static DataCapture.DataScheme[] getDataSchemesForProfile(@Nullable String profileId) {
        DataCaptureProfile profile = DataCaptureProfile.getProfileForId(profileId);
        if (profile == null) {
            throw new IllegalArgumentException("Cannot resolve schemes for profile");
        }
        return getDataSchemesForProfile(profile);
    }

    /**
     * Same contract as the id overload, keyed by document type instead.
     */
    static DataCapture.DataScheme[] getDataSchemesForProfile(@Nullable FrameMerger.DataCaptureDocumentType type) {
        DataCaptureProfile profile = DataCaptureProfile.getProfileForType(type);
        if (profile == null) {
            throw new IllegalArgumentException("Cannot resolve schemes for profile");
        }
        return getDataSchemesForProfile(profile);
    }

    /**
     * Business cards must be routed away here because getTagsForProfile throws for BUSINESS_CARDS;
     * sending them down the non-BCR path would make every business-card request fail.
     */
    private static DataCapture.DataScheme[] getDataSchemesForProfile(@NonNull DataCaptureProfile profile) {
        return (profile == DataCaptureProfile.BUSINESS_CARDS) ? getDataSchemesForBcr() : getDataSchemesForNonBcrProfile(profile);
    }

    private static DataCapture.DataScheme[] getDataSchemesForBcr() {
        DataCapture.DataFieldInfo[] dataFields = getDataFieldsInfoForBcr();
        return new DataCapture.DataScheme[]{new DataCapture.DataScheme(DataCaptureProfile.BUSINESS_CARDS.getId(), DataCaptureProfile.BUSINESS_CARDS.getName(), dataFields)};
    }

    /**
     * Ten top-level fields, and array order becomes the order of DataFieldInfo entries in the
     * scheme. Each tag must be one getBcrDataFieldIdName handles, otherwise building the scheme
     * throws IllegalArgumentException.
     */
    private static DataCapture.DataFieldInfo[] getDataFieldsInfoForBcr() {
        FrameMerger.DataCaptureFieldTag[] dataFieldTags = new FrameMerger.DataCaptureFieldTag[]{
                FrameMerger.DataCaptureFieldTag.BCR_Phone,
                FrameMerger.DataCaptureFieldTag.BCR_Fax,
                FrameMerger.DataCaptureFieldTag.BCR_Mobile,
                FrameMerger.DataCaptureFieldTag.BCR_Email,
                FrameMerger.DataCaptureFieldTag.BCR_Web,
                FrameMerger.DataCaptureFieldTag.BCR_Address,
                FrameMerger.DataCaptureFieldTag.BCR_Name,
                FrameMerger.DataCaptureFieldTag.BCR_Company,
                FrameMerger.DataCaptureFieldTag.BCR_Job,
                FrameMerger.DataCaptureFieldTag.BCR_Text,
        };

        DataCapture.DataFieldInfo[] dataFieldsInfo = new DataCapture.DataFieldInfo[dataFieldTags.length];
        for (int i = 0; i < dataFieldTags.length; i++) {
            FrameMerger.DataCaptureFieldTag tag = dataFieldTags[i];
            DataCaptureUtils.NamedId idName = DataCaptureUtils.getBcrDataFieldIdName(tag);
            // Null for email, web, company and text, which have no components, so those entries
            // carry null children.
            DataCapture.DataFieldInfo[] dataFieldInfoComponentsInfo = getDataFieldInfoComponentsInfoForBcr(tag);
            dataFieldsInfo[i] = new DataCapture.DataFieldInfo(idName.Id, idName.Name, dataFieldInfoComponentsInfo);
        }
        return dataFieldsInfo;
    }

    /**
     * Builds child entries that themselves get null children, so business-card nesting is at most
     * two levels deep. Example: BCR_Job gives [("JobPosition", "Job Position"), ("JobDepartment",
     * "Job Department")].
     */
    @Nullable
    private static DataCapture.DataFieldInfo[] getDataFieldInfoComponentsInfoForBcr(FrameMerger.DataCaptureFieldTag fieldTag) {
        FrameMerger.DataCaptureFieldTag[] componentTags = getBcrComponentTagsForFieldTag(fieldTag);
        if (componentTags == null) {
            return null;
        }
        DataCapture.DataFieldInfo[] result = new DataCapture.DataFieldInfo[componentTags.length];
        for (int i = 0; i < componentTags.length; i++) {
            DataCaptureUtils.NamedId idName = DataCaptureUtils.getBcrComponentIdName(componentTags[i]);
            result[i] = new DataCapture.DataFieldInfo(idName.Id, idName.Name, null);
        }
        return result;
    }

    /**
     * Fax and mobile reuse the BCR_Phone_* component tags. Because getBcrComponentIdName maps all
     * three families to the same ids, all three fields get identical component lists. Name has six
     * components including Title and Degree, address has five and job has two.
     */
    @Nullable
    private static FrameMerger.DataCaptureFieldTag[] getBcrComponentTagsForFieldTag(FrameMerger.DataCaptureFieldTag tag) {
        switch (tag) {
            case BCR_Phone:
            case BCR_Fax:
            case BCR_Mobile:
                return new FrameMerger.DataCaptureFieldTag[]{
                        FrameMerger.DataCaptureFieldTag.BCR_Phone_Prefix,
                        FrameMerger.DataCaptureFieldTag.BCR_Phone_CountryCode,
                        FrameMerger.DataCaptureFieldTag.BCR_Phone_Code,
                        FrameMerger.DataCaptureFieldTag.BCR_Phone_Body,
                        FrameMerger.DataCaptureFieldTag.BCR_Phone_Extension
                };
            case BCR_Name:
                return new FrameMerger.DataCaptureFieldTag[]{
                        FrameMerger.DataCaptureFieldTag.BCR_FirstName,
                        FrameMerger.DataCaptureFieldTag.BCR_MiddleName,
                        FrameMerger.DataCaptureFieldTag.BCR_LastName,
                        FrameMerger.DataCaptureFieldTag.BCR_ExtraName,
                        FrameMerger.DataCaptureFieldTag.BCR_Title,
                        FrameMerger.DataCaptureFieldTag.BCR_Degree
                };
            case BCR_Address:
                return new FrameMerger.DataCaptureFieldTag[]{
                        FrameMerger.DataCaptureFieldTag.BCR_ZipCode,
                        FrameMerger.DataCaptureFieldTag.BCR_Country,
                        FrameMerger.DataCaptureFieldTag.BCR_City,
                        FrameMerger.DataCaptureFieldTag.BCR_StreetAddress,
                        FrameMerger.DataCaptureFieldTag.BCR_Region
                };
            case BCR_Job:
                return new FrameMerger.DataCaptureFieldTag[]{
                        FrameMerger.DataCaptureFieldTag.BCR_JobPosition,
                        FrameMerger.DataCaptureFieldTag.BCR_JobDepartment
                };
            default:
                return null;
        }
    }

    /**
     * Same one-element shape as the business-card scheme, but with a flat field list.
     */
    private static DataCapture.DataScheme[] getDataSchemesForNonBcrProfile(@NonNull DataCaptureProfile profile) {
        DataCapture.DataFieldInfo[] dataFields = getDataFieldInfoForProfile(profile);
        return new DataCapture.DataScheme[]{new DataCapture.DataScheme(profile.getId(), profile.getName(), dataFields)};
    }

    @Nullable
    private static DataCapture.DataFieldInfo[] getDataFieldInfoForProfile(@NonNull DataCaptureProfile profile) {
        // The profile's own document type selects the resolver, so every tag listed for a profile
        // must be known to that type's resolver or getDataFieldInfo throws.
        return getDataFieldInfo(profile.getType(), getTagsForProfile(profile));
    }

    /**
     * Full, top and bottom passport profiles share the same eleven-tag list. CUSTOM and INDEXES
     * return null, meaning no fixed field set, which propagates as a null field array in the
     * scheme.
     */
    @Nullable
    private static FrameMerger.DataCaptureFieldTag[] getTagsForProfile(@NonNull DataCaptureProfile profile) {
        switch (profile) {
            case PASSPORT_RU_TOP:
            case PASSPORT_RU_BOTTOM:
            case PASSPORT_RU:
                return new FrameMerger.DataCaptureFieldTag[]{
                        FrameMerger.DataCaptureFieldTag.Passport_RU_LastName,
                        FrameMerger.DataCaptureFieldTag.Passport_RU_FirstName,
                        FrameMerger.DataCaptureFieldTag.Passport_RU_MiddleName,
                        FrameMerger.DataCaptureFieldTag.Passport_RU_Sex,
                        FrameMerger.DataCaptureFieldTag.Passport_RU_DateOfBirth,
                        FrameMerger.DataCaptureFieldTag.Passport_RU_PlaceOfBirth,
                        FrameMerger.DataCaptureFieldTag.Passport_RU_Number,
                        FrameMerger.DataCaptureFieldTag.Passport_RU_Series,
                        FrameMerger.DataCaptureFieldTag.Passport_RU_DateOfIssue,
                        FrameMerger.DataCaptureFieldTag.Passport_RU_DepartmentCode,
                        FrameMerger.DataCaptureFieldTag.Passport_RU_IssuedBy
                };
            case DRIVER_LICENSE_RU:
                return new FrameMerger.DataCaptureFieldTag[]{
                        FrameMerger.DataCaptureFieldTag.DriverLicense_RU_New_LastName,
                        FrameMerger.DataCaptureFieldTag.DriverLicense_RU_New_GivenName,
                        FrameMerger.DataCaptureFieldTag.DriverLicense_RU_New_BirthDate,
                        FrameMerger.DataCaptureFieldTag.DriverLicense_RU_New_BirthPlace,
                        FrameMerger.DataCaptureFieldTag.DriverLicense_RU_New_IssuingDate,
                        FrameMerger.DataCaptureFieldTag.DriverLicense_RU_New_ExpiryDate,
                        FrameMerger.DataCaptureFieldTag.DriverLicense_RU_New_IssuingPlace,
                        FrameMerger.DataCaptureFieldTag.DriverLicense_RU_New_DocumentNumber,
                        FrameMerger.DataCaptureFieldTag.DriverLicense_RU_New_RegistrationPlace
                };
            case MRZ:
                return new FrameMerger.DataCaptureFieldTag[]{
                        FrameMerger.DataCaptureFieldTag.MRZ_DocumentType,
                        FrameMerger.DataCaptureFieldTag.MRZ_DocumentSubtype,
                        FrameMerger.DataCaptureFieldTag.MRZ_IssuingCountry,
                        FrameMerger.DataCaptureFieldTag.MRZ_LastName,
                        FrameMerger.DataCaptureFieldTag.MRZ_GivenName,
                        FrameMerger.DataCaptureFieldTag.MRZ_DocumentNumber,
                        FrameMerger.DataCaptureFieldTag.MRZ_Nationality,
                        FrameMerger.DataCaptureFieldTag.MRZ_BirthDate,
                        FrameMerger.DataCaptureFieldTag.MRZ_Sex,
                        FrameMerger.DataCaptureFieldTag.MRZ_ExpiryDate,
                        FrameMerger.DataCaptureFieldTag.MRZ_PersonalNumber,
                        FrameMerger.DataCaptureFieldTag.MRZ_OptionalData
                };
            case IBAN:
                return new FrameMerger.DataCaptureFieldTag[]{
                        FrameMerger.DataCaptureFieldTag.IBAN
                };
            case CUSTOM:
            case INDEXES:
                return null;
            case BUSINESS_CARDS:
                throw new IllegalArgumentException(); //BCR processed separately
            default:
                // Reached for any profile constant without a case above.
                throw new IllegalStateException("Unknown profile");
        }
    }


    /**
     * Returns null only when the tag array is null. A tag that resolves to null becomes an
     * IllegalStateException, while the MRZ and driver-licence resolvers throw
     * IllegalArgumentException themselves, and that exception propagates unchanged.
     */
    @Nullable
    private static DataCapture.DataFieldInfo[] getDataFieldInfo(@NonNull FrameMerger.DataCaptureDocumentType documentType,
                                                                @Nullable FrameMerger.DataCaptureFieldTag[] dataFieldTags) {
        if (dataFieldTags == null) {
            return null;
        }

        DataCapture.DataFieldInfo[] dataFieldsInfo = new DataCapture.DataFieldInfo[dataFieldTags.length];
        for (int i = 0; i < dataFieldTags.length; i++) {
            FrameMerger.DataCaptureFieldTag tag = dataFieldTags[i];
            // Null comes from a None document type, from the IBAN type with a foreign tag, or from
            // a passport type with a non-passport tag.
            DataCaptureUtils.NamedId idName = DataCaptureUtils.getDataFieldIdName(documentType, tag);
            if (idName == null) {
                throw new IllegalStateException("Data profile scheme creation error");
            }
            dataFieldsInfo[i] = new DataCapture.DataFieldInfo(idName.Id, idName.Name, null);
        }
        return dataFieldsInfo;
    }
}
