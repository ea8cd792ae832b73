import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures BitmapFont text. A glyph is the font sheet's frame at the character's index
 * in the font's label, counted from the sheet's start frame. A character outside the label, such
 * as a space, draws nothing and advances by the font's width; a glyph advances by its width plus
 * one pixel. An align of Graphics.HCENTER (1) centres the text on x.
 */
final class FontRenderer {

    static int measureText(BitmapFont font, String text) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            total += advanceOf(font, text.charAt(i));
        }
        return total;
    }

    static int measureChar(BitmapFont font, char c) {
        int index = font.label.indexOf(c);
        return index < 0 ? font.width : font.data.frameWidth(font.data.startFrame + index);
    }

    static int advanceOf(BitmapFont font, char c) {
        return font.label.indexOf(c) < 0 ? font.width : measureChar(font, c) + 1;
    }

    static void render(BitmapFont font, Graphics g, String text, int x, int y, int align) {
        if ((align & Graphics.HCENTER) != 0) {
            x -= measureText(font, text) / 2;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = font.label.indexOf(c);
            if (index >= 0) {
                font.data.drawFrame(g, font.data.startFrame + index, x, y, 0);
            }
            x += advanceOf(font, c);
        }
    }

    /**
     * Wraps the text into the box at x, y of the given width and height, lines
     * BitmapFont.lineSpacing percent of the font height apart; lines that would pass the box's
     * bottom are not drawn. Returns the number of lines drawn.
     */
    static int renderClipped(BitmapFont font, Graphics g, String text, int x, int y, int width, int height, int align) {
        int step = (font.height * BitmapFont.lineSpacing) / 100;
        int lines = 0;
        Enumeration e = new TextLineEnumerator(font, text, width);
        while (e.hasMoreElements() && (lines * step) + font.height <= height) {
            String line = (String) e.nextElement();
            render(font, g, line, (align & Graphics.HCENTER) != 0 ? x + (width / 2) : x, y + (lines * step), align);
            lines++;
        }
        return lines;
    }
}
