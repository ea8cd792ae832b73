/*
 * Runs a MIDlet that first shows an ad banner set up from a property table. When startMainApp is
 * called, it builds the game canvas, makes it current and runs it on its own thread. resumeMainApp
 * moves to the next level after a win and then shows the canvas's return screen.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Start extends MIDlet implements Callback {

    private FlummoxCanvas canvas;

    public void startApp() {
    	Hashtable adProperties = new Hashtable();
    	adProperties.put("zoneId","9779");
        adProperties.put("showAt" , "start");
        adProperties.put("viewMandatory ", "true");
        new AdBanner(this,adProperties);
        
    }
    public void pauseApp() { }

    public void destroyApp(boolean unconditional) { }

    public void constructorMainApp() { }

    public void startMainApp() {
        canvas = new FlummoxCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    public void resumeMainApp() {
    	
        FlummoxCanvas game = this.canvas;
        if (game.levelWon) {
            // Level indices run 0 to 29, so index 29 is the last one and sets GameState.screenState
            // to 3 instead of advancing.
            if (game.currentLevel < 29) {
                game.currentLevel++;
                
                game.restartLevel();
                
            } else {
                GameState.screenState = 3;
            }
        }
       
        // Whether or not a level was won, the display goes back to the canvas's return screen.
        Display.getDisplay(this).setCurrent(this.canvas.returnScreen);
    }
}
