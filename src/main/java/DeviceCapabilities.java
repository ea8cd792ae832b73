import javax.microedition.lcdui.Canvas;

/**
 * What the device offers a canvas: pointer and key-repeat events.
 */
public final class DeviceCapabilities {

    private final Canvas canvas;

    public DeviceCapabilities(Canvas canvas) {
        this.canvas = canvas;
    }

    public boolean hasPointerEvents() {
        return canvas.hasPointerEvents();
    }

    public boolean hasRepeatEvents() {
        return canvas.hasRepeatEvents();
    }
}
