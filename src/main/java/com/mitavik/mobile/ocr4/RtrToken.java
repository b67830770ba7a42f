/*
 * Fills a token's binding key, validity dates and blocked flag from an XML document with a Token
 * root. ParseXmlToken parses the text and reads each child element through a shared XPath. It
 * commits the four values only if every read succeeds and IsAppIDBlocked reads as true or false,
 * ignoring case. Every helper swallows its exceptions and returns null, which ParseXmlToken treats
 * as failure.
 */
package com.mitavik.mobile.ocr4;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

class RtrToken {
    String BindingKey;
    String ValidFrom;
    String ValidTill;
    /**
     * Stays false until a parse succeeds; a failed parse leaves all four fields as they were.
     */
    boolean IsBlocked = false;

    @Nullable
    private static Document parseXMLString(String xmlString) {
        // Any parse or encoding failure is swallowed, leaving the result null.
        Document result = null;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            result = builder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
        } catch (Exception ignored) {
        }

        return result;
    }

    @Nullable
    private static String readBindingKey(Document document, XPath xPath) {
        // Null is returned only when compiling or evaluating the expression throws. The three
        // readers below follow the same pattern.
        String result = null;
        try {
            String expression = "/Token/BindingKey";
            result = xPath.compile(expression).evaluate(document);
        } catch (Exception ignored) {
        }

        return result;
    }

    @Nullable
    private static String readValidFromDate(Document document, XPath xPath) {
        String result = null;
        try {
            String expression = "/Token/ValidFrom";
            result = xPath.compile(expression).evaluate(document);
        } catch (Exception ignored) {
        }

        return result;
    }

    @Nullable
    private static String readValidTillDate(Document document, XPath xPath) {
        String result = null;
        try {
            String expression = "/Token/ValidTill";
            result = xPath.compile(expression).evaluate(document);
        } catch (Exception ignored) {
        }

        return result;
    }

    @Nullable
    private static String readIsBlockedString(Document document, XPath xPath) {
        String result = null;
        try {
            String expression = "/Token/IsAppIDBlocked";
            result = xPath.compile(expression).evaluate(document);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Requires a non-null string; ParseXmlToken checks for null before calling it.
     */
    private static boolean isValidBooleanString(String booleanString) {
        return booleanString.equalsIgnoreCase("true") ||
                booleanString.equalsIgnoreCase("false");
    }

    /**
     * Only meaningful after isValidBooleanString: 'TRUE' gives true, and 'False' gives false.
     */
    private static boolean parseBooleanString(String booleanString) {
        return booleanString.equalsIgnoreCase("true");
    }

    /**
     * Returns false at the first failing step, before any field is touched.
     */
    public boolean ParseXmlToken(String xmlToken) {
        Document doc = parseXMLString(xmlToken);
        if (doc == null) {
            return false;
        }

        XPath xPath = XPathFactory.newInstance().newXPath();

        String bindingKey = readBindingKey(doc, xPath);
        if (bindingKey == null) {
            return false;
        }

        String validFrom = readValidFromDate(doc, xPath);
        if (validFrom == null) {
            return false;
        }

        String validTill = readValidTillDate(doc, xPath);
        if (validTill == null) {
            return false;
        }

        String isBlocked = readIsBlockedString(doc, xPath);
        if (isBlocked == null) {
            return false;
        }

        if ( !isValidBooleanString(isBlocked)) {
            return false;
        }

        // All fields are assigned together only after every check has passed, so the object never
        // holds a mix of old and new values.
        this.BindingKey = bindingKey;
        this.ValidFrom = validFrom;
        this.ValidTill = validTill;
        this.IsBlocked = parseBooleanString(isBlocked);

        return true;
    }
}
