/*
 * Turns an ARGB pixel array into lines of words by running the tesseract command and grouping its
 * TSV word rows (level 5, non-empty text) by their block, paragraph and line numbers, then sorting
 * the lines by their top edge. The set of installed language codes is asked of tesseract once and
 * kept under the class lock, and English is always put first in the language argument. An I/O
 * failure comes back as IllegalStateException, and an interrupt is kept on the thread before that
 * exception is thrown. The remaining helpers build the SDK's layout objects from such lines: each
 * word's box is cut evenly among its letters, a zero-width space sits at the next word's left
 * edge, every character gets fixed black-on-white colours, and a box becomes four corners in the
 * order bottom-left, top-left, top-right, bottom-right.
 */
package engine;

import android.graphics.Point;
import android.graphics.Rect;

import com.mitavik.mobile.ocr4.RecognitionLanguage;
import com.mitavik.mobile.ocr4.layout.MocrCharacter;
import com.mitavik.mobile.ocr4.layout.MocrTextAreaOnPhoto;
import com.mitavik.mobile.ocr4.layout.MocrTextLine;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Part of the stand-in for the SDK's native engine: the reading of text, handed to Debian's
 * tesseract. The image goes to a PNG file, tesseract reads it in the languages set (those it has
 * data for, English at least) and gives its words with their boxes (TSV), which become lines.
 */
final class Ocr {
    /** A line of words, with its box and its place in the page's blocks. */
    static final class Line {
        final int block;
        final List<String> words = new ArrayList<>();
        final List<Rect> boxes = new ArrayList<>();
        final Rect rect = new Rect();

        Line(int block) {
            this.block = block;
        }

        String text() {
            return String.join(" ", words);
        }
    }

    private static final Map<RecognitionLanguage, String> CODES = new LinkedHashMap<>();

    static {
        CODES.put(RecognitionLanguage.English, "eng");
        CODES.put(RecognitionLanguage.Korean, "kor");
        CODES.put(RecognitionLanguage.Japanese, "jpn");
        CODES.put(RecognitionLanguage.ChineseSimplified, "chi_sim");
        CODES.put(RecognitionLanguage.ChineseTraditional, "chi_tra");
        CODES.put(RecognitionLanguage.French, "fra");
        CODES.put(RecognitionLanguage.German, "deu");
        CODES.put(RecognitionLanguage.Greek, "ell");
        CODES.put(RecognitionLanguage.Italian, "ita");
        CODES.put(RecognitionLanguage.Polish, "pol");
        CODES.put(RecognitionLanguage.PortugueseBrazilian, "por");
        CODES.put(RecognitionLanguage.Russian, "rus");
        CODES.put(RecognitionLanguage.Byelorussian, "bel");
        CODES.put(RecognitionLanguage.Spanish, "spa");
    }

    private static Set<String> installed;

    private Ocr() {
    }

    /** Tesseract's language argument for these languages: those it has data for, English first. */
    static synchronized String languages(Collection<RecognitionLanguage> languages) {
        if (installed == null) {
            installed = new TreeSet<>(run("tesseract", "--list-langs"));
        }
        Set<String> codes = new java.util.LinkedHashSet<>();
        codes.add("eng");
        for (RecognitionLanguage language : languages) {
            String code = CODES.get(language);
            if (code != null && installed.contains(code)) codes.add(code);
        }
        return String.join("+", codes);
    }

    /** The lines of text on an ARGB image, top to bottom. */
    static List<Line> read(int[] pixels, int width, int height, Collection<RecognitionLanguage> languages) {
        if (width <= 0 || height <= 0) return Collections.emptyList();
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            ImageIO.write(image, "png", png);
            return parse(run("tesseract", png.getPath(), "stdout", "-l", languages(languages), "tsv"));
        } catch (IOException e) {
            throw new IllegalStateException("tesseract failed", e);
        } finally {
            if (png != null) png.delete();
        }
    }

    private static List<String> run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] out = process.getInputStream().readAllBytes();
            if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
            List<String> lines = new ArrayList<>();
            for (String line : new String(out, StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
            return lines;
        } catch (IOException e) {
            throw new IllegalStateException("tesseract is not installed: apt-get install tesseract-ocr", e);
        } catch (InterruptedException e) {
            // the worker was stopped while tesseract read: it keeps its interrupt and stops after this frame
            Thread.currentThread().interrupt();
            throw new IllegalStateException("stopped while tesseract read", e);
        }
    }

    private static List<Line> parse(List<String> tsv) {
        Map<String, Line> lines = new LinkedHashMap<>();
        for (String row : tsv) {
            String[] cell = row.split("\t", -1);
            if (cell.length < 12 || !cell[0].equals("5") || cell[11].trim().isEmpty()) continue;
            String key = cell[2] + "/" + cell[3] + "/" + cell[4];
            Line line = lines.computeIfAbsent(key, k -> new Line(Integer.parseInt(cell[2])));
            int left = Integer.parseInt(cell[6]), top = Integer.parseInt(cell[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cell[8]), top + Integer.parseInt(cell[9]));
            line.words.add(cell[11].trim());
            line.boxes.add(box);
            if (line.rect.isEmpty()) line.rect.set(box); else line.rect.union(box);
        }
        List<Line> result = new ArrayList<>(lines.values());
        result.sort((a, b) -> Integer.compare(a.rect.top, b.rect.top));
        return result;
    }

    // ---- the engine's result objects ----------------------------------------------------------

    /** A line of the engine's layout, its characters spread over the boxes of its words. */
    static MocrTextLine textLine(String text, List<Rect> boxes, Rect rect) {
        MocrTextLine line = ReflectionHelpers.callConstructor(MocrTextLine.class);
        String[] words = text.split(" ");
        for (int w = 0; w < words.length; w++) {
            Rect box = w < boxes.size() ? boxes.get(w) : rect;
            if (w > 0) addCharacter(line, ' ', box.left, box.top, box.left, box.bottom);
            int n = words[w].length();
            for (int i = 0; i < n; i++) {
                int left = box.left + box.width() * i / Math.max(1, n);
                int right = box.left + box.width() * (i + 1) / Math.max(1, n);
                addCharacter(line, words[w].charAt(i), left, box.top, right, box.bottom);
            }
        }
        ReflectionHelpers.callInstanceMethod(line, "setRect", ClassParameter.from(Rect.class, new Rect(rect)));
        return line;
    }

    static MocrTextLine textLine(Line line) {
        return textLine(line.text(), line.boxes, line.rect);
    }

    private static void addCharacter(MocrTextLine line, char c, int left, int top, int right, int bottom) {
        MocrCharacter character = new MocrCharacter();
        character.setUnicode(c);
        character.setRect(left, top, right, bottom);
        character.setColors(0x000000, 0xFFFFFF);
        ReflectionHelpers.callInstanceMethod(line, "addCharacter", ClassParameter.from(MocrCharacter.class, character));
    }

    static Point[] quadrangle(Rect rect) {
        return new Point[]{new Point(rect.left, rect.bottom), new Point(rect.left, rect.top),
                new Point(rect.right, rect.top), new Point(rect.right, rect.bottom)};
    }

    /** A text area of one line, with no field tag. */
    static MocrTextAreaOnPhoto area(Line line) {
        return new MocrTextAreaOnPhoto(quadrangle(line.rect), line.text(), Collections.singletonList(textLine(line)),
                com.mitavik.mobile.ocr4.FrameMerger.DataCaptureFieldTag.None, Collections.<MocrTextAreaOnPhoto>emptyList());
    }
}
