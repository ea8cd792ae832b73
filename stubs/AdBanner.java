import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad service: shows a plain ad screen naming the zoneId property, then about a
 * second later, on its own thread, calls the MIDlet back as a Callback: startMainApp() when
 * showAt is "start", resumeMainApp() for every other ad. Not the real service; see README.
 */
public class AdBanner implements Runnable {

    private final MIDlet midlet;
    private final Hashtable properties;

    public AdBanner(MIDlet midlet, Hashtable properties) {
        this.midlet = midlet;
        this.properties = properties;
        Form ad = new Form("Advertisement");
        ad.append("Ad zone " + properties.get("zoneId"));
        Display.getDisplay(midlet).setCurrent(ad);
        new Thread(this).start();
    }

    public void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        if ("start".equals(properties.get("showAt"))) {
            ((Callback) midlet).startMainApp();
        } else {
            ((Callback) midlet).resumeMainApp();
        }
    }
}
