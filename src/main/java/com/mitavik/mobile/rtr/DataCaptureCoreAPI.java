/*
 * Extracts business-card fields from a bitmap through a cached recognition manager, and also
 * serves as its own processing, extended and data-capture settings object. Setters for languages,
 * profile, orientation detection, thread count and custom languages store their values and close
 * the cached manager. The next extractDataFromImage call then rebuilds the manager from the
 * current settings. Each recognized field becomes a DataField tree: its components or, for
 * multi-line fields, one child per line, down to per-character boxes. Custom languages are parsed
 * from a text property into a patterns name and a set of user languages, which take the place of
 * the built-in ones.
 */
package com.mitavik.mobile.rtr;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.IRecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionConfiguration;
import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.RecognitionManager;
import com.mitavik.mobile.ocr4.UserRecognitionLanguage;
import com.mitavik.mobile.ocr4.layout.MocrBcrComponent;
import com.mitavik.mobile.ocr4.layout.MocrBcrField;
import com.mitavik.mobile.ocr4.layout.MocrBusinessCard;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

class DataCaptureCoreAPI implements IDataCaptureCoreAPI, IDataCaptureCoreAPI.ProcessingSettings, IDataCaptureCoreAPI.ExtendedSettings, IDataCaptureCoreAPI.DataCaptureSettings {
    private EngineImpl engine;
    /**
     * Built-in languages, used only when no custom languages are set; starts as English alone, and
     * setRecognitionLanguage rejects an empty replacement.
     */
    private HashSet<RecognitionLanguage> languages;
    private String profile = "BusinessCards";
    /**
     * Zero means the processor count is used when the manager is built; the setter accepts 0 to
     * 64.
     */
    private int numberOfProcessingThreads = 0;

    //Patterns file for custom recognition languages
    private String userLanguagesPatternFilename;
    //User created recognition languages
    private HashSet<IRecognitionLanguage> userLanguages;

    /**
     * Built lazily by the first extraction after any settings change; null after a setter or
     * close.
     */
    private RecognitionManager recognitionManager;

    /**
     * Suffix the first config line must end with; it is stripped to get the patterns name.
     */
    private static final String PATTERN_FILE_EXTENSION = ".rom";

    /**
     *
     * @param engine -  Engine
     */
    DataCaptureCoreAPI(EngineImpl engine) {
        this.engine = engine;

        languages = new HashSet<>(1);
        languages.add(RecognitionLanguage.English);
    }

    /**
     * Extracts business card data fields from the given image.<br>
     * Errors are reported to the callback and null is returned.
     */
    @Override
    public IDataCaptureCoreAPI.DataField[] extractDataFromImage(Bitmap image, Callback callback) {
        if (image == null) {
            throw new IllegalArgumentException("The 'image' argument is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("The 'callback' argument is null");
        }

        IDataCaptureCoreAPI.DataField[] res = null;
        // Any other profile skips recognition and returns null without calling the callback,
        // though setProfile only accepts the business-cards id.
        if (profile.equals(DataCaptureProfile.BUSINESS_CARDS.getId())) {
            try {
                // Reuse the cached manager; every setter nulls it, so a manager built here
                // reflects the current settings.
                if (this.recognitionManager == null){
                    RecognitionConfiguration config = new RecognitionConfiguration();

                    if (userLanguages != null || userLanguagesPatternFilename != null){
                        // The parser sets both fields together and the property setter clears both
                        // together, so this only catches a mismatched pair.
                        if (userLanguages == null || userLanguagesPatternFilename == null)
                            throw new IllegalArgumentException("Arguments 'userLanguages' and 'userPatternsName' must be both null or both not null");

                        // Custom languages replace the built-in ones, so an empty built-in set is
                        // passed alongside them.
                        config.setRecognitionLanguages(new HashSet<RecognitionLanguage>());
                        config.setUserRecognitionLanguages(userLanguagesPatternFilename, userLanguages);
                    }
                    else
                    {
                        config.setRecognitionLanguages(languages);
                    }

                    config.setImageResolution(0);
                    // Option value is 2 when orientation detection is on and 0 otherwise.
                    config.setImageProcessingOptions(textOrientationDetectionEnabled ? 2 : 0);
                    config.setRecognitionConfidenceLevel(RecognitionConfiguration.RecognitionConfidenceLevel.LEVEL3);
                    this.recognitionManager = engine.instance().getRecognitionManager(config);
                    // Example: with numberOfProcessingThreads 0 on an 8-core device, 8 recognizer
                    // threads are used; with 3, exactly 3.
                    this.recognitionManager.setRecognizerThreadsCount(numberOfProcessingThreads > 0 ? numberOfProcessingThreads : Runtime.getRuntime().availableProcessors());
                }

                RecognitionManager.RecognitionCallback recognitionCallback = new RecognitionManager.RecognitionCallback() {
                    @Override
                    public void onRotationTypeDetected(RecognitionManager.RotationType rotation) {
                        int degrees = 0;
                        // Maps engine rotation to degrees for the client: upside down 180,
                        // counterclockwise 90, clockwise 270; any other value reports 0.
                        switch (rotation) {
                            case UPSIDE_DOWN:
                                degrees = 180;
                                break;
                            case COUNTERCLOCKWISE:
                                degrees = 90;
                                break;
                            case CLOCKWISE:
                                degrees = 270;
                                break;
                        }
                        callback.onTextOrientationDetected(degrees);
                    }

                    @Override
                    public boolean onRecognitionProgress(int progress, RecognitionManager.RecognitionWarning warning) {
                        IDataCaptureCoreAPI.Warning clientWarning = null;
                        // Any warning not listed here reaches the client as null.
                        switch (warning) {
                            case ProbablyBadImage:
                                clientWarning = IDataCaptureCoreAPI.Warning.ProbablyLowQualityImage;
                                break;
                            case SlowRecognition:
                                clientWarning = IDataCaptureCoreAPI.Warning.RecognitionIsSlow;
                                break;
                            case SmallTextSize:
                                clientWarning = IDataCaptureCoreAPI.Warning.TextTooSmall;
                                break;
                            case SureWrongLanguages:
                                clientWarning = IDataCaptureCoreAPI.Warning.WrongLanguage;
                                break;
                            case ProbablyWrongLanguages:
                                clientWarning = IDataCaptureCoreAPI.Warning.ProbablyWrongLanguage;
                                break;
                        }
                        // The client's boolean result is handed back to the engine as is.
                        return callback.onProgress(progress, clientWarning);
                    }

                    @Override
                    public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo words) {

                    }
                };
                // A null card leaves res null, so null is returned with no error callback.
                MocrBusinessCard card = this.recognitionManager.recognizeBusinessCard(image, recognitionCallback);
                if (card != null) {
                    Collection<MocrBcrField> fields = card.getBcrFields();
                    res = new IDataCaptureCoreAPI.DataField[fields.size()];

                    int i = 0;
                    String type;
                    for (MocrBcrField field : fields) {
                        type = field.getType().toString();
                        // The type string also yields a display name, e.g. "PhoneNumber" becomes
                        // "Phone Number".
                        res[i] = createDataField(type, componentIdToName(type), field.getText(), field.getComponents(), field.getTextLines());
                        i++;
                    }
                }
            } catch (Engine.LicenseException ex) {
                callback.onError(ex);
                return null;
            } catch (Exception ex) {
                callback.onError(ex);
                return null;
            }
        }
        return res;
    }

    /**
     * Components become children, each built from its own text lines. A field spanning several
     * lines gets one quadrangle merged from all its lines and, if it had no components, one child
     * per line. A single-line field goes to the per-line overload, which keeps the component
     * children and adds character info.
     */
    IDataCaptureCoreAPI.DataField createDataField(String type, String name, String text, Collection<MocrBcrComponent> components, Collection<MocrTextLine> textLines) {
        int i;
        IDataCaptureCoreAPI.DataField[] children = null;

        if (components != null && components.size() != 0) {
            children = new IDataCaptureCoreAPI.DataField[components.size()];
            i = 0;
            String compType;
            for (MocrBcrComponent component : components) {
                compType = component.getType().toString();
                // Components are passed null components, so nesting stops after one level.
                children[i] = createDataField(compType, componentIdToName(compType), component.getText(), null, component.getTextLines());
                i++;
            }
        }

        // Example: 3 lines and no components give 3 line children; exactly 1 line takes the else
        // branch, which reads the first line.
        if (textLines.size() > 1) {
            if (children == null) {
                children = new IDataCaptureCoreAPI.DataField[textLines.size()];
                i = 0;
                for (MocrTextLine line : textLines) {
                    // Line children have null type and name.
                    children[i] = createDataField(null, null, line, null);
                    i++;
                }
            }
            // Multi-line fields carry no character info and keep the given text as their value.
            return new IDataCaptureCoreAPI.DataField(type, name, text, calculateFieldQuadrangle(textLines), null, children);
        } else {
            // Here the value is rebuilt from the line's characters and the text argument is not
            // used.
            return createDataField(type, name, textLines.iterator().next(), children);
        }
    }

    /**
     * Appends each character's unicode to the value and records per character its rect, a quad
     * made from that rect, and its attributes; the field quad comes from the line rect.
     */
    IDataCaptureCoreAPI.DataField createDataField(String type, String name, MocrTextLine textLine, IDataCaptureCoreAPI.DataField[] children) {
        Collection<MocrCharacter> chars = textLine.getCharacters();
        IDataCaptureCoreAPI.CharInfo[] charInfos = new IDataCaptureCoreAPI.CharInfo[chars.size()];
        String value;

        StringBuilder valueBuilder = new StringBuilder(charInfos.length);
        int i = 0;

        Rect rect;
        for (MocrCharacter ch : chars) {
            valueBuilder.append(ch.getUnicode());

            rect = ch.getRect();
            charInfos[i] = new IDataCaptureCoreAPI.CharInfo(rect, RecognitionCoreAPI.rectToQuad(rect), ch.getAttributes());
            i++;
        }
        value = valueBuilder.toString();
        return new IDataCaptureCoreAPI.DataField(type, name, value, RecognitionCoreAPI.rectToQuad(textLine.getRect()), charInfos, children);
    }

    /**
     * Puts a space before each uppercase letter after the first character; an id with no such
     * letter, empty included, is returned as the same string.
     */
    private static String componentIdToName(String cStrId) {
        boolean anyConverted = false;
        StringBuilder name = new StringBuilder(cStrId.length() * 2);

        for (int i = 0; i < cStrId.length(); ++i) {
            char ch = cStrId.charAt(i);
            if (i > 0 && Character.isUpperCase(ch)) {
                anyConverted = true;
                name.append(' ');
            }

            name.append(ch);
        }

        return anyConverted ? name.toString() : cStrId;
    }

    /**
     * Parses the CustomRecognitionLanguages value, e.g. "user.rom\nfoo:5\nbar:7:NoDictionary"
     * gives patterns name "user" plus languages 5 and 7. It needs at least two lines, and each
     * later line must be name:id or name:id:NoDictionary with a unique integer id. The fields are
     * assigned only after every line passes, so a rejected config leaves the earlier settings in
     * place.
     */
    private void setCustomRecognitionLanguages(String value) {
        String languagesConfiguration = value;
        String[] lines = languagesConfiguration.split("\\n");
        if (lines.length < 2) {
            throw new IllegalArgumentException("Wrong language config: no language selected or rom file presented");
        }

        String[] tokens;
        String userPatternsName;
        int langsStartIndex = 0;

        tokens = lines[0].split("\\n");
        if (tokens.length != 1 || !tokens[0].endsWith(PATTERN_FILE_EXTENSION)) {
            throw new IllegalArgumentException("Wrong patterns file name");
        }
        userPatternsName = tokens[0].substring(0, tokens[0].length() - PATTERN_FILE_EXTENSION.length());
        langsStartIndex++;

        Integer languageId;
        HashSet<IRecognitionLanguage> languages = new HashSet<>();
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = langsStartIndex; i < lines.length; i++) {
            tokens = lines[i].split(":");
            if (tokens.length < 2 || tokens.length > 3) {
                throw new IllegalArgumentException(String.format("Wrong numbers of tokens in language described in line %d", i));
            }

            try {
                languageId = Integer.valueOf(tokens[1]);
            } catch (NumberFormatException e) {
                // The reported line is the array index, where the patterns-file line is 0.
                throw new IllegalArgumentException(String.format("Wrong language id described in line %d", i));
            }

            boolean withoutDictinary = false;
            if (tokens.length == 3) {
                if (tokens[2].equals("NoDictionary")) {
                    withoutDictinary = true;
                } else {
                    throw new IllegalArgumentException(String.format("Wrong language description in line %d", i));
                }
            }

            if (ids.contains(languageId)) {
                throw new IllegalArgumentException("Duplicate language ids");
            }
            ids.add(languageId);

            // With NoDictionary the language is created with null in place of the name token.
            languages.add(new UserRecognitionLanguage(languageId, withoutDictinary ? null : tokens[0]));
        }

        userLanguagesPatternFilename = userPatternsName;
        userLanguages = languages;

        // Drops the cached manager so the next extraction is built with these languages.
        invalidate();
    }

    /**
     * Releases the recognition manager.
     */
    @Override
    public void close() {
        invalidate();
    }
    /**
     * Closes and forgets the cached manager; once it is null, further calls do nothing.
     */
    private void invalidate() {
        if (this.recognitionManager != null) {
            this.recognitionManager.close();
            this.recognitionManager = null;
        }
    }

    @Override
    public void setRecognitionLanguage(Language... languages) {
        HashSet<RecognitionLanguage> l = RecognitionCoreAPI.createSetOfRecognitionLanguages(languages);
        // An empty resulting set is rejected and the previous languages stay.
        if (l.size() == 0){
            throw new IllegalArgumentException();
        }
        this.languages = l;
        invalidate();
    }

    @Override
    public void setProfile(String profile) {
        // Only the business-cards id is accepted; null or any other id throws and leaves the
        // profile unchanged.
        if (Objects.equals(profile, DataCaptureProfile.BUSINESS_CARDS.getId())) {
            this.profile = profile;
            invalidate();
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Defaults to enabled; it is read when the manager is next built.
     */
    private Boolean textOrientationDetectionEnabled = true;
    @Override
    public void setTextOrientationDetectionEnabled(Boolean textOrientationDetectionEnabled) {
        this.textOrientationDetectionEnabled = textOrientationDetectionEnabled;
        invalidate();
    }

    @Override
    public int getProcessingThreadsCount() {
        return numberOfProcessingThreads;
    }

    @Override
    public void setProcessingThreadsCount(int threadsCount) {
        if (threadsCount < 0 || threadsCount > 64)
        {
            throw new IllegalArgumentException("EXPECTED threadsCount >= 0 AND threadsCount <= 64");
        }
        // An unchanged count keeps the cached manager instead of rebuilding it.
        if (this.numberOfProcessingThreads != threadsCount)
        {
            this.numberOfProcessingThreads = threadsCount;
            invalidate();
        }
    }

    // Available property names:
    // - "CustomRecognitionLanguages" Property value is string of following structure:
    // First line: Patterns file name ending with ".rom"
    // Other lines: name:language_id[:NoDictionary]
    @Override
    public void setNamedProperty(String name, Object value) {
        if (name == null) {
            throw new IllegalArgumentException("Argument 'name' is null");
        }

        switch (name) {
            case "CustomRecognitionLanguages":
                // A null value clears the custom languages, so the built-in set is used again.
                if (value == null) {
                    userLanguagesPatternFilename = null;
                    userLanguages = null;
                    invalidate();
                } else if (value instanceof String) {
                    setCustomRecognitionLanguages((String) value);
                } else {
                    throw new IllegalArgumentException("'Value' argument should be string for 'languages' property");
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown property name");
        }
    }

    /**
     * Collects the four corners of each line's rect, e.g. 2 lines give 8 points, and lets the
     * manager merge them into one quadrangle. It relies on the manager built by the current
     * extraction.
     */
    private Point[] calculateFieldQuadrangle(Collection<MocrTextLine> textLines) {
        Point[] source = new Point[textLines.size() * 4];
        int i = 0;
        for (MocrTextLine line : textLines) {
            Point[] lineQuad = RecognitionCoreAPI.rectToQuad(line.getRect());
            for (int j = 0; j < 4; ++j,++i) {
                source[i] = lineQuad[j];
            }
        }

        return this.recognitionManager.calculateFieldQuadrangle(source);
    }

    @Override
    public IDataCaptureCoreAPI.DataCaptureSettings getDataCaptureSettings() {
        // Each settings getter returns this instance, so changes made through any of them clear
        // the same cached manager.
        return this;
    }

    @Override
    public IDataCaptureCoreAPI.ExtendedSettings getExtendedSettings() {
        return this;
    }

    @Override
    public IDataCaptureCoreAPI.ProcessingSettings getProcessingSettings() {
        return this;
    }
}
