import javax.microedition.lcdui.Canvas;

/**
 * The device's soft-key codes. MIDP has no constant for them, so the negative key codes are
 * searched for one whose name, where the device gives one, says left or right soft key (SOFT1 / SOFT2, or LEFT / RIGHT with
 * SOFT); a device that names none gets the common -6 and -7.
 */
public final class SoftKeys {

    public static int leftSoftKey(Canvas canvas) {
        return find(canvas, "1", "LEFT", -6);
    }

    public static int rightSoftKey(Canvas canvas) {
        return find(canvas, "2", "RIGHT", -7);
    }

    private static int find(Canvas canvas, String number, String side, int fallback) {
        for (int code = -1; code >= -30; code--) {
            try {
                String name = canvas.getKeyName(code).toUpperCase();
                if (name.indexOf("SOFT") != -1 && (name.indexOf(number) != -1 || name.indexOf(side) != -1)) {
                    return code;
                }
            } catch (RuntimeException e) {
            }
        }
        return fallback;
    }
}
