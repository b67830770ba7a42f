/*
 * Writes a licence file whose signature comes from a freshly generated RSA key and checks that
 * FileLicense rejects it. The file holds the token, a newline, then the SHA256withRSA signature as
 * one-line Base64, and it is read back through a DirectoryDataSource. The engine-level load must
 * fail with a message naming the signature. Afterwards the context-level load must fail too, since
 * no licence was ever accepted.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.util.Base64;

import com.mitavik.mobile.ocr4.DirectoryDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

/** The licence check stays in force: a file not signed with the embedded key fails. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Clears any ocr4 engine another test left, so no earlier licence state is present.
        com.mitavik.mobile.ocr4.Engine.destroyInstance();
        activity = Robolectric.setupActivity(Activity.class);
    }

    @Test
    public void aLicenceSignedWithAnotherKeyFails() throws Exception {
        // The token binds to this app's package, has a wide validity range and is not blocked, so
        // the signature is the only thing wrong with it.
        String token = "<Token><BindingKey>" + activity.getPackageName() + "</BindingKey><ValidFrom>2020-01-01</ValidFrom>"
                + "<ValidTill>2099-12-31</ValidTill><IsAppIDBlocked>false</IsAppIDBlocked></Token>";
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey otherKey = generator.generateKeyPair().getPrivate();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(otherKey);
        signer.update(token.getBytes(StandardCharsets.UTF_8));
        File dir = Files.createTempDirectory("licence").toFile();
        Files.write(new File(dir, "test.LICENSE").toPath(),
                (token + "\n" + Base64.encodeToString(signer.sign(), Base64.NO_WRAP)).getBytes(StandardCharsets.UTF_8));

        FileLicense licence = new FileLicense(new DirectoryDataSource(dir.getPath()), "test.LICENSE");
        try {
            licence.loadLicense((com.mitavik.mobile.ocr4.Engine) null, activity);
            fail("accepted a licence signed with another key");
        } catch (Engine.LicenseException e) {
            // The message must mention the signature, so the refusal is for that and not for the
            // binding or the validity range.
            assertTrue(e.getMessage(), e.getMessage().contains("signature"));
        }
        try {
            licence.loadLicense((com.mitavik.mobile.ocr4.RecognitionContext) null, null);
            fail("a context ran without a loaded licence");
        } catch (Engine.LicenseException expected) {
        }
    }
}
