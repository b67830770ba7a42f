/*
 * Checks two multi-page rules without driving the UI. The first is the page limit: NoLimit is
 * never reached, and the Builder refuses a negative required count. The second is the order in
 * which getResult() lists pages read from a PageStorage. MemoryPages is an in-memory PageStorage
 * that the test seeds with each page's "index" and "order" values. Each test that builds a
 * scenario first sets up the phone and loads the engine with the licence file, and tearDown
 * destroys the OCR engine instance.
 */
package com.mitavik.mobile.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.lge.b2b.businesscard.result.ImageOCRExtractionActivity;
import com.mitavik.mobile.rtr.Engine;
import com.mitavik.mobile.uicomponents.internal.scenario.multipage.CaptureLimit;
import com.mitavik.mobile.uicomponents.scenario.MultiPageImageCaptureScenario;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The multi-page rules: the page count and the order of the result's pages. */
@RunWith(RobolectricTestRunner.class)
public class MultiPageRulesTest {

    @After
    public void tearDown() {
        com.mitavik.mobile.ocr4.Engine.destroyInstance();
    }

    @Test
    public void theLimitIsNeverReachedWithoutACountAndANegativeCountIsRefused() throws Exception {
        // Even 100 pages do not reach the limit when no count is set.
        assertFalse(CaptureLimit.NoLimit.INSTANCE.isCaptureLimitReached(100));
        Phone.setUp(true);
        Engine engine = Engine.load(RuntimeEnvironment.getApplication(), ImageOCRExtractionActivity.licenseFileName);
        // The Builder refuses the negative count when it is set, before build() is called.
        assertThrows(IllegalArgumentException.class,
                () -> new MultiPageImageCaptureScenario.Builder(engine, new MemoryPages()).setRequiredPageCount(-1));
    }

    @Test
    public void pagesComeBySlotWithAFixedCountAndPageTextsElseByCapture() throws Exception {
        Phone.setUp(true);
        Engine engine = Engine.load(RuntimeEnvironment.getApplication(), ImageOCRExtractionActivity.licenseFileName);
        MemoryPages storage = new MemoryPages();
        // captured as a, b, c into the slots 2, 0, 1
        storage.page("a", 2, 0);
        storage.page("b", 0, 1);
        storage.page("c", 1, 2);
        MultiPageImageCaptureScenario.UISettings texts = (type, page) -> null;
        // With a fixed count and UI settings, pages are listed by their slot: b in slot 0, c in
        // slot 1, a in slot 2.
        assertEquals(Arrays.asList("b", "c", "a"), new MultiPageImageCaptureScenario.Builder(engine, storage)
                .setRequiredPageCount(3).setUISettings(texts).build().getResult().getPages());
        // Without UI settings, the fixed count no longer orders by slot, and pages follow their
        // capture order: a 0, b 1, c 2.
        assertEquals(Arrays.asList("a", "b", "c"), new MultiPageImageCaptureScenario.Builder(engine, storage)
                .setRequiredPageCount(3).build().getResult().getPages());
        // With UI settings but no fixed count, pages again follow the capture order.
        assertEquals(Arrays.asList("a", "b", "c"), new MultiPageImageCaptureScenario.Builder(engine, storage)
                .setUISettings(texts).build().getResult().getPages());
    }

    /** A page store in memory. */
    private static final class MemoryPages implements MultiPageImageCaptureScenario.PageStorage {
        /**
         * Maps each page id to that page's key-to-bytes entries.
         */
        private final Map<String, Map<String, byte[]>> pages = new HashMap<>();

        void page(String id, int index, int order) {
            pages.put(id, new HashMap<>());
            // ByteBuffer is big-endian by default, so an index of 2 is stored as the bytes 0, 0,
            // 0, 2.
            store(id, "index", ByteBuffer.allocate(4).putInt(index).array());
            store(id, "order", ByteBuffer.allocate(4).putInt(order).array());
        }

        @Override
        public List<String> getPages() {
            List<String> ids = new ArrayList<>(pages.keySet());
            // sort(null) uses natural string order, so ids come back alphabetical whatever the
            // HashMap's iteration order.
            ids.sort(null);
            return ids;
        }

        @Override
        public String create() {
            // Ids are numbered from the current page count: page0, page1 and so on.
            String id = "page" + pages.size();
            pages.put(id, new HashMap<>());
            return id;
        }

        @Override
        public void store(String pageId, String key, byte[] data) {
            // The page must exist first; for an unknown id, get returns null and the put throws a
            // NullPointerException.
            pages.get(pageId).put(key, data);
        }

        @Override
        public byte[] load(String pageId, String key) {
            return pages.get(pageId).get(key);
        }

        @Override
        public void delete(String pageId) {
            pages.remove(pageId);
        }

        @Override
        public void clear() {
            pages.clear();
        }
    }
}
