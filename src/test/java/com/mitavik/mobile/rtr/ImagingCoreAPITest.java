/*
 * Runs the imaging operations on a 320x240 bitmap built in code and checks where the sheet ends
 * up. Each operation comes from the API and has its public fields set; apply then changes the
 * loaded Image, which toBitmap reads back. setUp makes a fresh API from the test licence and
 * Engine.load. The pink corner lets each test tell the sheet's orientation after rotating or
 * cropping.
 */
package com.mitavik.mobile.rtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;

import com.mitavik.mobile.ocr4.DataSource;
import com.mitavik.mobile.rtr.IImagingCoreAPI.ExportOperation.Compression;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

/** Rotating, finding the page, cropping it and exporting it, on bitmaps the test makes. */
@RunWith(RobolectricTestRunner.class)
public class ImagingCoreAPITest {
    private IImagingCoreAPI api;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        TestLicense.begin(activity, Collections.<DataSource>emptyList());
        api = Engine.load(activity, "any.LICENSE").createImagingCoreAPI();
    }

    /**
     * Pink, unlike both the white sheet and the dark ground, so reading one pixel shows where the
     * sheet's top-left corner went.
     */
    private static final int MARK = Color.rgb(255, 170, 170);

    /** A light sheet from (60,40) to (260,190) on a dark ground, marked pink in its top-left corner. */
    private static Bitmap page() {
        // The sheet spans x 60..259 and y 40..189, which is 200 by 150; the mark covers its first
        // 20 by 20 pixels, x 60..79 and y 40..59.
        int w = 320, h = 240;
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean sheet = x >= 60 && x < 260 && y >= 40 && y < 190;
                boolean corner = sheet && x < 80 && y < 60;
                pixels[y * w + x] = corner ? MARK : sheet ? Color.WHITE : Color.rgb(30, 30, 40);
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void rotateTurnsClockwise() {
        IImagingCoreAPI.Image image = api.loadImage(page());
        IImagingCoreAPI.RotateOperation rotate = api.createRotateOperation();
        rotate.Angle = 90;
        rotate.apply(image);
        Bitmap rotated = image.toBitmap();
        assertEquals(240, rotated.getWidth());
        assertEquals(320, rotated.getHeight());
        // the sheet's top-left corner is now at its top-right
        assertEquals(MARK, rotated.getPixel(240 - 1 - 50, 70));
    }

    @Test
    public void detectFindsTheSheetAndCropStraightensIt() {
        IImagingCoreAPI.Image image = api.loadImage(page());
        IImagingCoreAPI.DetectDocumentBoundaryOperation detect = api.createDetectDocumentBoundaryOperation();
        detect.apply(image);
        Point[] boundary = detect.DocumentBoundary;
        assertNotNull(boundary);
        // The corners run bottom-left, top-left, top-right, bottom-right and use the last sheet
        // pixel on each side; each may be up to 3 pixels off.
        Point[] expected = {new Point(60, 189), new Point(60, 40), new Point(259, 40), new Point(259, 189)};
        for (int i = 0; i < 4; i++) {
            assertTrue(boundary[i] + " for " + expected[i], Math.abs(boundary[i].x - expected[i].x) <= 3 && Math.abs(boundary[i].y - expected[i].y) <= 3);
        }

        IImagingCoreAPI.CropOperation crop = api.createCropOperation();
        crop.DocumentBoundary = boundary;
        crop.apply(image);
        Bitmap sheet = image.toBitmap();
        // The delta of 4 allows for the boundary's own 3-pixel tolerance.
        assertEquals(200, sheet.getWidth(), 4);
        assertEquals(150, sheet.getHeight(), 4);
        // (5, 5) lies inside the 20x20 mark, which shows that the crop kept the sheet upright.
        assertEquals(MARK, sheet.getPixel(5, 5));
        assertEquals(Color.WHITE, sheet.getPixel(sheet.getWidth() / 2, sheet.getHeight() / 2));

        // a square document is not in these proportions
        IImagingCoreAPI.DetectDocumentBoundaryOperation square = api.createDetectDocumentBoundaryOperation();
        // A 1:1 document does not match the 200:150 sheet, so detection finds no boundary and
        // leaves it null. A fresh image is loaded because the first one was cropped.
        square.DocumentWidth = 100;
        square.DocumentHeight = 100;
        square.apply(api.loadImage(page()));
        assertNull(square.DocumentBoundary);
    }

    @Test
    public void exportWritesTheJpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (IImagingCoreAPI.ExportOperation export = api.createExportToJpgOperation(out)) {
            export.Compression = Compression.Low;
            export.addPage(page());
        }
        // The bytes are read only after the try block has closed the export, and only the size is
        // compared.
        Bitmap decoded = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        assertEquals(320, decoded.getWidth());
        assertEquals(240, decoded.getHeight());
    }
}
