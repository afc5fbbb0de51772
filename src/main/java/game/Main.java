/*
 * Starts the game as a MIDlet: the constructor stores itself and both canvases in static fields
 * for global access and makes MainCanvas current. startApp and pauseApp forward to the
 * GameCanvas's showNotify and hideNotify.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.MainCanvas;

public class Main extends MIDlet {
    public static MIDlet app;
    public static GameCanvas screen;
    public static MainCanvas canvas;

    public Main() {
        app = this;
        screen = new GameCanvas(this);
        canvas = new MainCanvas(this);
        // MainCanvas is the canvas shown on screen; GameCanvas only receives the lifecycle
        // notifications.
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void startApp() throws MIDletStateChangeException {
        screen.showNotify();
    }

    public void pauseApp() {
        screen.hideNotify();
    }

    public void destroyApp(boolean flag)
        throws MIDletStateChangeException{
    }

    public final void exit() {
        screen = null;
        notifyDestroyed();
    }
}
