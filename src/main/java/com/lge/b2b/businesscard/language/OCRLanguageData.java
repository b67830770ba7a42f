/*
 * Describes one OCR language row: the OCR library's Language value, its display title, its code
 * string, and whether it is checked. The two-argument constructor turns a code string into a
 * Language and then rebuilds the code and title from that value. The stored code is therefore
 * always one of the thirteen code resources. getLanguage, getTitle and getCode are three parallel
 * chains over the same thirteen languages and the string resources that match them.
 */
package com.lge.b2b.businesscard.language;

import android.content.Context;

import com.mitavik.mobile.rtr.Language;
import com.lge.b2b.businesscard.R;

/***  OCR 언어 설정 */
public class OCRLanguageData {
    /**
     * The OCR library's language value; the constructor sets it first, because code and title are
     * worked out from it.
     */
    public Language language;
    public String title;
    /**
     * Code string saved to the database and preferences for this row.
     */
    public String ocr_language_code;
    /**
     * Starts false; the database read and dbUpdate set it.
     */
    public boolean isCheck = false;

    /**
     * Leaves every field but isCheck unset, for a caller to fill.
     */
    public OCRLanguageData() {

    }

    /**
     * The order matters: getCode and getTitle read the language set on the first line. Example: a
     * code equal to str_ocr_language_code_fr gives French, then the French code and title.
     */
    public OCRLanguageData(Context context, String languageCode) {

        language = getLanguage(context, languageCode);
        ocr_language_code = getCode(context, language);
        title = getTitle(context, language);
    }

    /**
     * Compares languageCode with each code resource in turn and returns the first match. An
     * unknown code, for example "xx", falls back to English, so the row then holds the English
     * code and title. A null languageCode throws NullPointerException on the first comparison.
     */
    public Language getLanguage(Context context, String languageCode) {
        if (languageCode.equals(context.getString(R.string.str_ocr_language_code_ch_si))) {
            return Language.ChineseSimplified;
        } else if (languageCode.equals(context.getString(R.string.str_ocr_language_code_ch_tr))) {
            return Language.ChineseTraditional;
        } else if (languageCode.equals(context.getString(R.string.str_ocr_language_code_en))) {
            return Language.English;
        } else if (languageCode.equals(context.getString(R.string.str_ocr_language_code_fr))) {
            return Language.French;
        } else if (languageCode.equals(context.getString(R.string.str_ocr_language_code_ge))) {
            return Language.German;
        } else if (languageCode.equals(context.getString(R.string.str_ocr_language_code_el))) {
            return Language.Greek;
        } else if (languageCode.equals(context.getString(R.string.str_ocr_language_code_it))) {
            return Language.Italian;
        } else if (languageCode.equals(context.getString(R.string.str_ocr_language_code_jp))) {
            return Language.Japanese;
        } else if (languageCode.equals(context.getString(R.string.str_ocr_language_code_ko))) {
            return Language.Korean;
        } else if (languageCode.equals(context.getString(R.string.str_ocr_language_code_po))) {
            return Language.Polish;
        } else if (languageCode.equals(context.getString(R.string.str_ocr_language_code_po_br))) {
            return Language.PortugueseBrazilian;
        } else if (languageCode.equals(context.getString(R.string.str_ocr_language_code_ru))) {
            return Language.Russian;
        } else if (languageCode.equals(context.getString(R.string.str_ocr_language_code_sp))) {
            return Language.Spanish;
        } else {
            return Language.English;
        }
    }

    /**
     * Returns null for any Language outside the thirteen listed. The constructor never reaches
     * that case, because getLanguage returns only these thirteen.
     */
    public String getTitle(Context context, Language language) {
        if (language == Language.ChineseSimplified) {
            return context.getString(R.string.str_ocr_language_ch_si);
        } else if (language == Language.ChineseTraditional) {
            return context.getString(R.string.str_ocr_language_ch_tr);
        } else if (language == Language.English) {
            return context.getString(R.string.str_ocr_language_en);
        } else if (language == Language.French) {
            return context.getString(R.string.str_ocr_language_fr);
        } else if (language == Language.German) {
            return context.getString(R.string.str_ocr_language_ge);
        } else if (language == Language.Greek) {
            return context.getString(R.string.str_ocr_language_el);
        } else if (language == Language.Italian) {
            return context.getString(R.string.str_ocr_language_it);
        } else if (language == Language.Japanese) {
            return context.getString(R.string.str_ocr_language_jp);
        } else if (language == Language.Korean) {
            return context.getString(R.string.str_ocr_language_ko);
        } else if (language == Language.Polish) {
            return context.getString(R.string.str_ocr_language_po);
        } else if (language == Language.PortugueseBrazilian) {
            return context.getString(R.string.str_ocr_language_po_br);
        } else if (language == Language.Russian) {
            return context.getString(R.string.str_ocr_language_ru);
        } else if (language == Language.Spanish) {
            return context.getString(R.string.str_ocr_language_sp);
        } else {
            return null;
        }
    }

    /**
     * Inverse of getLanguage for the thirteen listed languages, so a known code comes back
     * unchanged; any other Language gives null.
     */
    public String getCode(Context context, Language language) {
        if (language == Language.ChineseSimplified) {
            return context.getString(R.string.str_ocr_language_code_ch_si);
        } else if (language == Language.ChineseTraditional) {
            return context.getString(R.string.str_ocr_language_code_ch_tr);
        } else if (language == Language.English) {
            return context.getString(R.string.str_ocr_language_code_en);
        } else if (language == Language.French) {
            return context.getString(R.string.str_ocr_language_code_fr);
        } else if (language == Language.German) {
            return context.getString(R.string.str_ocr_language_code_ge);
        } else if (language == Language.Greek) {
            return context.getString(R.string.str_ocr_language_code_el);
        } else if (language == Language.Italian) {
            return context.getString(R.string.str_ocr_language_code_it);
        } else if (language == Language.Japanese) {
            return context.getString(R.string.str_ocr_language_code_jp);
        } else if (language == Language.Korean) {
            return context.getString(R.string.str_ocr_language_code_ko);
        } else if (language == Language.Polish) {
            return context.getString(R.string.str_ocr_language_code_po);
        } else if (language == Language.PortugueseBrazilian) {
            return context.getString(R.string.str_ocr_language_code_po_br);
        } else if (language == Language.Russian) {
            return context.getString(R.string.str_ocr_language_code_ru);
        } else if (language == Language.Spanish) {
            return context.getString(R.string.str_ocr_language_code_sp);
        } else {
            return null;
        }
    }
}
