package unnamed;

import game.Main;

import org.microemu.app.Headless;

/** Starts the real MIDlet once in this JVM, in MicroEmulator's Headless mode, and presses keys as a player does. */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    private GameDriver() {
    }

    /** The running game, started on first use; returns once the start menu (state 4) is up. */
    static synchronized GameCanvas game() {
        if (Main.screen == null) {
            Thread emulator = new Thread() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240", "game.Main"});
                }
            };
            emulator.setDaemon(true);
            emulator.start();
            waitUntil(new Condition() {
                public boolean holds() {
                    return Main.screen != null && GameCanvas.eventType == 4 && !Main.screen.npcMoving;
                }
            });
        }
        return Main.screen;
    }

    /** Turns the start menu to the entry and chooses it with FIRE. */
    static void chooseStartEntry(int entry) {
        GameCanvas game = game();
        for (int i = 0; i < 7 && game.mainMenuIndex != entry; i++)
            press(RIGHT);
        if (game.mainMenuIndex != entry)
            throw new AssertionError("the start menu does not answer");
        press(FIRE);
    }

    static void press(int keyCode) {
        GameCanvas game = game();
        game.keyPressed(keyCode);
        pause(150);
        game.keyReleased(keyCode);
        pause(150);
    }

    /** Reads the queued messages away as a player does: each shown, then dismissed with FIRE. */
    static void dismissMessages() {
        while (!GameCanvas.reserveList.isEmpty()) {
            waitUntil(new Condition() {
                public boolean holds() {
                    return GameCanvas.popupShown;
                }
            });
            press(FIRE);
        }
    }

    static void waitUntil(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the game");
            pause(50);
        }
    }

    static void waitForState(final int state) {
        waitUntil(new Condition() {
            public boolean holds() {
                return GameCanvas.eventType == state && !Main.screen.npcMoving;
            }
        });
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
