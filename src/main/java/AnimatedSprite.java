/*
 * Plays one animation row of a sprite sheet. Each draw call paints the current cell, then counts
 * ticks against that frame's duration and steps to the next frame, either wrapping to the first
 * frame or holding on the last.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {

    private int frame;
    private int tick;
    private SpriteSheet sheet;
    private int anim;

    public AnimatedSprite(SpriteSheet sheet, int anim) {
        this.sheet = sheet;
        this.anim = anim;
    }

    public final boolean isFinished() {
        if (sheet.frameCounts[anim] - 1 == frame) {
            return true;
        }
        return false;
    }

    public final void reset() {
        frame = 0;
        tick = 0;
    }

    public final void draw(Graphics g, int x, int y, int w, boolean loop) {
        sheet.drawCell(g, anim, frame, x, y, w);

        byte delay = sheet.frameDurations[anim][frame];
        // With a delay of 3, tick goes 0 then 1, and the third draw advances the frame, so the
        // frame shows for three draws; a delay of 0 or 1 advances on every draw.
        if (tick + 1 >= delay) {
            tick = 0;
            frame++;
            if (frame >= sheet.frameCounts[anim]) {
                if (loop) {
                    frame = 0;
                } else {
                    frame = sheet.frameCounts[anim] - 1;
                }
            }
        } else {
            tick++;
        }
    }
}
