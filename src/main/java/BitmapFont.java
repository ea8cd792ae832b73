/*
 * Wraps a sprite sheet loaded from raw bytes as a text font, taking its line height from the first
 * frame's height and its fallback width from the sheet width. Measuring and drawing pass this font
 * to FontRenderer, so the glyph data and sizes held here are what FontRenderer works from.
 */
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    SpriteSheet data;
    public String label;
    public int height;
    public static int count = 0;
    public int width;
    static int lineSpacing = 140;

    public BitmapFont(byte[] sheetData, String label, boolean flag) {
        this.data = new SpriteSheet();
        data.load(sheetData, true);
        this.label = label;
        this.height = data.heights[0];
        this.width = data.width;
    }

    public final int textWidth(String text) {
        // Null, empty or all-space text is not measured, and reports the sheet's width instead of
        // a measured one.
        if (text == null || text.trim().length() == 0) {
            return width;
        }
        return FontRenderer.measureText(this, text);
    }

    public final int textHeight(String text) {
        // Every string reports the same single line height, whatever its content or length.
        return height;
    }

    public final int charWidth(char c) {
        return FontRenderer.measureChar(this, c);
    }

    public final int glyphWidth(char c) {
        return FontRenderer.advanceOf(this, c);
    }

    /**
     * Sums the advance of each character; it throws on null, unlike textWidth.
     */
    public final int stringWidth(String text) {
        int total = 0;
        for (int idx = 0; idx < text.length(); idx++) {
            total += FontRenderer.advanceOf(this, text.charAt(idx));
        }
        return total;
    }

    /**
     * The sheet's start frame is put back to 0 before each render, so rendering begins from the
     * first frame whatever an earlier call left there.
     */
    public final void drawString(Graphics g, String text, int x, int y, int align) {
        data.setStartFrame(0);
        FontRenderer.render(this, g, text, x, y, align);
    }

    /**
     * The align argument is ignored: the lines are always centred in the box.
     */
    public final int drawWrapped(Graphics g, String text, int x, int y, int boxWidth, int boxHeight, int align) {
        data.setStartFrame(0);
        return FontRenderer.renderClipped(this, g, text, x, y, boxWidth, boxHeight, Graphics.HCENTER);
    }
}
