import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One loaded .AF file: frames cut from one image, and animations made of those frames. The file
 * is read big-endian: a short frame count, then per frame six shorts (x, y, width and height of
 * its rectangle in the image, then the x and y offset at which it is drawn from the given point);
 * a short animation count, then per animation a short frame count and per frame a short frame
 * index and a byte duration in ticks; last an int length and that many bytes of PNG image. A
 * sheet that is cleared or was never loaded draws nothing and measures 0.
 */
public final class SpriteSheet {

    private Image image;
    private short[][] frames;
    private short[][] animFrames;
    int[] frameCounts;
    byte[][] frameDurations;
    int[] heights;
    int width;
    int startFrame;

    public static byte[] readResource(String name) {
        InputStream in = SpriteSheet.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[1024];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    /**
     * Parses the file; the image is created only when withImage is set.
     */
    public void load(byte[] data, boolean withImage) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            frames = new short[in.readShort()][6];
            heights = new int[frames.length];
            for (int i = 0; i < frames.length; i++) {
                for (int j = 0; j < 6; j++) {
                    frames[i][j] = in.readShort();
                }
                heights[i] = frames[i][3];
            }
            width = frames.length > 0 ? frames[0][2] : 0;
            int anims = in.readShort();
            animFrames = new short[anims][];
            frameCounts = new int[anims];
            frameDurations = new byte[anims][];
            for (int a = 0; a < anims; a++) {
                frameCounts[a] = in.readShort();
                animFrames[a] = new short[frameCounts[a]];
                frameDurations[a] = new byte[frameCounts[a]];
                for (int f = 0; f < frameCounts[a]; f++) {
                    animFrames[a][f] = in.readShort();
                    frameDurations[a][f] = in.readByte();
                }
            }
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            if (withImage) {
                image = Image.createImage(png, 0, png.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int frameWidth(int frame) {
        return frames == null ? 0 : frames[frame][2];
    }

    public int frameHeight(int frame) {
        return frames == null ? 0 : frames[frame][3];
    }

    /**
     * Sets the frame that glyph 0 of a font sheet maps to.
     */
    public void setStartFrame(int frame) {
        startFrame = frame;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        if (image == null) {
            return;
        }
        short[] f = frames[frame];
        g.drawRegion(image, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x + f[4], y + f[5], flags == 0 ? Graphics.TOP | Graphics.LEFT : flags);
    }

    /**
     * Draws frame number frame of animation anim.
     */
    public void drawCell(Graphics g, int anim, int frame, int x, int y, int flags) {
        if (image == null) {
            return;
        }
        drawFrame(g, animFrames[anim][frame], x, y, flags);
    }

    public void clear() {
        image = null;
        frames = null;
        animFrames = null;
    }
}
