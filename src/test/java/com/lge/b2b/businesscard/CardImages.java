/*
 * Draws a white 1000 by 600 RGB card for the tests, with a bold name line and smaller lines of
 * text below it. The card can be returned as an image or written to a file.
 */
package com.lge.b2b.businesscard;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** A business card with printed text, drawn for the tests. */
public final class CardImages {
    private CardImages() {
    }

    /** The card, with these lines under the name in place of the usual ones. */
    public static File card(File file, String... lines) throws IOException {
        // The format follows the file name: a name ending in .png is written as PNG, and any other
        // name, such as card.jpeg, is written as JPEG.
        ImageIO.write(card(lines), file.getName().endsWith(".png") ? "png" : "jpg", file);
        return file;
    }

    public static BufferedImage card(String... lines) {
        BufferedImage image = new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1000, 600);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
        g.drawString("John Smith", 60, 120);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 36));
        // An empty argument list, as from card() or card(file), falls back to the seven default
        // lines. The blank entry draws nothing and leaves a gap between the lines.
        if (lines.length == 0) lines = new String[] {"Sales Manager", "Acme Corporation", "", "Mobile: +1 555 123 4567",
                "Tel: +1 555 765 4321", "john.smith@acme.com", "www.acme.com"};
        // Baselines start at 180 and step 55 pixels, so the seventh line sits at 180 + 55 * 6 =
        // 510, inside the 600-pixel height.
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 60, 180 + 55 * i);
        g.dispose();
        return image;
    }
}
