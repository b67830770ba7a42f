/*
 * Maps capture field tags, per document type, to NamedId pairs of a stable identifier and a
 * display label, which DataSchemesListings turns into DataFieldInfo entries. getDataFieldIdName
 * dispatches on the document type to a per-document resolver. The two business-card resolvers are
 * called directly: one for top-level fields and one for their sub-components. Each call builds a
 * fresh NamedId. An unmatched tag yields null from some resolvers and IllegalArgumentException
 * from others, and DataSchemesListings.getDataFieldInfo turns a null into an
 * IllegalStateException.
 */
package com.mitavik.mobile.rtr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mitavik.mobile.ocr4.FrameMerger;

/**
 * Utility class for resolving NamedId objects that are used in {@link DataCapture.DataScheme} creation
 */
class DataCaptureUtils {
    /**
     * Immutable pair where Id is the key stored in DataFieldInfo and Name is the label shown to
     * users. Several tags share one Id (for example "Number" for passport series and passport
     * number), so Id does not identify a tag uniquely.
     */
    public static class NamedId {
        @NonNull
        public final String Id;
        @NonNull
        public final String Name;

        /**
         * Private, so instances come only from the resolvers in this class and every pair is one
         * of the fixed mappings below.
         */
        private NamedId(@NonNull String id, @NonNull String name) {
            this.Id = id;
            this.Name = name;
        }
    }

    /**
     * Returns null for None, and for IBAN when the tag is anything other than the IBAN tag; throws
     * for document types without a case. The three passport variants share one resolver, so top
     * and bottom pages accept the full passport tag set. Example: (MRZ, MRZ_Sex) goes to
     * getMRZIdName and yields ("Sex", "Sex").
     */
    @Nullable
    public static NamedId getDataFieldIdName(FrameMerger.DataCaptureDocumentType documentType, FrameMerger.DataCaptureFieldTag tag) {
        switch (documentType) {
            case Passport_RU:
            case Passport_RU_Top:
            case Passport_RU_Bottom:
                return getPassportRUIdName(tag);
            case IBAN:
                // IBAN has a single field, so one inline comparison stands in for a resolver
                // method; a mismatched tag gives null rather than an exception.
                return tag == FrameMerger.DataCaptureFieldTag.IBAN ? new NamedId("IBAN", "IBAN") : null;
            case MRZ:
                return getMRZIdName(tag);
            case DriverLicense_RU_New:
                return getDriverLicenseRUNewIdName(tag);
            case None:
                return null;
            default:
                // Reached for any document type not listed above; the exception carries no
                // message.
                throw new IllegalArgumentException();
        }
    }

    /**
     * Russian driver-licence fields with Russian labels. An unmatched tag throws instead of
     * returning null. Ids reuse the keys of the passport and MRZ mappings ("DateOfBirth",
     * "Number", "LastName", "IssuedBy"), so the same concept gets the same key across documents.
     */
    @NonNull
    public static NamedId getDriverLicenseRUNewIdName(FrameMerger.DataCaptureFieldTag tag) {
        switch (tag) {
            case DriverLicense_RU_New_BirthDate:
                return new NamedId("DateOfBirth", "Дата рождения");
            case DriverLicense_RU_New_BirthPlace:
                return new NamedId("PlaceOfBirth", "Место рождения");
            case DriverLicense_RU_New_DocumentNumber:
                return new NamedId("Number", "Номер документа");
            case DriverLicense_RU_New_ExpiryDate:
                return new NamedId("DateOfExpiry", "Дата истечения срока действия");
            case DriverLicense_RU_New_GivenName:
                // First and middle name are one combined field here, whereas the passport mapping
                // splits them into FirstName and MiddleName.
                return new NamedId("FirstNameMiddleName", "Имя и отчество");
            case DriverLicense_RU_New_IssuingDate:
                return new NamedId("DateOfIssue", "Дата выдачи");
            case DriverLicense_RU_New_IssuingPlace:
                return new NamedId("IssuedBy", "Выдан");
            case DriverLicense_RU_New_LastName:
                return new NamedId("LastName", "Фамилия");
            case DriverLicense_RU_New_RegistrationPlace:
                return new NamedId("RegionOfResidence", "Место жительства");
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * MRZ fields with English labels, twelve tags in all; any other tag throws. The given name
     * maps to Id "FirstName", which matches the passport and business-card key.
     */
    @NonNull
    public static NamedId getMRZIdName(FrameMerger.DataCaptureFieldTag tag) {
        switch (tag) {
            case MRZ_DocumentType:
                return new NamedId("DocumentType", "Document Type");
            case MRZ_DocumentSubtype:
                return new NamedId("DocumentSubtype", "Document Subtype");
            case MRZ_IssuingCountry:
                return new NamedId("IssuingCountry", "Issuing Country");
            case MRZ_LastName:
                return new NamedId("LastName", "Last Name");
            case MRZ_GivenName:
                return new NamedId("FirstName", "First Name");
            case MRZ_DocumentNumber:
                return new NamedId("Number", "Number");
            case MRZ_Nationality:
                return new NamedId("Nationality", "Nationality");
            case MRZ_BirthDate:
                return new NamedId("DateOfBirth", "Birth Date");
            case MRZ_Sex:
                return new NamedId("Sex", "Sex");
            case MRZ_ExpiryDate:
                return new NamedId("DateOfExpiry", "Expiry Date");
            case MRZ_PersonalNumber:
                return new NamedId("PersonalNumber", "Personal Number");
            case MRZ_OptionalData:
                return new NamedId("OptionalData", "Optional Data");
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Unlike the driver-licence and MRZ resolvers, this returns null for an unmatched tag, so
     * getDataFieldIdName also returns null for any passport variant paired with a foreign tag.
     */
    @Nullable
    public static NamedId getPassportRUIdName(FrameMerger.DataCaptureFieldTag tag) {
        switch (tag) {
            case Passport_RU_LastName:
                return new NamedId("LastName", "Фамилия");
            case Passport_RU_FirstName:
                return new NamedId("FirstName", "Имя");
            case Passport_RU_MiddleName:
                return new NamedId("MiddleName", "Отчество");
            case Passport_RU_Sex:
                return new NamedId("Sex", "Пол");
            case Passport_RU_DateOfBirth:
                return new NamedId("DateOfBirth", "Дата рождения");
            // Series and number both resolve to the same Id and label, so the passport scheme,
            // which lists both tags, ends up with two entries that have identical Id and Name.
            case Passport_RU_Series:
            case Passport_RU_Number:
                return new NamedId("Number", "Номер паспорта");
            case Passport_RU_IssuedBy:
                return new NamedId("IssuedBy", "Паспорт выдан");
            case Passport_RU_DateOfIssue:
                return new NamedId("DateOfIssue", "Дата выдачи");
            case Passport_RU_DepartmentCode:
                return new NamedId("DepartmentCode", "Код подразделения");
            case Passport_RU_PlaceOfBirth:
                return new NamedId("PlaceOfBirth", "Место рождения");
            default:
                return null;
        }
    }

    /**
     * Names the top-level business-card fields only; component tags such as BCR_FirstName throw
     * here and must go through getBcrComponentIdName.
     */
    @NonNull
    public static NamedId getBcrDataFieldIdName(FrameMerger.DataCaptureFieldTag tag) {
        switch (tag) {
            case BCR_Address:
                return new NamedId("Address", "Address");
            case BCR_Company:
                return new NamedId("Company", "Company");
            case BCR_Email:
                return new NamedId("Email", "E-mail");
            case BCR_Fax:
                return new NamedId("Fax", "Fax");
            case BCR_Job:
                return new NamedId("Job", "Job");
            case BCR_Mobile:
                return new NamedId("Mobile", "Mobile");
            case BCR_Name:
                return new NamedId("FullName", "Full Name");
            case BCR_Phone:
                return new NamedId("Phone", "Phone");
            case BCR_Text:
                return new NamedId("Text", "Text");
            case BCR_Web:
                return new NamedId("Web", "Web");
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Names sub-components of business-card fields; any top-level tag throws.
     */
    @NonNull
    public static NamedId getBcrComponentIdName(FrameMerger.DataCaptureFieldTag tag) {
        switch (tag) {
            case BCR_FirstName:
                return new NamedId("FirstName", "First Name");
            case BCR_MiddleName:
                return new NamedId("MiddleName", "Middle Name");
            case BCR_LastName:
                return new NamedId("LastName", "Last Name");
            case BCR_ExtraName:
                return new NamedId("ExtraName", "Extra Name");

            // Phone, fax and mobile variants collapse onto one Id, so a component's Id says which
            // part of a number it is, and the parent field says which number. Example:
            // BCR_Fax_Body and BCR_Mobile_Body both give ("PhoneBody", "Phone Body").
            case BCR_Phone_Prefix:
            case BCR_Fax_Prefix:
            case BCR_Mobile_Prefix:
                return new NamedId("PhonePrefix", "Phone Prefix");

            case BCR_Phone_CountryCode:
            case BCR_Fax_CountryCode:
            case BCR_Mobile_CountryCode:
                return new NamedId("PhoneCountryCode", "Phone Country Code");

            case BCR_Phone_Code:
            case BCR_Fax_Code:
            case BCR_Mobile_Code:
                return new NamedId("PhoneCode", "Phone Code");

            case BCR_Phone_Body:
            case BCR_Fax_Body:
            case BCR_Mobile_Body:
                return new NamedId("PhoneBody", "Phone Body");
            case BCR_Phone_Extension:
            case BCR_Fax_Extension:
            case BCR_Mobile_Extension:
                return new NamedId("PhoneExtension", "Phone Extension");

            // Title and Degree are listed as components of the name field by DataSchemesListings,
            // not of the job field.
            case BCR_Title:
                return new NamedId("Title", "Title");
            case BCR_Degree:
                return new NamedId("Degree", "Degree");
            case BCR_ZipCode:
                return new NamedId("ZipCode", "Zip Code");
            case BCR_Country:
                return new NamedId("Country", "Country");
            case BCR_City:
                return new NamedId("City", "City");
            case BCR_StreetAddress:
                return new NamedId("StreetAddress", "Street Address");
            case BCR_Region:
                return new NamedId("Region", "Region");
            case BCR_JobPosition:
                return new NamedId("JobPosition", "Job Position");
            case BCR_JobDepartment:
                return new NamedId("JobDepartment", "Job Department");
            default:
                throw new IllegalArgumentException();
        }
    }
}
