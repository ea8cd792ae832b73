/*
 * Enumerates the lines of a text wrapped to a pixel width, with widths measured by a bitmap font.
 * Wrapping runs once, on the first hasMoreElements call, and is cached in lines. nextElement
 * relies on hasMoreElements having run first, since lines is only filled there.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class TextLineEnumerator implements Enumeration {

    private BitmapFont font;
    private String text;
    private int maxWidth;
    private String[] lines;     
    private boolean wrapped = false;
    private int index;

    public TextLineEnumerator(BitmapFont font, String text, int width) {
        this.font = font;
        this.text = text;
        this.maxWidth = width;
    }

    public final boolean hasMoreElements() {
        // The text is split into lines that fit maxWidth on the first call
        if (!wrapped) {
            wrapped = true;
            String[] result;
            // Null text gives no lines. A width of zero or less, or text that already fits, gives
            // the whole text as one line, even if it holds newlines.
            if (text == null) {
                result = new String[0];
            } else if (maxWidth <= 0) {
                result = new String[]{text};
            } else if (measureWidth(text) <= maxWidth) {
                result = new String[]{text};
            } else {
                char[] chars = text.toCharArray();
                Vector lineList = new Vector();
                StringBuffer lineBuf = new StringBuffer();
                StringBuffer wordBuf = new StringBuffer();
                for (int idx = 0; idx < chars.length; idx++) {
                    wordBuf.append(chars[idx]);
                    // Each character joins the current word. A space ends the word, and the word
                    // goes onto the current line, with the line emitted first if the word would
                    // overflow it.
                    if (chars[idx] == ' ') {
                        if (measureWidth(lineBuf.toString()) + measureWidth(wordBuf.toString()) > maxWidth) {
                            lineList.addElement(lineBuf.toString());
                            lineBuf.delete(0, lineBuf.length());
                        }
                        lineBuf.append(wordBuf);
                        wordBuf.delete(0, wordBuf.length());
                    } else if (chars[idx] == '\n') {
                        lineBuf.append(wordBuf);
                        wordBuf.delete(0, wordBuf.length());
                        lineList.addElement(lineBuf.toString().trim());
                        lineBuf.delete(0, lineBuf.length());
                    } else if (measureWidth(lineBuf.toString()) + measureWidth(wordBuf.toString()) > maxWidth) {
                        // idx steps back by the word's length and the loop's increment resumes at
                        // the word's first character, so the word is reread onto a fresh line.
                        // Example: line "AB ", word "CD" overflowing at D, idx goes back 2 to the
                        // space.
                        if (lineBuf.length() > 0) {
                            idx -= wordBuf.length();
                            wordBuf.delete(0, wordBuf.length());
                            lineList.addElement(lineBuf.toString().trim());
                            lineBuf.delete(0, lineBuf.length());
                        } else {
                            // A word wider than the whole box is cut: the overflowing character is
                            // dropped and reread as the start of the next line.
                            wordBuf.deleteCharAt(wordBuf.length() - 1);
                            idx--;
                            lineBuf.append(wordBuf);
                            wordBuf.delete(0, wordBuf.length());
                            lineList.addElement(lineBuf.toString().trim());
                            lineBuf.delete(0, lineBuf.length());
                        }
                    }
                }
                // The last word is placed like a space-ended one, wrapping first if needed.
                if (measureWidth(wordBuf.toString()) > 0) {
                    if (measureWidth(lineBuf.toString()) + measureWidth(wordBuf.toString()) > maxWidth) {
                        lineList.addElement(lineBuf.toString().trim());
                        lineBuf.delete(0, lineBuf.length());
                    }
                    lineBuf.append(wordBuf);
                }
                if (lineBuf.length() > 0) {
                    lineList.addElement(lineBuf.toString().trim());
                }
                String[] lines = new String[lineList.size()];
                int idx = 0;
                Enumeration enm = lineList.elements();
                while (enm.hasMoreElements()) {
                    lines[idx] = (String) enm.nextElement();
                    idx++;
                }
                result = lines;
            }
            lines = result;
        }
        if (index < lines.length) {
            return true;
        }
        return false;
    }

    public final Object nextElement() {
        return lines[index++];
    }

    private int measureWidth(String text) {
        return font.stringWidth(text);
    }
}
