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
                    // the start menu answers keys once it has been drawn (menuTop)
                    return Main.screen != null && GameCanvas.eventType == 4 && !Main.screen.npcMoving
                            && Main.screen.menuTop >= 13;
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

    /** Starts a new game from the start menu and plays the story and the opening scene up to free walking. */
    static void newGame() {
        chooseStartEntry(0);
        waitForState(100);
        for (int i = 0; i < 60 && GameCanvas.eventType == 100; i++)
            press(FIRE);
        waitForState(10);
        waitUntilIdle();
    }

    /** Answers dialogs and messages with FIRE until no script, dialog or message holds the player. */
    static void waitUntilIdle() {
        for (int quiet = 0, i = 0; quiet < 5; i++) {
            if (i > 200)
                throw new AssertionError("the game does not come to rest");
            if (GameCanvas.splashDone || GameCanvas.popupShown) {
                press(FIRE);
                quiet = 0;
            } else if (GameCanvas.eventRunning || !GameCanvas.reserveList.isEmpty() || GameCanvas.alertShown
                    || Main.screen.npcMoving) {
                pause(100);
                quiet = 0;
            } else {
                pause(100);
                quiet++;
            }
        }
    }

    /** Holds a key down for a while, as a player walking. */
    static void hold(int keyCode, long millis) {
        GameCanvas game = game();
        game.keyPressed(keyCode);
        pause(millis);
        game.keyReleased(keyCode);
        pause(150);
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
                throw new AssertionError("timed out waiting for the game in state " + GameCanvas.eventType);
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
