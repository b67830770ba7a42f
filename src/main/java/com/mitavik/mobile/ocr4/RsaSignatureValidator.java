/*
 * Verifies SHA256withRSA signatures against an RSA public key embedded as an XML RSAKeyValue
 * document. The constructor builds the key once: the XML is parsed into a DOM, XPath pulls out the
 * Base64 Modulus and Exponent texts, each is decoded to a positive BigInteger, and KeyFactory
 * turns the pair into a PublicKey. IsValidSignature then reuses that key for every check.
 */
package com.mitavik.mobile.ocr4;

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
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class RsaSignatureValidator {
    private static final String RsaXmlPublicKey = "<RSAKeyValue><Modulus>zEhxavJUWpzhdm88m2Te7nYUHDDifsszR+M58VkgdT0UyhnmhrPAXkf/MZp02NdBZerNHfsBzcCLTzcnk5A7yqQCtdHblM6NNvVzPd2VpSINWmX8JAAr+SB9Ti1wdZDmMTOT6W8IoWUJrPIR2tY32NBSOGDl1oVpH+JcSo1dG6/dXUYok4mKXMmA9bEGY9z0IXCzyQbSRAcpOV3PWmcr6WNKPcDWpNVmFUzBAyq338CFf49gLaxQT2vqDFznJp+6185J5S02L0Qm7FDMpCc5qfLsndiHiFwJWl3lm1Iv6hHopucMRxXA4zes3ZuSMsAQw7R+melr+6C5WMqiT/ktcw==</Modulus><Exponent>AQAB</Exponent></RSAKeyValue>";
    /**
     * Set once by the constructor. loadPublicKey leaves it null when either the modulus reader or
     * the exponent reader returns null.
     */
    private PublicKey publicKey;

    RsaSignatureValidator() throws ParserConfigurationException, NoSuchAlgorithmException, IOException, XPathExpressionException,
            SAXException, InvalidKeySpecException {
        this.publicKey = loadPublicKey();
    }

    /**
     * A fresh Signature object is created per call, so calls share no verifier state. The message
     * is hashed as its UTF-8 bytes and the signature is expected as Base64 text. A well-formed
     * signature that does not match yields false.
     */
    public boolean IsValidSignature(String message, String signature) throws NoSuchAlgorithmException, InvalidKeyException,
            UnsupportedEncodingException, SignatureException {
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(publicKey);
        rsa.update(message.getBytes("UTF-8"));

        byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        return rsa.verify(signatureBytes);
    }

    /**
     * Each step can throw, and the constructor declares every checked exception, so a malformed
     * key aborts construction.
     */
    private static PublicKey loadPublicKey() throws IOException, SAXException, ParserConfigurationException,
            XPathExpressionException, NoSuchAlgorithmException, InvalidKeySpecException {

        String validationPublicKey = RsaXmlPublicKey;

        Document doc = parseXMLString(validationPublicKey);
        XPath xPath = XPathFactory.newInstance().newXPath();

        BigInteger modulus = readKeyModulus(doc, xPath);
        BigInteger exponent = readKeyExponent(doc, xPath);

        PublicKey publicKey = null;
        if (modulus != null && exponent != null) {
            RSAPublicKeySpec rsaPublicKey = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            publicKey = factory.generatePublic(rsaPublicKey);
        }
        return publicKey;
    }

    private static Document parseXMLString(String xmlString) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        // The string is turned into UTF-8 bytes before parsing, so the parser reads it as a byte
        // stream.
        return builder.parse(new ByteArrayInputStream(xmlString.getBytes("UTF-8")));
    }

    @Nullable
    private static BigInteger readKeyModulus(Document document, XPath xPath) throws XPathExpressionException {
        String expression = "/RSAKeyValue/Modulus";
        String modulusString = xPath.compile(expression).evaluate(document);
        if (modulusString == null) {
            return null;
        }
        byte[] modulusBytes = Base64.decode(modulusString, Base64.DEFAULT);
        // Signum 1 reads the bytes as an unsigned big-endian number. A leading byte such as 0x80
        // therefore counts as 128 instead of making the modulus negative.
        return new BigInteger(1, modulusBytes);
    }

    @Nullable
    private static BigInteger readKeyExponent(Document document, XPath xPath) throws XPathExpressionException {
        String expression = "/RSAKeyValue/Exponent";
        String exponentString = xPath.compile(expression).evaluate(document);
        if (exponentString == null) {
            return null;
        }
        byte[] exponentBytes = Base64.decode(exponentString, Base64.DEFAULT);
        // Decoded the same way as the modulus, so the exponent is also non-negative.
        return new BigInteger(1, exponentBytes);
    }
}
