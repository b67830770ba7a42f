/*
 * Verifies SHA256withRSA signatures against one public key embedded as an XML RSAKeyValue with
 * Base64 Modulus and Exponent. The constructor parses that XML once, reads both values by XPath
 * and builds the key through KeyFactory; IsValidSignature then reuses it for each check, taking
 * the signed text as UTF-8 bytes and the signature as Base64.
 */
package com.mitavik.mobile.rtr;

import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Verifier for RSA SHA256 signature
 */
class RsaSignatureValidator
{
    RsaSignatureValidator() throws ParserConfigurationException, NoSuchAlgorithmException, IOException, XPathExpressionException, SAXException, InvalidKeySpecException {
        publicKey = loadPublicKey();
    }

    /**
     * A new Signature object per call keeps no verifier state between calls; it returns false on
     * mismatch, and malformed Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public boolean IsValidSignature(String objectToVerify, String base64Signature) throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, SignatureException {
        java.security.Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        // The text is hashed as UTF-8, so it must match the bytes that were signed.
        verifier.update(objectToVerify.getBytes("UTF-8"));
        return verifier.verify(Base64.decode(base64Signature, Base64.DEFAULT));
    }

    private static PublicKey loadPublicKey() throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, NoSuchAlgorithmException, InvalidKeySpecException {
        Document doc = parseXMLString(RsaXmlPublicKey);
        XPath xPath =  XPathFactory.newInstance().newXPath();

        PublicKey publicKey = null;

        BigInteger modulus = readKeyModulus(doc, xPath);
        BigInteger exponent = readKeyExponent(doc, xPath);

        // The key stays null when either value is missing.
        if (modulus != null && exponent != null) {
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);
            // RSAPublicKeySpec carries the raw modulus and exponent, and KeyFactory turns them
            // into a PublicKey usable by Signature.
            KeyFactory factory = KeyFactory.getInstance("RSA");
            publicKey = factory.generatePublic(rsaPublicKeySpec);
        }

        return publicKey;
    }

    private static Document parseXMLString(String xmlStr) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

        // The XML is converted to UTF-8 bytes and parsed from memory with default factory
        // settings.
        return dBuilder.parse(new java.io.ByteArrayInputStream(xmlStr.getBytes("UTF-8")));
    }

    @Nullable
    private static BigInteger readKeyModulus(Document doc, XPath xPath) throws XPathExpressionException {
        // Selects the Modulus element directly under the RSAKeyValue root; evaluate returns its
        // text as a String.
        XPathExpression xPathExpr = xPath.compile("/RSAKeyValue/Modulus");
        String base64Modulus = (String) xPathExpr.evaluate(doc);
        if (base64Modulus == null)
            return null;

        byte[] modulus = Base64.decode(base64Modulus, Base64.DEFAULT);
        // Signum 1 reads the bytes as an unsigned big-endian magnitude, so a first byte of 0x80 or
        // more does not give a negative number.
        return new BigInteger(1, modulus);
    }

    @Nullable
    private static BigInteger readKeyExponent(Document doc, XPath xPath) throws XPathExpressionException {
        XPathExpression xPathExpr = xPath.compile("/RSAKeyValue/Exponent");
        String base64Exponent = (String)xPathExpr.evaluate(doc);
        if (base64Exponent == null)
            return null;

        byte[] exponent = Base64.decode(base64Exponent, Base64.DEFAULT);
        // As with the modulus, the decoded bytes are read as a positive big-endian number.
        return new BigInteger(1, exponent);
    }

    /**
     * Modulus and Exponent hold Base64 big-endian integers, read by readKeyModulus and
     * readKeyExponent.
     */
    private static final String RsaXmlPublicKey = "<RSAKeyValue><Modulus>zEhxavJUWpzhdm88m2Te7nYUHDDifsszR+M58VkgdT0UyhnmhrPAXkf/MZp02NdBZerNHfsBzcCLTzcnk5A7yqQCtdHblM6NNvVzPd2VpSINWmX8JAAr+SB9Ti1wdZDmMTOT6W8IoWUJrPIR2tY32NBSOGDl1oVpH+JcSo1dG6/dXUYok4mKXMmA9bEGY9z0IXCzyQbSRAcpOV3PWmcr6WNKPcDWpNVmFUzBAyq338CFf49gLaxQT2vqDFznJp+6185J5S02L0Qm7FDMpCc5qfLsndiHiFwJWl3lm1Iv6hHopucMRxXA4zes3ZuSMsAQw7R+melr+6C5WMqiT/ktcw==</Modulus><Exponent>AQAB</Exponent></RSAKeyValue>";
    /**
     * Built once in the constructor and shared by every IsValidSignature call.
     */
    private PublicKey publicKey;
}
