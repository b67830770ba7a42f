import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Rewrites the support-library aars in a folder (uCrop) to androidx, in place.
 * Archives that already use androidx are left alone: jetifier would damage them.
 * Run by Maven with the source launcher: java -cp jetifier Jetify.java target/aars
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        File[] aars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"));
        if (aars == null) return;
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
        for (File aar : aars) {
            if (!usesSupportLibraryOnly(aar)) continue;
            File out = new File(aar.getPath() + ".jetified");
            processor.transform2(Collections.singleton(new FileMapping(aar, out)), true, false);
            Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("jetified " + aar.getName());
        }
    }

    private static boolean usesSupportLibraryOnly(File aar) throws Exception {
        boolean support = false;
        try (ZipFile zip = new ZipFile(aar);
             ZipInputStream classes = new ZipInputStream(zip.getInputStream(zip.getEntry("classes.jar")))) {
            while (classes.getNextEntry() != null) {
                String text = new String(classes.readAllBytes(), StandardCharsets.ISO_8859_1);
                if (text.contains("androidx/")) return false;
                support |= text.contains("android/support/");
            }
        }
        return support;
    }
}
