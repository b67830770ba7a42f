/*
 * Keeps OCR settings and uses them to build a recognition manager, then turns its layout output
 * into TextBlock, TextLine and CharInfo arrays. The manager is built lazily on the first
 * recognizeText call from the stored fields: built-in or user languages, thread count, orientation
 * flag, external recognizer and area of interest. Setters that store a new value call invalidate,
 * which closes and drops both managers so the next call rebuilds them with the new settings.
 * Translation lazily builds its own manager with the dictionary path. All three settings getters
 * return this object.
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
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrImageRegion;
import com.mitavik.mobile.ocr4.layout.MocrLayout;
import com.mitavik.mobile.ocr4.layout.MocrPrebuiltLayoutInfo;
import com.mitavik.mobile.ocr4.layout.MocrTextBlock;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements the API and its three settings interfaces at once, so each settings getter can hand
 * out this same instance.
 */
class RecognitionCoreAPI implements IRecognitionCoreAPI, 
    IRecognitionCoreAPI.TextRecognitionSettings,
    IRecognitionCoreAPI.ProcessingSettings,
    IRecognitionCoreAPI.ExtendedSettings {
  
  /**
   * Starts as English from the constructor and is only ever replaced by a non-empty set.
   */
  private HashSet<RecognitionLanguage> languages;
  /**
   * Set together with userLanguagesPatternFilename by the custom-languages property; when both are
   * set they replace the built-in languages.
   */
  private HashSet<IRecognitionLanguage> userLanguages;
  private String translationDictionaryName;
  /**
   * Zero means the manager is given one thread per available processor.
   */
  private int numberOfProcessingThreads = 0;
  private String userLanguagesPatternFilename;
  private RecognitionManager recognitionManager;
  // Translation keeps its own manager, built with the dictionary, apart from recognition's.
  private RecognitionManager translationManager;
  private EngineImpl engine;
  /**
   * Derived from areaOfInterest only while building the recognition manager; null means the whole
   * image is recognized.
   */
  private MocrImageRegion imageRegion;
  private Rect areaOfInterest;
  private Boolean textOrientationDetectionEnabled = true;
  private String externalRecognizerSettings;
  
  RecognitionCoreAPI(EngineImpl eng) {
    engine = eng;
    languages = new HashSet<>(1);
    languages.add(RecognitionLanguage.English);
  }

  @Override
  public TextBlock[] recognizeText(final Bitmap image, final TextRecognitionCallback callback) {
    if (image == null) {
      throw new IllegalArgumentException("The 'image' argument is null");
    }
    if (callback == null) {
      throw new IllegalArgumentException("The 'callback' argument is null");
    }

    // Runs before the try block, so an area that does not fit this image's size throws to the
    // caller instead of reaching callback.onError.
    checkAreaOfInterest(image.getWidth(), image.getHeight());
    
    try {
      // The manager is reused across calls until invalidate drops it after a settings change or
      // close.
      if (recognitionManager == null) {
        RecognitionConfiguration rmc = new RecognitionConfiguration();
        
        // An exception thrown here is inside the try, so it reaches callback.onError and the
        // method returns null. User languages get an empty built-in set, so only they are
        // configured.
        if (userLanguages != null || userLanguagesPatternFilename != null) {
          if (userLanguages == null || userLanguagesPatternFilename == null) {
            throw new IllegalArgumentException(
                "Arguments 'userLanguages' and 'userPatternsName' must be both null or both not null"
            );
          }
          rmc.setRecognitionLanguages(new HashSet<RecognitionLanguage>());
          rmc.setUserRecognitionLanguages(userLanguagesPatternFilename, userLanguages);
        } else {
          rmc.setRecognitionLanguages(languages);
        }
        rmc.setImageResolution(0);
        // 2 enables text orientation detection
        rmc.setImageProcessingOptions(
          textOrientationDetectionEnabled ? 2 : 0
        );
        rmc.setRecognitionConfidenceLevel(RecognitionConfiguration.RecognitionConfidenceLevel.LEVEL3);

        recognitionManager = engine.instance().getRecognitionManager(rmc);
        // For example, with 0 threads stored on an eight-processor device the manager gets 8.
        recognitionManager.setRecognizerThreadsCount(
          numberOfProcessingThreads > 0 ? numberOfProcessingThreads : Runtime.getRuntime().availableProcessors()
        );
        recognitionManager.setExternalRecognizer(externalRecognizerSettings);

        // Set the area of interest
        ArrayList<Rect> aoi = new ArrayList<>(1);
        if (areaOfInterest == null)
        {
          imageRegion = null;
        }
        else
        {
          aoi.add(areaOfInterest);
          imageRegion = new MocrImageRegion(aoi);        }
      }

      // Recognize
      RecognitionManager.RecognitionCallback recCallback = new RecognitionManager.RecognitionCallback() {
        // Warnings not listed here reach the callback as null. The callback's boolean result is
        // returned to the manager unchanged.
        @Override
        public boolean onRecognitionProgress(int percent, RecognitionManager.RecognitionWarning warning) {
          Warning wrn = null;
          switch(warning) {
            case ProbablyBadImage:
              wrn = Warning.ProbablyLowQualityImage;
              break;

            case SlowRecognition:
              wrn = Warning.RecognitionIsSlow;
              break;

            case SureWrongLanguages:
              wrn = Warning.WrongLanguage;
              break;

            case ProbablyWrongLanguages:
              wrn = Warning.ProbablyWrongLanguage;
              break;

            case SmallTextSize:
              wrn = Warning.TextTooSmall;
              break;

            default:// do nothing
          }
          return callback.onProgress(percent, wrn);
        }
    
        @Override
        public void onRotationTypeDetected(RecognitionManager.RotationType type) {
          // Maps the detected rotation to degrees: CLOCKWISE gives 270, COUNTERCLOCKWISE 90,
          // UPSIDE_DOWN 180 and anything else 0.
          int angle;
          switch (type) {
            case CLOCKWISE:
              angle = 270;
              break;
          
            case COUNTERCLOCKWISE:
              angle = 90;
              break;

            case UPSIDE_DOWN:
              angle = 180;
              break;
           
            default:
              angle = 0;
              break;
          }
          callback.onTextOrientationDetected(angle);
        }
    
        @Override
        public void onPrebuiltWordsInfoReady(MocrPrebuiltLayoutInfo prebuiltWordsInfo)
        {
            //Do not implement...
        }
      };

      // A null layout skips the conversion and returns null without calling onError.
      MocrLayout layout = recognitionManager.recognizeText(image, imageRegion, recCallback);
      if (layout != null) {
        Collection<MocrTextBlock> blocks = layout.getTextBlocks();
        TextBlock[] blocks2 = new TextBlock[blocks.size()];
    
        int blockPtr = 0;
        for (MocrTextBlock block : blocks) {
          Collection<MocrTextLine> lines = block.getTextLines();
          TextLine[] lines2 = new TextLine[lines.size()];
          int linePtr = 0;
          for (MocrTextLine line : lines) {
            Collection<MocrCharacter> chars = line.getCharacters();
            // Line text is built by appending each character's unicode value in iteration order.
            // chars2 is filled in that same order, so the text and the CharInfo array follow the
            // layout's character sequence.
            StringBuilder textStrBuilder = new StringBuilder(chars.size());
            CharInfo[] chars2 = new CharInfo[chars.size()];
            int charPtr = 0;
            for (MocrCharacter c : chars) {
              textStrBuilder.append(c.getUnicode());
              Rect rect = c.getRect();
              // Each character gets both its rectangle and the four-corner quad made from it.
              chars2[charPtr] = new CharInfo(
                c.getColor(),
                c.getBgColor(),
                rect,
                rectToQuad(rect),
                c.getAttributes()
              );
              ++charPtr;
            }
            Rect rect = line.getRect();
            lines2[linePtr] = new TextLine(
              textStrBuilder.toString(),
              rect,
              rectToQuad(rect),
              chars2
            );
            ++linePtr;
          }
          blocks2[blockPtr] = new TextBlock(lines2);
          ++blockPtr;
        }
        return blocks2;
      }
    } catch (Engine.LicenseException err) {
      callback.onError(err);
    } catch (Exception err) {
      callback.onError(err);
    }
    return null;
  }

  @Override
  public TranslationResult translate(String query) 
    throws Engine.LicenseException, IOException {
    // Built with a default configuration plus the dictionary path, and kept until invalidate.
    // Setting a dictionary therefore also forces the recognition manager to be rebuilt.
    if (translationManager == null) {
      RecognitionConfiguration rmc = new RecognitionConfiguration();
      translationManager = engine.instance().getRecognitionManager(rmc);
      
      translationManager.setDictionary(translationDictionaryName);
    }

    RecognitionManager.InternalTranslationResult res = new RecognitionManager.InternalTranslationResult();
    String translation = translationManager.translate(query, res);
    int[] mapping = null;
    // Copies the mapping into a fresh array, so the result does not hold the array inside res.
    if (res.mapping != null) {
      mapping = new int[res.mapping.length];
      System.arraycopy(res.mapping, 0, mapping, 0, res.mapping.length);
    }
    return new TranslationResult(translation, mapping);
  }

  @Override
  public void setTranslationDictionary(String dictionaryFullPath) {
    translationDictionaryName = dictionaryFullPath;
    invalidate();
  }

  @Override
  public void close() {
    // Closing releases both managers, as a settings change does.
    invalidate();
  }

  /**
   * Closes and nulls each manager that exists, so calling it twice is harmless. The next
   * recognizeText or translate then builds a new manager from the current fields.
   */
  void invalidate() {
    if (recognitionManager != null) {
      recognitionManager.close();
      recognitionManager = null;
    }
    if (translationManager != null) {
      translationManager.close();
      translationManager = null;
    }
  }

  @Override
  public int getProcessingThreadsCount() {
    return numberOfProcessingThreads;
  }

  @Override
  public void setProcessingThreadsCount(int threadsCount) {
    // Accepts 0 to 64 inclusive. Only a different value triggers invalidate.
    if (threadsCount < 0 || threadsCount > 64) {
      throw new IllegalArgumentException("EXPECTED threadsCount >= 0 AND threadsCount <= 64");
    }
    if (numberOfProcessingThreads != threadsCount) {
      numberOfProcessingThreads = threadsCount;
      invalidate();
    }
  }

  @Override
  public void setRecognitionLanguage(Language... languages) {
    HashSet<RecognitionLanguage> langs = createSetOfRecognitionLanguages(languages);
    // An empty argument list throws and leaves the previous languages in place.
    if (langs.size() == 0) {
      throw new IllegalArgumentException();
    }
    this.languages = langs;
    invalidate();
  }
  
  /**
   * Each API language is matched to the engine enum by name, with Belarusian mapped to
   * Byelorussian. A name with no matching constant makes valueOf throw IllegalArgumentException.
   * Repeated languages collapse in the set.
   */
  static public HashSet<RecognitionLanguage> createSetOfRecognitionLanguages(Language... languages) {
    HashSet<RecognitionLanguage> langs = new HashSet<>(languages.length);
    for (Language l : languages) {
      switch (l) {
        case Belarusian:
          langs.add(RecognitionLanguage.Byelorussian);
          break;
        
        default:
          langs.add(RecognitionLanguage.valueOf(l.name()));
          break;
      }
    }
    return langs;
  }
  
  @Override
  public void setAreaOfInterest(Rect rect) {
    // True when the stored area differs from the new one, including a change to or from null. The
    // rect is copied, so later changes to the caller's Rect do not alter the stored area.
    if (areaOfInterest != null && !areaOfInterest.equals(rect) || areaOfInterest == null && rect != null) {
      areaOfInterest = rect == null ? null : new Rect(rect);
      invalidate();
    }
  }

  @Override
  public void setTextOrientationDetectionEnabled(Boolean enabled) {
    textOrientationDetectionEnabled = enabled;
    invalidate();
  }
  
  // Helper function
  static Point[] rectToQuad(Rect rect) {    
    return new Point[] {
      new Point(rect.left, rect.bottom),
      new Point(rect.left, rect.top),
      new Point(rect.right, rect.top),
      new Point(rect.right, rect.bottom)
    };
  }
  
  /**
   * The area must be non-empty and lie inside the image. For a 100 by 50 image, Rect(0, 0, 100,
   * 50) passes, while a right edge of 101 or left equal to right throws.
   */
  private void checkAreaOfInterest(int imageWidth, int imageHeight)
  {
    if (areaOfInterest != null) {
      if (areaOfInterest.left < 0 
          || areaOfInterest.left >= areaOfInterest.right 
          || areaOfInterest.right > imageWidth 
          || areaOfInterest.top < 0 
          || areaOfInterest.top >= areaOfInterest.bottom 
          || areaOfInterest.bottom > imageHeight) {
        throw new IllegalArgumentException("Illegal area of interest");
      }
    }
  }
  
  @Override
  public void setNamedProperty(String name, Object value) {
    if (name == null) {
      throw new IllegalArgumentException("Argument 'name' is null");
    }
    switch (name) {
      case "CustomRecognitionLanguages":
        // Null clears the user languages and their pattern file, so the next build falls back to
        // the built-in languages.
        if (value == null) {
          userLanguagesPatternFilename = null;
          userLanguages = null;
          invalidate();
        }
        else if (value instanceof String) {
          setCustomRecognitionLanguages((String) value);
        }
        else {
          throw new IllegalArgumentException("'Value' argument should be string for 'languages' property");
        }
        break;
      case "Recognizer":
        if (value == null) {
          if (externalRecognizerSettings != null) {
            externalRecognizerSettings = null;
            invalidate();
          }
        }
        else if (value instanceof String) {
          // Reassigning the same string does nothing, which avoids a needless manager rebuild.
          if (!value.equals(externalRecognizerSettings)) {
            externalRecognizerSettings = (String) value;
            invalidate();
          }
        }
        else {
          throw new IllegalArgumentException("'Value' argument should be string for 'Recognizer' property");
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown property name");
    }
  }
  
  private void setCustomRecognitionLanguages(String customLanguages) {
    // The first line names the pattern file; each later line is name:id or name:id:NoDictionary.
    // For example, "p.rom\nX:5" yields the pattern name "p" and one language with id 5, built with
    // "X".
    String[] lines = customLanguages.split("\\n");
    // Requires the pattern line plus at least one language line.
    if (lines.length < 2) {
      throw new IllegalArgumentException("Wrong language config: no language selected or rom file presented");
    }
    String pattern = lines[0];
    if (!pattern.endsWith(PATTERN_FILE_EXTENSION)) {
      throw new IllegalArgumentException("Wrong patterns file name");
    }
    
    // Strips the extension, so "p.rom" becomes "p".
    String patternFilename = pattern.substring(0, pattern.length() - PATTERN_FILE_EXTENSION.length());

    HashSet<IRecognitionLanguage> languages = new HashSet<>();
    Set<Integer> ids = new HashSet<>();
    for (int i = 1; i < lines.length; ++i) {
      String s = lines[i];
      String[] ss = s.split(":");
      if (ss.length < 2 || ss.length > 3) {
        throw new IllegalArgumentException(String.format("Wrong numbers of tokens in language described in line %d", i));
      }
      Integer id;
      try {
        id = Integer.valueOf(ss[1]);
      } catch (NumberFormatException err) {
        throw new IllegalArgumentException(String.format("Wrong language id described in line %d", i));
      }
      boolean noDict;
      if (ss.length == 3) {
        if (!"NoDictionary".equals(ss[2])) {
          throw new IllegalArgumentException(String.format("Wrong language description in line %d", i));
        }
        noDict = true;
      }
      else {
        noDict = false;
      }
      // Every line is checked before any field is assigned, so a duplicate id or any other bad
      // line leaves the previous configuration untouched.
      if (ids.contains(id)) {
        throw new IllegalArgumentException("Duplicate language ids");        
      }
      ids.add(id);
      // With NoDictionary the first token is dropped and null is passed instead.
      UserRecognitionLanguage lang = new UserRecognitionLanguage(id, noDict ? null : ss[0]);
      languages.add(lang);
    }
    
    userLanguagesPatternFilename = patternFilename;
    userLanguages = languages;
    invalidate();
  }
  
  /**
   * Only the suffix check and the stripping above use this.
   */
  private static final String PATTERN_FILE_EXTENSION = ".rom";

  @Override
  public ExtendedSettings getExtendedSettings() {
    return this;
  }
  
  @Override
  public ProcessingSettings getProcessingSettings() {
    return this;
  }
  
  @Override
  public TextRecognitionSettings getTextRecognitionSettings() {
    return this;
  }}
