/*
 * Wraps a frame merger that lives behind the recognition context. The parameterized constructor
 * creates and configures it. Each addFrame call feeds one frame's recognition output, either text
 * areas or a full layout, tagged with a frame number. getResult or getResultAsAreasOnPhoto then
 * read the merged outcome. All work goes through getContext(), and the no-argument constructor
 * creates no merger itself.
 */
package com.mitavik.mobile.ocr4;

import android.graphics.Rect;

import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.rtr.IDataCaptureProfileBuilder;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Containing frame merging methods
 *
 */
public class FrameMerger extends RecognitionContextHolderImpl
{
	/**
	 * These values reach native code as ordinal(), so the declaration order of the constants
	 * defines the integer each type maps to. Inserting or reordering constants changes what the
	 * native side receives.
	 */
	public enum DataCaptureDocumentType {
		None,
		FieldsByIndex,
		Passport_RU,
		Passport_RU_Top,
		Passport_RU_Bottom,
		IBAN,
		MRZ,
		DriverLicense_RU_New,
		BCR,
		Custom,
	}

	public enum DataCaptureFieldTag {

		None,

		Passport_RU_LastName,
		Passport_RU_FirstName,
		Passport_RU_MiddleName,
		Passport_RU_Sex,
		Passport_RU_DateOfBirth,
		Passport_RU_PlaceOfBirth,
		Passport_RU_Number,
		Passport_RU_Series,
		Passport_RU_DateOfIssue,
		Passport_RU_DepartmentCode,
		Passport_RU_IssuedBy,

		IBAN,

		MRZ_DocumentType,
		MRZ_DocumentSubtype,
		MRZ_IssuingCountry,
		MRZ_LastName,
		MRZ_GivenName,
		MRZ_DocumentNumber,
		MRZ_Nationality,
		MRZ_BirthDate,
		MRZ_Sex,
		MRZ_ExpiryDate,
		MRZ_PersonalNumber,
		MRZ_OptionalData,

		DriverLicense_RU_New_LastName,
		DriverLicense_RU_New_GivenName,
		DriverLicense_RU_New_BirthDate,
		DriverLicense_RU_New_BirthPlace,
		DriverLicense_RU_New_IssuingDate,
		DriverLicense_RU_New_ExpiryDate,
		DriverLicense_RU_New_IssuingPlace,
		DriverLicense_RU_New_DocumentNumber,
		DriverLicense_RU_New_RegistrationPlace,

		BCR_Phone,
		BCR_Fax,
		BCR_Mobile,
		BCR_Email,
		BCR_Web,
		BCR_Address,
		BCR_Name,
		BCR_Company,
		BCR_Job,
		BCR_Text,
		BCR_FirstName,
		BCR_MiddleName,
		BCR_LastName,
		BCR_ExtraName,
		BCR_Title,
		BCR_Degree,
		BCR_Phone_Prefix,
		BCR_Phone_CountryCode,
		BCR_Phone_Code,
		BCR_Phone_Body,
		BCR_Phone_Extension,
		BCR_Fax_Prefix,
		BCR_Fax_CountryCode,
		BCR_Fax_Code,
		BCR_Fax_Body,
		BCR_Fax_Extension,
		BCR_Mobile_Prefix,
		BCR_Mobile_CountryCode,
		BCR_Mobile_Code,
		BCR_Mobile_Body,
		BCR_Mobile_Extension,
		BCR_ZipCode,
		BCR_Country,
		BCR_City,
		BCR_StreetAddress,
		BCR_Region,
		BCR_JobPosition,
		BCR_JobDepartment,

		Custom,
	}
	
	/**
	 * Empty body: only the implicit superclass constructor runs, and no native merger is created
	 * here.
	 */
	FrameMerger() throws com.mitavik.mobile.rtr.Engine.LicenseException 
	{
	    
	}

	/**
	 * Creates FrameMerger
	 * @param appearance Position and sizes of frame to merge by
	 * @param fields Character sets of the fields, may be null
	 * @param ignoredAreas Areas to ignore
	 * @param dictionary Translation dictionary name, if null no dictionary to be used.
	 * @throws LicenseException
	 */
	FrameMerger(Rect appearance, Collection<MocrCharacter[]> fields, Collection<Rect> ignoredAreas, String name,
			IDataCaptureProfileBuilder.Predicate<String> validator,
			String dictionary,
			DataCaptureDocumentType documentType,
			Set<RecognitionLanguage> languages
	) 
	throws com.mitavik.mobile.rtr.Engine.LicenseException, IOException 
	{
        // Any exception during setup closes this holder before it is rethrown. A constructor that
        // throws hands no reference back, so the caller could never close the holder itself.
        try {
			// Null collections stay null, while an empty collection becomes a zero-length array,
			// so the two cases reach the native call as different values.
			MocrCharacter[][] charArray = fields != null ? fields.toArray(new MocrCharacter[0][]) : null;
			Rect[] ignoredAreasArray = ignoredAreas != null ? ignoredAreas.toArray(new Rect[0]) : null;

			// The dictionary buffer lives only for the creation call: the finally block frees it
			// after nativeCreateFrameMergerWithParams returns or throws. A missing dictionary is
			// passed on as pointer 0.
			DataArray compressedTranslationDictionary = null;
			try {
				if (dictionary != null) {
					compressedTranslationDictionary = Engine.getInstance().getTranslationDictionaryData(dictionary);
				}
				// Keywords are loaded only for BCR documents with a non-null language set, and
				// before the merger is created.
				if (languages != null && documentType == DataCaptureDocumentType.BCR) {
					getContext().loadKeywords(languages);
				}
				// The validator reaches native code only as a flag saying whether one exists.
				// documentType must be non-null because ordinal() is called on it.
				getContext().nativeCreateFrameMergerWithParams
						(appearance, charArray, ignoredAreasArray, name, validator != null,
								compressedTranslationDictionary != null ? compressedTranslationDictionary.getPointerToNativeArray() : 0, documentType.ordinal());
				// Registers the predicate itself after creation; a null validator here matches the
				// false flag passed above.
				getContext().setCustomOnValidate(validator);
			} finally {
				if (compressedTranslationDictionary != null) {
					compressedTranslationDictionary.free();
				}
			}
		} catch (Exception e) {
			this.close();
			throw e;
		}
	}
	
	/**
	 * Add one frame to the merger results
	 * @param areasOnPhoto Areas, representing one frame
	 */
	public void addFrame(MocrTextAreasOnPhoto areasOnPhoto, int frameNumber) 
	{
		getContext().nativeFrameMergerAddTextAreas(areasOnPhoto, frameNumber);
	}
	
	/**
	 * Add one frame to the merger results
	 * @param layout Layout, representing one frame
	 */
	public void addFrame(MocrLayout layout, int frameNumber) 
	{
		getContext().nativeFrameMergerAddLayout(layout, frameNumber);
	}
	
	/**
	 * Returns the result of merger work.
	 * @return Merged result
	 */
	public FrameMergerResult getResult() 
	{
		return getContext().nativeFrameMergerGetResult();
	}	
	
	public FrameMergerResult getResultAsAreasOnPhoto() throws com.mitavik.mobile.rtr.Engine.LicenseException 
	{
		// Unlike getResult, which returns the native result directly, this goes through a context
		// method declared to throw LicenseException.
		return getContext().frameMergerGetResultAsAreasOnPhoto();
	}	
}
