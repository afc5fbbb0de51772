package unnamed;

import static org.junit.Assert.assertEquals;

import game.Main;

import javax.microedition.media.Player;

import org.microemu.app.Headless;

/** Starts the real MIDlet once in this JVM, in MicroEmulator's Headless mode, and presses keys as a player does. */
final class GameDriver {
    /**
     * Key codes, all negative, handed straight to keyPressed and keyReleased.
     */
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
                    // The system class loader lets the tests read the same static fields the
                    // running game writes. The device is 320 x 240.
                    Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240", "game.Main"});
                }
            };
            // As a daemon thread, the still-running emulator does not keep the JVM alive after the
            // tests end.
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
        // At most 7 RIGHT presses are made. If the entry is still not reached, the menu is taken
        // as unresponsive.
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
        // The story pages (state 100) are skipped with at most 60 FIRE presses.
        for (int i = 0; i < 60 && GameCanvas.eventType == 100; i++)
            press(FIRE);
        waitForState(10);
        waitUntilIdle();
    }

    /** Answers dialogs and messages with FIRE until no script, dialog or message holds the player. */
    static void waitUntilIdle() {
        // Rest means 5 quiet polls in a row, about 500 ms. Any activity resets the count, and
        // after 200 polls the wait fails.
        for (int quiet = 0, i = 0; quiet < 5; i++) {
            if (i > 200)
                throw new AssertionError("the game does not come to rest");
            // A dialog or a popup waits for a key. Scripts, queued messages, alerts and moving
            // NPCs only need time to pass.
            if (GameCanvas.splashDone || GameCanvas.popupShown) {
                press(FIRE);
                quiet = 0;
            } else if (GameCanvas.eventRunning || !GameCanvas.messages.isEmpty() || GameCanvas.alertShown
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
        // The key is held 150 ms and the driver waits 150 ms after release, so consecutive presses
        // stay separate.
        pause(150);
        game.keyReleased(keyCode);
        pause(150);
    }

    /** Reads the queued messages away as a player does: each shown, then dismissed with FIRE. */
    static void dismissMessages() {
        while (!GameCanvas.messages.isEmpty()) {
            // FIRE is pressed only once the popup is up. A press made earlier would reach whatever
            // screen is below it.
            waitUntil(new Condition() {
                public boolean holds() {
                    return GameCanvas.popupShown;
                }
            });
            press(FIRE);
        }
    }

    /** Set-up through the game's own addMoney. */
    static void setMoneyThroughTheGame(int amount) {
        // addMoney takes a difference, so the purse ends at the given amount; an amount below it
        // gives a negative difference.
        GameCanvas.addMoney(amount - GameCanvas.money, false);
    }

    /** From the map: the left soft key opens the game menu (state 15), DOWN turns to the entry, FIRE opens its state. */
    static void openGameMenuEntry(int entry, int state) {
        waitForState(10);
        press(LEFT_SOFT);
        waitForState(15);
        // The entry number is the count of DOWN presses from the top of the menu.
        for (int i = 0; i < entry; i++)
            press(DOWN);
        press(FIRE);
        waitForState(state);
    }

    /** From a game menu entry: the right soft key twice, back through the game menu (state 15) to the map. */
    static void leaveGameMenuForTheMap() {
        press(RIGHT_SOFT);
        waitForState(15);
        press(RIGHT_SOFT);
        waitForState(10);
    }

    /** In the sound setting (state 7): FIRE toggles the sound, and music that is turned on starts playing. */
    static void toggleSoundInTheSettingsScreen() {
        waitForState(7);
        boolean before = GameCanvas.soundPlaying;
        press(FIRE);
        assertEquals(!before, GameCanvas.soundPlaying);
        // Playing music is awaited only when sound was just turned on.
        if (!before) {
            waitUntil(new Condition() {
                public boolean holds() {
                    Player music = GameCanvas.soundPlayers[GameCanvas.musicIndex];
                    return music != null && music.getState() == Player.STARTED;
                }
            });
        }
    }

    /** On the first map: along the row below the houses, then up to 村长 at his door, facing him. */
    static void walkUpToTheElder() {
        walkHeroToY(140);
        walkHeroToX(136);
        walkHeroToY(100);
    }

    /** Walks the hero along x to the target (within a step), as a player holding LEFT or RIGHT. */
    static void walkHeroToX(int target) {
        walkHeroAlongOneAxis(true, target);
    }

    /** Walks the hero along y to the target (within a step), as a player holding UP or DOWN. */
    static void walkHeroToY(int target) {
        walkHeroAlongOneAxis(false, target);
    }

    /** Holds the D-pad along one axis until the hero reaches the target (within a step) or stops moving. */
    private static void walkHeroAlongOneAxis(boolean alongX, int target) {
        Counters hero = GameCanvas.playerUnit;
        int at = alongX ? hero.offsetX : hero.offsetY;
        // Within 2 pixels counts as arrived, and no key is pressed.
        if (Math.abs(at - target) <= 2)
            return;
        boolean back = target < at;
        int key = alongX ? (back ? LEFT : RIGHT) : (back ? UP : DOWN);
        game().keyPressed(key);
        long start = System.currentTimeMillis(), moved = start;
        // The walk stops after 15 s in all or after 1 s without movement, which happens when the
        // hero is blocked.
        for (int last = at; System.currentTimeMillis() - start < 15000 && System.currentTimeMillis() - moved < 1000;) {
            pause(10);
            at = alongX ? hero.offsetX : hero.offsetY;
            // It also stops on arrival, when a script starts, or when the game leaves the map
            // (state 10).
            if ((back ? at <= target + 2 : at >= target - 2) || GameCanvas.eventRunning || GameCanvas.eventType != 10)
                break;
            if (at != last) {
                last = at;
                moved = System.currentTimeMillis();
            }
        }
        game().keyReleased(key);
        pause(200);
    }

    static Counters findObject(int kind) {
        for (int i = 0; i < GameCanvas.activeSpriteCount; i++)
            if (GameCanvas.spritePool[i].kind == kind)
                return GameCanvas.spritePool[i];
        throw new AssertionError("no object of kind " + kind + " on the map");
    }

    static void waitUntil(Condition condition) {
        // The wait gives up after 20 s, polling every 50 ms.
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
                // A state counts as reached only when no NPC is still moving in it.
                return GameCanvas.eventType == state && !Main.screen.npcMoving;
            }
        });
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interruption is rethrown unchecked so that callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
