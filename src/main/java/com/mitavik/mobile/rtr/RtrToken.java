/*
 * Parses an XML token whose root element is Token into a binding key, validity start and end
 * strings, and a blocked flag. ParseXmlToken builds a DOM from the UTF-8 bytes of the string. It
 * then reads each child element by an absolute XPath, sharing one XPath instance across the reads.
 * Each helper returns null on any exception, and the first null makes ParseXmlToken return false.
 * Fields are written only after every read and check succeeds, so a failed parse leaves the
 * earlier values in place.
 */
package com.mitavik.mobile.rtr;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

class RtrToken {
    String BindingKey;
    /**
     * Validity dates are kept as the raw element text; no date parsing happens here.
     */
    String ValidFrom;
    String ValidTill;
    /**
     * Stays false until a successful parse sets it from the IsAppIDBlocked element.
     */
    boolean IsBlocked = false;

    @Nullable
    private static Document parseXMLString(String token) {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Reject DOCTYPE declarations so no external entities are resolved
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // Feature is not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            // getBytes with a charset name can throw UnsupportedEncodingException, which the catch
            // below handles together with parser errors.
            ByteArrayInputStream is = new ByteArrayInputStream(token.getBytes("UTF-8"));
            doc = db.parse(is);
        } catch (Exception ex) {
            // Any failure, including configuration errors or malformed XML, maps to null, which
            // ParseXmlToken treats as rejection of the token.
            return null;
        }
        return doc;
    }

    @Nullable
    private static String readBindingKey(Document document, XPath xpath) {
        try {
            // An absent element evaluates to the empty string rather than null, so null here comes
            // only from an exception during compile or evaluation.
            return xpath.compile("/Token/BindingKey").evaluate(document);
        } catch (Exception ex) {
            return null;
        }
    }

    @Nullable
    private static String readValidFromDate(Document document, XPath xpath) {
        try {
            return xpath.compile("/Token/ValidFrom").evaluate(document);
        } catch (Exception ex) {
            return null;
        }
    }

    @Nullable
    private static String readValidTillDate(Document document, XPath xpath) {
        try {
            return xpath.compile("/Token/ValidTill").evaluate(document);
        } catch (Exception ex) {
            return null;
        }
    }

    @Nullable
    private static String readIsBlockedString(Document document, XPath xpath) {
        try {
            return xpath.compile("/Token/IsAppIDBlocked").evaluate(document);
        } catch (Exception ex) {
            return null;
        }
    }

    private static boolean isValidBooleanString(String boolStr) {
        // Letter case is ignored, so "TRUE" passes, while an empty string from a missing element
        // or a value such as "1" fails.
        return boolStr.equalsIgnoreCase("true") || boolStr.equalsIgnoreCase("false");
    }

    private static boolean parseBooleanString(String boolStr) {
        // Any value other than true maps to false; ParseXmlToken checks isValidBooleanString
        // first, so only a spelling of false reaches that result.
        return boolStr.equalsIgnoreCase("true");
    }

    public boolean ParseXmlToken(String token) {
        Document document = parseXMLString(token);
        if (document == null) return false;

        // One XPath instance is reused for all four reads.
        XPath xpath = XPathFactory.newInstance().newXPath();

        String bindingKey = readBindingKey(document, xpath);
        if (bindingKey == null) return false;

        String validFrom = readValidFromDate(document, xpath);
        if (validFrom == null) return false;

        String validTill = readValidTillDate(document, xpath);
        if (validTill == null) return false;

        String isBlocked = readIsBlockedString(document, xpath);
        if (isBlocked == null) return false;
        if (!isValidBooleanString(isBlocked)) return false;

        // Assignments come only after all checks, so a failed parse never leaves the object
        // half-updated.
        BindingKey = bindingKey;
        ValidFrom = validFrom;
        ValidTill = validTill;
        IsBlocked = parseBooleanString(isBlocked);
        return true;
    }
}
