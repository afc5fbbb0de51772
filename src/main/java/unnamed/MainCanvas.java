package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The displayable Main shows first: it hands the display on to the game, Main.screen.
public final class MainCanvas extends Canvas {
    private final Main main;

    public MainCanvas(Main main) {
        this.main = main;
    }

    protected void showNotify() {
        Display.getDisplay(main).setCurrent(Main.screen);
    }

    protected void paint(Graphics g) {
    }
}
