package com.lge.b2b.businesscard.videostream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.lge.b2b.businesscard.Await;
import com.lge.b2b.businesscard.CardImages;
import com.lge.b2b.businesscard.TestUser;
import com.lge.b2b.businesscard.http.TestServer;
import com.lge.b2b.businesscard.result.CardResultActivity;
import com.mitavik.mobile.ocr4.AssetDataSource;
import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.rtr.TestLicense;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestUser.signIn(TestServer.fresh());
        // The screen needs the camera permission to open the camera; internet is granted as a
        // device would at install.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        host.DeviceCamera.install();
    }

    @After
    public void tearDown() {
        com.mitavik.mobile.ocr4.Engine.destroyInstance();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void framesOfACardOpenTheResultWithItsFieldsAndPicture() throws Exception {
        TestLicense.begin(app, Collections.<DataSource>singletonList(new AssetDataSource(app.getAssets())));
        VideoStreamActivity activity = Robolectric.setupActivity(VideoStreamActivity.class);
        // The activity's private camera field is read so frames can be pushed through the same
        // camera the screen opened.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        byte[] frame = host.DeviceCamera.frameOf(CardImages.card());

        // Recognition needs several frames to become stable, so frames keep coming for up to a
        // minute, idling the main looper 100 ms between them.
        long end = System.currentTimeMillis() + 60_000;
        Intent result = null;
        while (result == null && System.currentTimeMillis() < end) {
            // Once the screen is finishing no more frames are shown.
            if (!activity.isFinishing()) host.DeviceCamera.show(camera, frame);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            result = shadowOf(activity).getNextStartedActivity();
        }

        assertEquals(CardResultActivity.class.getName(), result.getComponent().getClassName());
        // The result screen is told the card came from the video stream, and the saved frame must
        // exist as a file.
        assertTrue(result.getBooleanExtra("isVideoStream", false));
        assertTrue(new File(result.getStringExtra("image_path")).isFile());
        HashMap<String, String> fields = (HashMap<String, String>) result.getSerializableExtra("result");
        assertEquals("John Smith", fields.get("Full Name"));
        assertEquals("Acme Corporation", fields.get("Company"));
        // This screen's map is expected to use the "E-mail" key, unlike the photo OCR screen's
        // "Email".
        assertEquals("john.smith@acme.com", fields.get("E-mail"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutALicenceItSaysSoAndCloses() {
        // Destroyed up front as well, so the screen is sure to find no engine and no licence.
        com.mitavik.mobile.ocr4.Engine.destroyInstance();
        VideoStreamActivity activity = Robolectric.setupActivity(VideoStreamActivity.class);
        assertTrue(Await.dialogMessage(), Await.dialogMessage().startsWith("License error"));
        Await.clickDialog(android.R.id.button1);
        assertTrue(activity.isFinishing());
    }
}
