import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    SpriteSheet data;
    public String label;
    public int height;
    public static int count = 0;
    public int width;
    static int lineSpacing = 140;

    public BitmapFont(byte[] ttfData, String name, boolean flag) {
    	label = "";
    	height = 0;
    	width = 0;
        this.data = new SpriteSheet();
       
        data.load(ttfData, true);
        this.label = name;
        // The font height is taken from the first entry of the parsed heights.
        this .height = data.heights[0];
       
        this .width = data.width ;
    }

    public final int textWidth(String text) {
        // Null or whitespace-only text measures as the font's default width rather than zero.
        if (text == null || text.trim().length() == 0) {
            BitmapFont self = this;
            return self.width ;
        }
        return FontRenderer.measureText(this, text);
    }

    public final int textHeight(String text) {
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
            char ch = text.charAt(idx);
            BitmapFont self = this;
            total += FontRenderer.advanceOf(this, ch);
        }
        return total;
    }

    public final void drawString(Graphics g, String text, int x, int y, int align) {
        data.setStartFrame(0);
        FontRenderer.render(this, g, text, x, y, align);
    }

    /**
     * The mode argument is ignored, and renderClipped always gets 1.
     */
    public final int drawWrapped(Graphics g, String text, int x, int y, int align, int maxW, int mode) {
        data.setStartFrame(0);
        return FontRenderer.renderClipped(this, g, text, x, y, align, maxW, 1);
    }
}
