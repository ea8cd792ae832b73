import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {

    private int frame;
    private int tick;
    private SpriteSheet animation;
    private int sequence;

    public AnimatedSprite(SpriteSheet sprite, int frameSet) {
        this.animation = sprite;
        this.sequence = frameSet;
    }

    public final boolean isFinished() {
        // True once the frame index reaches the last frame of the sequence.
        if (animation.frameCounts[sequence] - 1 == frame) {
            return true;
        }
        return false;
    }

    public final void reset() {
        frame = 0;
        tick = 0;
    }

    /**
     * Draws the current frame and then advances one tick. The frame changes once the tick count
     * reaches that frame's duration; for example, a duration of 3 shows the frame for 3 calls.
     */
    public final void draw(Graphics g, int x, int y, int w, boolean loop) {
        animation.drawCell(g, sequence, frame, x, y, w);

        boolean looping = loop;
        AnimatedSprite self = this;
        byte delay = animation.frameDurations[self.sequence][self.frame];
        if (self.tick + 1 >= delay) {
            self.tick = 0;
            self.frame++;
            if (self.frame >= self.animation.frameCounts[self.sequence]) {
                // Without looping, the animation stays on its last frame until reset().
                if (looping) {
                    self.frame = 0;
                } else {
                    self.frame = self.animation.frameCounts[self.sequence] - 1;
                }
            }
        } else {
            self.tick++;
        }
    }
}
