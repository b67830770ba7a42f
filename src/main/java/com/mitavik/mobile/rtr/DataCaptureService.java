/*
 * Runs continuous data capture on camera frames. A Worker loop takes an NV21 image, recognizes
 * text through a RecognitionManager, feeds the result to a shared FrameMerger, turns the merged
 * text areas into DataField arrays shaped by the document type, and posts them to the callback on
 * the handler. The constructor picks languages, document type and extra options from a fixed set
 * of scheme ids. DataCaptureProfileBuilder can later replace these with a single custom regex
 * field. The merger is shared service state: it is created lazily under the service lock and
 * closed on stop or invalidate, while each worker rebuilds its manager when the service invalidate
 * counter changes.
 */
package com.mitavik.mobile.rtr;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.mitavik.mobile.ocr4.FrameMerger;
import com.mitavik.mobile.ocr4.FrameMergerResult;
import com.mitavik.mobile.ocr4.NV21Image;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextAreasOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Implements both the service and its extended settings; getExtendedSettings returns this same
 * object, so profile settings write straight into the fields below.
 */
class DataCaptureService extends RecognitionService
		implements IDataCaptureService, IDataCaptureService.ExtendedSettings
{
	private String schemeName;
	private String schemeId;

	/**
	 * Set by the constructor or switched to Custom by checkAndApply; it reaches recognition
	 * through createMerger, so it takes effect when a merger is next built.
	 */
	private FrameMerger.DataCaptureDocumentType documentType = FrameMerger.DataCaptureDocumentType.None;
	private String customFieldId; // id of a field of Custom type
	private String customFieldName;
	private String customRegExp;
	private IDataCaptureProfileBuilder.Predicate<String> customOnValidate;
	/**
	 * Shared by the worker threads and the service; created lazily under the service lock and set
	 * back to null by doOnStop and doInvalidate.
	 */
	private FrameMerger merger;
	private boolean enableVerticalText = false;
	private int verticalEuropeanRotation = 0; // 0 - no rotation
	/**
	 * Stays null when the constructor gets a blank id, until checkAndApply assigns a set.
	 */
	private HashSet<RecognitionLanguage> languages;
	/**
	 * Only the Simple1 scheme fills referenceText and rectsToExtract; both go to the frame merger
	 * unchanged.
	 */
	private Collection<MocrCharacter[]> referenceText;
	private Collection<Rect> rectsToExtract;

	class Worker extends RecognitionService.Worker
	{
		private static final int QUADRANGLE_SIZE = 4;
		/**
		 * The service counter value this worker's manager was built for; a mismatch means the
		 * settings changed and the manager must be recreated.
		 */
		private int invalidateCounter;

		Worker(int id)
		{
			super(id);
			invalidateCounter = 0;
		}

		@Override
		protected void doWork() throws Exception
		{
			// A blank constructor id leaves schemeId null, so capture fails here until
			// checkAndApply sets a custom scheme.
			if (schemeId == null || schemeId.trim().length() == 0)
				throw new BadSchemeException("Scheme not configured");

			dataCapture();
		}

		private void dataCapture() throws Engine.LicenseException
		{
			RecognitionManager manager = null;
			try
			{
				while (true)
				{
					try
					{
						checkIsInterrupted();

						// Rebuilds the manager on the first pass or after an invalidate, closing
						// the old one first so it is not left open.
						if (manager == null || DataCaptureService.this.invalidateCounter != invalidateCounter)
						{
							if (manager != null)
								manager.close();

							manager = createRecognitionManager(languages, null, null,
									enableVerticalText, verticalEuropeanRotation, findTextExtendedOptions);
							invalidateCounter = DataCaptureService.this.invalidateCounter;
						}

						// Double-checked creation: the unlocked test skips the lock on most
						// frames, and the repeat test under the lock stops two workers from each
						// building a merger.
						if (merger == null)
						{
							synchronized (DataCaptureService.this)
							{
								if (merger == null)
									createMerger();
							}
						}

						// Get next image
						NV21Image image = getNextImage();
						checkIsInterrupted();

						// Queried only when a debug image id is set, because only the debug info
						// attached below uses it.
						boolean searchSmallTextModeEnabled = false;
						if(currentImageId != null)
						{
							searchSmallTextModeEnabled = manager.isSearchSmallTextModeEnabled();
						}

						RecognitionCallback callback = new RecognitionCallback();
						MocrTextAreasOnPhoto areasOnPhoto = null;
						MocrLayout mocrLayout = null;
						// Document analysis returns a full layout limited to the area of interest,
						// while the default path finds text areas on the video frame; only the
						// layout path requires a merger.
						if(shouldUseDaToFindText) 
						{
							mocrLayout = manager.recognizeText(image, getMocrImageRegionFromAreaOfInterest(), callback);
						}
						else
						{
							areasOnPhoto = manager.findTextOnVideo(image, false, callback);
						}

						MocrTextAreasOnPhoto outResult = null;
						FrameMergerResult.MergeConfidenceStatus mcs = null;
						FrameMerger.DataCaptureDocumentType dt = FrameMerger.DataCaptureDocumentType.None;
						String frameIdName = "";
						try
						{
							checkIsInterrupted();
							// The lock keeps merging consistent with doInvalidate and
							// createMerger; a frame recognized while settings were invalidated is
							// dropped by the continue, and the finally block still runs.
							synchronized (DataCaptureService.this)
							{
								if (DataCaptureService.this.invalidateCounter != invalidateCounter)
									continue;

								// Debug ids are shifted by one frame: the info attached below is
								// labeled with the id saved on the previous pass.
								frameIdName = prevImageId;
								prevImageId = currentImageId;
								// Without a merger, this frame's raw areas are reported as
								// tentative and dt stays None, so the fields come out without ids.
								if (merger == null) {
									if(shouldUseDaToFindText) 
									{
										throw new RuntimeException("Document analysis works only with the merger enabled");
									}
									outResult = areasOnPhoto;
									mcs = FrameMergerResult.MergeConfidenceStatus.MCS_Tentative;
								}
								else
								{
									// frameId grows by one for each frame handed to the merger and
									// tags that frame.
									frameId++;
									if(shouldUseDaToFindText)
									{
										merger.addFrame(mocrLayout, frameId);
									}
									else
									{
										merger.addFrame(areasOnPhoto, frameId);
									}
									
									FrameMergerResult mergerResult = merger.getResultAsAreasOnPhoto();
									outResult = mergerResult.getAreasOnPhoto();
									mcs = mergerResult.getStatus();
									dt = mergerResult.getDataCaptureDocumentType();
								}
							}
						}
						finally
						{
							if (currentImageId != null && !shouldUseDaToFindText)
								attachDebugInfo(searchSmallTextModeEnabled, areasOnPhoto, frameIdName, mcs, outResult);
						}
						checkIsInterrupted();

						DataCapture.DataScheme scheme = null;
						IDataCaptureService.DataField[] mergedFields = null;
						// Each area becomes one field, unless the generic branch below joins it
						// into an earlier field with the same id.
						if (outResult != null && outResult.getTextAreas() != null)
						{
							ArrayList<IDataCaptureService.DataField> fields = new ArrayList<>(outResult.getTextAreas().size());
							int index = 0;
							for (MocrTextAreaOnPhoto area : outResult.getTextAreas())
							{
								// Vertices are copied into new Point objects, so receivers of the
								// callback get their own instances.
								Point[] points = new Point[QUADRANGLE_SIZE];
								for (int i = 0; i < QUADRANGLE_SIZE; i++)
								{
									Point p = area.getQuadrangleVertex(i);
									points[i] = new Point(p); 
								}
								// dt comes from the merger result and selects how areas map to
								// fields; the scheme is built once, on the first area that needs
								// it.
								if (dt == FrameMerger.DataCaptureDocumentType.None)
								{
									String text = area.getText();
									fields.add(new IDataCaptureService.DataField(null, null, text, points, null));
								}
								else if (dt == FrameMerger.DataCaptureDocumentType.FieldsByIndex)
								{
									if (scheme == null)
										scheme = copySchemeWithIdName(DataSchemesListings.getDataSchemesForProfile(dt)[0]);

									// index counts every area, so the third area gets id FIELD_3
									// and name FIELD 3.
									String id = String.format("FIELD_%d", index + 1);
									String name = String.format("FIELD %d", index + 1);
									String text = area.getText();
									fields.add(new IDataCaptureService.DataField(id, name, text, points, null));
								}
								else if (dt == FrameMerger.DataCaptureDocumentType.Custom)
								{
									// Every area gets the same custom field id and name that
									// checkAndApply stored.
									String id = customFieldId;
									String name = customFieldName;

									if (scheme == null)
										scheme = createCustomSchemeWithIdNameAndField(id, name);

									String text = area.getText();
									fields.add(new IDataCaptureService.DataField(id, name, text, points, null));
								}
								else if (dt == FrameMerger.DataCaptureDocumentType.BCR)
								{
									if (scheme == null)
										scheme = copySchemeWithIdName(DataSchemesListings.getDataSchemesForProfile(dt)[0]);

									// BCR fields nest: each component becomes a subfield, with its
									// own line subfields when it has more than one line; an area
									// without components gets one subfield per line only when it
									// has several lines.
									DataCaptureUtils.NamedId ids = DataCaptureUtils.getBcrDataFieldIdName(area.getDataCaptureFieldTag());
									Collection<MocrTextAreaOnPhoto> components = area.getComponents();

									Collection<MocrTextLine> textLines = area.getTextLines();

									IDataCaptureService.DataField[] subFields =(!components.isEmpty())
											? new IDataCaptureService.DataField[components.size()]
											: (textLines.size() > 1)
													? new IDataCaptureService.DataField[textLines.size()]
													: null; // Optimize memory for single line fields

									if (!components.isEmpty())
									{
										int indComp = 0;
										for (MocrTextAreaOnPhoto component : components)
										{
											Point[] compPoints = new Point[QUADRANGLE_SIZE];
											for (int i = 0; i < QUADRANGLE_SIZE; i++)
											{	
												Point p = component.getQuadrangleVertex(i);
												compPoints[i] = new Point(p); 
											}										
												
											DataCaptureUtils.NamedId compIds = DataCaptureUtils.getBcrComponentIdName(component.getDataCaptureFieldTag());
											Collection<MocrTextLine> compTextLines = component.getTextLines();
											IDataCaptureService.DataField[] compSubfields = (compTextLines.size() > 1)
													? new IDataCaptureService.DataField[compTextLines.size()]
													: null; // Optimize memory for single line fields

											if (compTextLines.size() > 1)
											{
												int indCompLine = 0;
												for (MocrTextLine line : compTextLines)
												{
													String text = line.getText();
													// Line rectangles become four-point quadrangles to
													// match the shape of area vertices.
													Point[] linePoints = RecognitionCoreAPI.rectToQuad(line.getRect());
													compSubfields[indCompLine++] = new IDataCaptureService.DataField
														(null, null, text, linePoints, null);
												}
											}
											subFields[indComp++] = new IDataCaptureService.DataField
													(compIds.Id, compIds.Name, component.getText(), compPoints, compSubfields);
										}
									}
									else if (textLines.size() > 1)
									{
										int indTextLine = 0;
										for (MocrTextLine line : textLines)
										{
											String text = line.getText();
											Point[] linePoints = RecognitionCoreAPI.rectToQuad(line.getRect());
											subFields[indTextLine++] = new IDataCaptureService.DataField
												(null, null, text, linePoints, null);
										}
									}

									fields.add(new IDataCaptureService.DataField(ids.Id, ids.Name, area.getText(), points, subFields));
								}
								else
								{
									// Fixed profiles use the listed scheme as is, without this
									// service's scheme id or name.
									if (scheme == null)
										scheme = DataSchemesListings.getDataSchemesForProfile(dt)[0];

									// Areas whose tag maps to no field id for this document type
									// add no field.
									DataCaptureUtils.NamedId ids = DataCaptureUtils.getDataFieldIdName(dt, area.getDataCaptureFieldTag());
									if (ids != null)
									{
										// Merge areas with the same field id into one field with components
										IDataCaptureService.DataField field = null;
										int i = 0;
										for (IDataCaptureService.DataField f : fields)
										{
											if (f.Id.equals(ids.Id))
											{
												field = f;
												break;
											}
											i++;
										}
										// Merge example: the first area with id X is added as a
										// plain field; the second builds a two-item component
										// array holding the old field and the new area, joins the
										// texts with a space and leaves the quadrangle null; a
										// third grows the array to three by copying the two
										// components.
										if (field == null)
											fields.add(new IDataCaptureService.DataField(ids.Id, ids.Name, normalizeText(ids.Id, area.getText()), points, null));
										else
										{
											IDataCaptureService.DataField[] components =
													new IDataCaptureService.DataField[(field.Components == null ? 1 : field.Components.length) + 1];
											if (components.length == 2)
												components[0] = new IDataCaptureService.DataField(null, null, field.Text, field.Quadrangle, null);
											else
												System.arraycopy(field.Components, 0, components, 0, components.length - 1);
											components[components.length - 1] = new IDataCaptureService.DataField(null, null, area.getText(), points, null);
											// The joined text goes through normalizeText again, so
											// spaces joined in for DateOfBirth are removed as
											// well.
											fields.set(i, new IDataCaptureService.DataField(ids.Id, ids.Name, normalizeText(ids.Id, field.Text + " " + area.getText()), null, components));
										}
									}
								}
								index++;
							}
							mergedFields = new IDataCaptureService.DataField[fields.size()];
							fields.toArray(mergedFields);

							// Merged fields have no quadrangle, so one is computed from all
							// component vertices (eight points for two components); BCR fields are
							// left out because they keep their own area vertices.
							if (dt != FrameMerger.DataCaptureDocumentType.BCR)
							{
								for (int i = 0; i < mergedFields.length; i++)
								{
									IDataCaptureService.DataField field = mergedFields[i];
									if (field.Components != null && field.Components.length > 1)
									{
										Point[] points = new Point[field.Components.length * QUADRANGLE_SIZE];
										int pointIndex = 0;
										for (IDataCaptureService.DataField comp : field.Components)
										{
											for (int ind = 0; ind < QUADRANGLE_SIZE; ind++)
												points[pointIndex++] = comp.Quadrangle[ind];
										}
										mergedFields[i] = new IDataCaptureService.DataField(mergedFields[i].Id, mergedFields[i].Name, mergedFields[i].Text, manager.calculateFieldQuadrangle(points), mergedFields[i].Components);
									}
								}
							}
						}
						else
						{
							// With no text areas nothing is captured, the status becomes NotReady
							// and any recognition warning is cleared.
							scheme = null;
							mergedFields = null;
							mcs = FrameMergerResult.MergeConfidenceStatus.MCS_NotReady;
							callback.Warning = RecognitionManager.RecognitionWarning.NoWarning;
						}

						// Results are posted on every pass, empty ones included, so the callback
						// sees the status of each frame.
						postOnProcessed(scheme, mergedFields, mcs, callback.Warning);
					}
					catch (InterruptedException e)
					{
						// Interruption ends the worker quietly; a license failure is reported and
						// also ends it, while other errors are reported and the loop moves to the
						// next frame unless the thread was interrupted.
						return;
					}
					catch (Engine.LicenseException e)
					{
						postOnError(e);
						return;
					}
					catch (Exception e)
					{
						if (isInterrupted())
							return;

						postOnError(e);
					}
				}
			}
			finally
			{
				// The manager is closed however the loop exits.
				if (manager != null)
					manager.close();
			}
		}

		/**
		 * Returns null when no area of interest is set; that null is passed straight to
		 * recognizeText.
		 */
		private MocrImageRegion getMocrImageRegionFromAreaOfInterest()
		{
			MocrImageRegion mocrImageRegion = null;
			if(areaOfInterest != null) 
			{
				ArrayList<Rect> rects = new ArrayList<>(1);
				rects.add(areaOfInterest);
				mocrImageRegion = new MocrImageRegion(rects);
			}
			return mocrImageRegion;
		}
		
		/**
		 * Keeps the field list of the listed scheme but reports it under this service's scheme id
		 * and name.
		 */
		private DataCapture.DataScheme copySchemeWithIdName(@NonNull DataCapture.DataScheme from)
		{
			return new DataCapture.DataScheme(schemeId, schemeName, from.Fields);
		}

		/**
		 * Builds a one-field scheme for the custom profile, with no extra field info.
		 */
		private DataCapture.DataScheme createCustomSchemeWithIdNameAndField(@NonNull String id, @NonNull String name)
		{
			return new DataCapture.DataScheme(schemeId, schemeName,
					new DataCapture.DataFieldInfo[]{new DataCapture.DataFieldInfo(id, name, null)});
		}

		/**
		 * Only DateOfBirth is altered, by removing every space: "1 2 3" becomes "123"; other ids
		 * pass through unchanged.
		 */
		private String normalizeText(String fieldId, String text)
		{
			if (Objects.equals(fieldId, "DateOfBirth"))
				text = text.replaceAll(" ", "");
			return text;
		}

		private void postOnProcessed(final DataCapture.DataScheme dataScheme,
				final IDataCaptureService.DataField[] dataFields,
				FrameMergerResult.MergeConfidenceStatus frameMergerStatus,
				RecognitionManager.RecognitionWarning recognitionWarning)
		{
			// Results are dropped when no callback is registered; the callback is cast to the data
			// capture callback type, so it must implement it.
			if (callback != null)
			{
				final IDataCaptureService.Callback dataCallback = (IDataCaptureService.Callback) callback;
				final IRecognitionService.Warning w;
				if (recognitionWarning != null)
				{
					// Only SmallTextSize maps to a public warning; every other value, and null,
					// gives none.
					switch (recognitionWarning)
					{
						case SmallTextSize:
							w = IRecognitionService.Warning.TextTooSmall;
							break;
						default:
							w = null;
							break;
					}
				}
				else
					w = null;

				// The stability status is picked by ordinal, so both enums must list their values
				// in the same order: the nth merge status becomes the nth stability status.
				final IRecognitionService.ResultStabilityStatus status = IRecognitionService.ResultStabilityStatus.values()[frameMergerStatus.ordinal()];

				// The callback runs on the handler's thread rather than the worker; each pass
				// builds new arrays, so the worker does not touch the posted ones again.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						dataCallback.onFrameProcessed(dataScheme, dataFields, status, w);
					}
				});
			}
		}
	}

	@Override
	protected Worker doCreateWorker(int id)
	{
		return new Worker(id);
	}

	/**
	 * A null or blank id returns early after the base setup, leaving schemeId and languages null;
	 * an id not listed below throws BadSchemeException.
	 */
	DataCaptureService(Context androidContext, EngineImpl engine, String id, IRecognitionService.Callback callback) throws 
			BadSchemeException
	{
		super(androidContext, engine, callback);

		if (id == null || id.trim().length() == 0)
			return;

		languages = new HashSet<>();

		// Each known id sets schemeId, the recognition languages and the document type; some also
		// enable vertical text or set the extended find-text options.
		if (id.equals("Passport_RU"))
		{
			schemeId = id;
			languages.add(RecognitionLanguage.Passport_RU);
			languages.add(RecognitionLanguage.Passport_RU_RegExp);
			languages.add(RecognitionLanguage.Passport_RU_Numbers);
			enableVerticalText = true;
			documentType = FrameMerger.DataCaptureDocumentType.Passport_RU;
			verticalEuropeanRotation = 90;
			findTextExtendedOptions = 95;
		}
		else if (id.equals("IBAN"))
		{
			schemeId = id;
			languages.add(RecognitionLanguage.English);
			documentType = FrameMerger.DataCaptureDocumentType.IBAN;
		}
		else if (id.equals("MRZ"))
		{
			schemeId = id;
			findTextExtendedOptions = 18;
			languages.add(RecognitionLanguage.MRZ);
			documentType = FrameMerger.DataCaptureDocumentType.MRZ;
		}
		else if (id.equals("DriverLicense_RU"))
		{
			schemeId = id;
			languages.add(RecognitionLanguage.Russian);
			languages.add(RecognitionLanguage.English);
			findTextExtendedOptions = 26;
			documentType = FrameMerger.DataCaptureDocumentType.DriverLicense_RU_New;
		}
		else if (id.equals("Simple1"))
		{
			documentType = FrameMerger.DataCaptureDocumentType.FieldsByIndex;
			schemeId = id;

			languages = new HashSet<>();
			languages.add(RecognitionLanguage.English);

			// Simple1 carries five reference character groups with pixel rectangles, plus two
			// rectangles to extract, all handed to the frame merger when it is created.
			referenceText = new ArrayList<>(5);
			MocrCharacter[] chars = new MocrCharacter[2];
			chars[0] = new MocrCharacter(); chars[0].setRect(275, 389, 293, 408); chars[0].setUnicode('V');
			chars[1] = new MocrCharacter(); chars[1].setRect(293, 389, 308, 408); chars[1].setUnicode('P');
			referenceText.add(chars);

			chars = new MocrCharacter[2];
			chars[0] = new MocrCharacter(); chars[0].setRect(245, 438, 256, 453); chars[0].setUnicode('p');
			chars[1] = new MocrCharacter(); chars[1].setRect(256, 446, 260, 450); chars[1].setUnicode('.');
			referenceText.add(chars);

			chars = new MocrCharacter[4];
			chars[0] = new MocrCharacter(); chars[0].setRect(306, 488, 313, 502); chars[0].setUnicode('1');
			chars[1] = new MocrCharacter(); chars[1].setRect(315, 488, 326, 503); chars[1].setUnicode('8');
			chars[2] = new MocrCharacter(); chars[2].setRect(326, 488, 333, 502); chars[2].setUnicode('1');
			chars[3] = new MocrCharacter(); chars[3].setRect(336, 487, 346, 502); chars[3].setUnicode('0');
			referenceText.add(chars);


			chars = new MocrCharacter[3];
			chars[0] = new MocrCharacter(); chars[0].setRect(342, 508, 354, 524); chars[0].setUnicode('S');
			chars[1] = new MocrCharacter(); chars[1].setRect(354, 512, 364, 524); chars[1].setUnicode('a');
			chars[2] = new MocrCharacter(); chars[2].setRect(364, 512, 374, 523); chars[2].setUnicode('n');
			referenceText.add(chars);


			chars = new MocrCharacter[2];
			chars[0] = new MocrCharacter(); chars[0].setRect(441, 508, 454, 523); chars[0].setUnicode('C');
			chars[1] = new MocrCharacter(); chars[1].setRect(454, 508, 466, 523); chars[1].setUnicode('A');
			referenceText.add(chars);

			rectsToExtract = new ArrayList<>(2);
			rectsToExtract.add(new Rect(240, 300, 610, 340));
			rectsToExtract.add(new Rect(340, 460, 520, 485));
		}
		else if (id.equals("BusinessCards"))
		{
			documentType = FrameMerger.DataCaptureDocumentType.BCR;
			schemeId = id;
			languages.add(RecognitionLanguage.English);
			findTextExtendedOptions = 16;
		}
		else
			throw new BadSchemeException("Unknown scheme name");
	}

	/**
	 * Reads the current area of interest, reference data, custom regex and validator, document
	 * type and languages, so a change to any of them needs a new merger; the worker calls this
	 * under the service lock.
	 */
	void createMerger() throws Engine.LicenseException, IOException
	{
		merger = getEngine().instance().getFrameMerger(areaOfInterest, referenceText, rectsToExtract, customRegExp, customOnValidate, null, documentType, languages);
	}

	@Override
	protected void doOnStop()
	{
		// Closing and nulling the merger makes the next frame build a fresh one.
		if (merger != null)
		{
			merger.close();
			merger = null;
		}
	}

	@Override
	protected void doInvalidate()
	{
		// Same teardown as on stop, so a merger built with old settings is not reused after
		// invalidation.
		if (merger != null)
		{
			merger.close();
			merger = null;
		}
	}

	@Override
	public IDataCaptureProfileBuilder configureDataCaptureProfile()
	{
		// NOTE: _not_ thread safe
		return new DataCaptureProfileBuilder();
	}

	@Override
	public IDataCaptureService.ExtendedSettings getExtendedSettings()
	{
		return this;
	}
	
	class DataCaptureProfileBuilder implements IDataCaptureProfileBuilder
	{
		/**
		 * Stays null until setRecognitionLanguage is called; checkAndApply then falls back to
		 * English.
		 */
		public HashSet<RecognitionLanguage> RecognitionLanguages;
		public ArrayList<SchemeBuilder> Schemes;

		DataCaptureProfileBuilder()
		{
			Schemes = new ArrayList<>();
		}

		/**
		 * Returns the last added scheme, so later calls configure the newest one; throws on an
		 * empty list.
		 */
		private SchemeBuilder getScheme()
		{
			return Schemes.get(Schemes.size() - 1);
		}

		/**
		 * Accepts only Java identifier syntax: "field1" passes, while "1field" and the empty
		 * string fail.
		 */
		private void checkId(String id)
		{
			boolean ok = id.length() > 0;
			for (int i = 0; i < id.length(); i++)
			{
				if (i == 0)
				{
					if (!Character.isJavaIdentifierStart(id.charAt(i)))
						ok = false;
				}
				else if (!Character.isJavaIdentifierPart(id.charAt(i)))
					ok = false;

				if (!ok)
					break;
			}


			if (!ok)
				throw new IDataCaptureProfileBuilder.ProfileCheckException(String.format("Not a valid id: %s.", id));
		}
		
		@Override
		public IDataCaptureProfileBuilder setRecognitionLanguage(Language... languages)
		{
			HashSet<RecognitionLanguage> recognitionLanguages =
					RecognitionCoreAPI.createSetOfRecognitionLanguages(languages);
			// An empty resulting set is rejected, so at least one given language must map to a
			// recognition language.
			if (recognitionLanguages.size() == 0)
				throw new IllegalArgumentException();
			RecognitionLanguages = recognitionLanguages;
			return this;
		}

		@Override
		public ISchemeBuilder addScheme(String id)
		{
			if (id == null || id.trim().length() == 0)
				throw new IllegalArgumentException(String.format("Scheme Id: %s is empty.", id));

			// The id is stored trimmed; each call adds another scheme rather than replacing the
			// previous one.
			Schemes.add(new SchemeBuilder(id.trim()));
			return getScheme();
		}

		class FieldBuilder implements IFieldBuilder
		{
			public String Id;
			public String Name;
			public  String RegExp;
			public IDataCaptureProfileBuilder.Predicate<String> OnValidate;

			public FieldBuilder(String id)
			{
				Id = id;
			}

			/**
			 * A field needs a valid id and a non-empty regex; Pattern.compile throws
			 * PatternSyntaxException on a malformed regex before it reaches the merger.
			 */
			public void check() throws IDataCaptureProfileBuilder.ProfileCheckException
			{
				checkId(Id);
				if (RegExp == null || RegExp.length() == 0)
					throw new IDataCaptureProfileBuilder.ProfileCheckException("Only fields matched by regular expressions are currently supported.");
				Pattern.compile(RegExp);
			}

			@Override
			public IFieldBuilder setName(String name)
			{
				if (name == null || name.trim().length() == 0)
					throw new IllegalArgumentException("Not a valid name.");
				Name = name.trim();
				return this;
			}

			@Override
			public IFieldBuilder setRegEx(String pattern)
			{
				// Trimmed here, so check treats a whitespace-only pattern as missing.
				RegExp = pattern != null ? pattern.trim() : null;
				return this;
			}

			@Override
			public IFieldBuilder setOnValidate(Predicate<String> onValidate)
			{
				OnValidate = onValidate;
				return this;
			}
		}

		class SchemeBuilder implements ISchemeBuilder
		{
			public String Id;
			public String Name;
			public ArrayList<FieldBuilder> Fields;

			public SchemeBuilder(String id)
			{
				Id = id;
				Fields = new ArrayList<>();
			}

			public void check() throws IDataCaptureProfileBuilder.ProfileCheckException
			{
				checkId(Id);
				// A scheme must hold exactly one field, which is then checked.
				if (Fields.size() == 0)
					throw new IDataCaptureProfileBuilder.ProfileCheckException(String.format("Scheme %s is empty.", Id));
				else if (Fields.size() != 1)
					 throw new IDataCaptureProfileBuilder.ProfileCheckException(String.format("Scheme %s. Only one field per scheme is currently supported.", Id));

				for (FieldBuilder f : Fields)
					f.check();
			}

			private FieldBuilder getField()
			{
				return Fields.get(Fields.size() - 1);
			}


			@Override
			public ISchemeBuilder setName(String name)
			{
				if (name == null || name.trim().length() == 0)
					throw new IllegalArgumentException("Not a valid name");
				Name = name.trim();
				return this;
			}

			@Override
			public IFieldBuilder addField(String id)
			{
				// Unlike scheme ids, field ids are stored untrimmed, so checkId rejects an id with
				// surrounding spaces.
				if (id == null || id.length() == 0)
					throw new IllegalArgumentException("Not a valid field id.");

				Fields.add(new FieldBuilder(id));
				return getField();
			}
		}

		@Override
		public void checkAndApply() throws IDataCaptureProfileBuilder.ProfileCheckException
		{
			// BCR profiles accept no schemes, though languages can still be set; every other type
			// needs exactly one scheme.
			if (documentType == FrameMerger.DataCaptureDocumentType.BCR)
			{
				if (Schemes.size() != 0)
					throw new IDataCaptureProfileBuilder.ProfileCheckException("Not supported.");
			}
			else
			{
				if (Schemes.size() == 0)
					throw new IDataCaptureProfileBuilder.ProfileCheckException("Profile is empty.");
				else if (Schemes.size() != 1)
					throw new IDataCaptureProfileBuilder.ProfileCheckException("Only one scheme per profile is currently supported.");
			}

			for (SchemeBuilder s : Schemes)
				s.check();

			if (RecognitionLanguages == null || RecognitionLanguages.size() == 0)
			{
				languages = new HashSet<>();
				languages.add(RecognitionLanguage.English);
			}
			else
				languages = RecognitionLanguages;

			// Applying one scheme switches the service to Custom capture: scheme and field names
			// fall back to their ids, the field's regex and validator feed the next merger, and
			// the rotation and extended options are reset.
			if (Schemes.size() == 1)
			{
				documentType = FrameMerger.DataCaptureDocumentType.Custom;

				SchemeBuilder scheme = getScheme();
				schemeId = scheme.Id;
				if (scheme.Name == null || scheme.Name.length() <= 0)
					schemeName = scheme.Id;
				else
					schemeName = scheme.Name;

				FieldBuilder field = scheme.getField();
				customFieldId = field.Id;
				if (field.Name == null || field.Name.length() <= 0)
					customFieldName = field.Id;
				else
					customFieldName = field.Name;
				customRegExp = field.RegExp;
				customOnValidate = field.OnValidate;

				verticalEuropeanRotation = 0;
				findTextExtendedOptions = 0;
			}
		}
	}

	static class BadSchemeException extends Exception
	{
		public BadSchemeException(String message)
		{
			super(message);
		}
	}
}
