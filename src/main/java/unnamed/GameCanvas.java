package unnamed;

import game.Main;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.media.Manager;
import javax.microedition.lcdui.Display;
import com.nokia.mid.ui.DirectUtils;

public final class GameCanvas extends Canvas implements Runnable, GameData {
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static Font font;
   public static final int charWidth;
   public static final int lineHeight;
   public static boolean showFps;
   public static boolean soundOn;
   public static boolean vibrateOn;
   public static Counters playerUnit;
   public static Main game;
   public boolean keyPressed;
   public boolean keyReleased;
   public static int scrollTop;
   public static int scrollBottom;
   public static boolean loading;
   public static boolean loaded;
   public boolean running;
   public boolean repaintNeeded;
   public static boolean tutorialDone;
   public static boolean inBattle;
   public static boolean inDialog;
   public static int levelIndex;
   public static WaveEffect waveEffect;
   public static BattleScreen battleScreen;
   public static Counters focusUnit;
   public static PlayerCharacter player;
   public static ObjectList equipment;
   public static ObjectList treasures;
   public static ObjectList pets;
   public static ObjectList messages;
   public static int selectedIndex;
   public static int targetIndex;
   public static int hoverIndex;
   public static int[] pathX;
   public static int[] pathY;
   public static int money;
   public static Image shadowImage;
   public static Graphics shadowGraphics;
   public static short[][] smallGlyphs;
   public static short[][] largeGlyphs;
   public static ScrollingText[] scrollingTexts;
   public static int textOffset;
   public static boolean textVisible;
   public static int textTimer;
   public static boolean textFinished;
   public static Counters speakerUnit;
   public static boolean dialogActive;
   public static int dialogIndex;
   public static int dialogLine;
   public static int dialogPage;
   public static int dialogCount;
   public static int dialogTimer;
   public static String[][] storyLines;
   public int menuIndex;
   public int menuTop;
   public static String[] mainMenuItems;
   public int mainMenuIndex;
   public int mainMenuCount;
   public boolean mainMenuShown;
   public short[] menuFrames;
   public static int frameCount;
   public static int tickCount;
   public static int animFrame;
   public static int[] keyCodes;
   public static int[] keyStates;
   public static boolean confirmPressed;
   public static boolean cancelPressed;
   public static String tipText;
   public static int tipIndex;
   public static String titleText;
   public static String subtitleText;
   public static int messageIndex;
   public static String messageText;
   public static String promptText;
   public boolean promptShown;
   public boolean promptAnswered;
   public byte shakeTick;
   public byte shakeType;
   public byte shakeRepeats;
   public static byte gameMode;
   public static boolean modeChanged;
   public static boolean modeLocked;
   public static boolean[] unlockedModes;
   public static int modeTimer;
   public Item[] shopItems;
   public Equipment[] shopInfos;
   public static byte savedHeroKind;
   public static byte heroKind;
   public static byte lastHeroKind;
   public static Counters selectedUnit;
   public static boolean selectionLocked;
   public static int categoryCursor;
   public static boolean categoryOpen;
   public static int categoryCount;
   public static ObjectList categoryItems;
   public static Counters hoveredUnit;
   public static int cursorX;
   public static int cursorY;
   public static boolean cursorVisible;
   public byte cursorMode;
   public static Equipment armor;
   public static Equipment weapon;
   public static String[] confirmLabels;
   public int confirmIndex;
   public boolean confirmShown;
   public static byte treasureCursor;
   public byte blinkTick;
   public static byte itemCursor;
   public static boolean battleWon;
   public static boolean battleLost;
   public static boolean battleFled;
   public static boolean battleAuto;
   public static byte battleSpeed;
   public byte actionIndex;
   public byte actionTarget;
   public boolean actionChosen;
   public boolean actionDone;
   public ObjectList actionQueue;
   public ActorState activeActor;
   public static Counters attackerUnit;
   public static Counters defenderUnit;
   public ActorState targetActor;
   public static Counters effectUnit;
   public int damageValue;
   public static byte partyCursor;
   public static boolean slotMenuOpen;
   public byte skillIndex;
   public static byte deployedSlot;
   public boolean talentsOpen;
   public byte itemIndex;
   public static byte partySlots;
   public static boolean slotOfferOpen;
   public static boolean slotOfferDeclined;
   public static boolean systemMenuOpen;
   public static int menuTimer;
   public int optionCount;
   public boolean optionChanged;
   public boolean optionConfirmed;
   public static long lastFrameTime;
   public static long frameDelay;
   public static final short[] flagTable;
   public static int scriptCount;
   public static int eventIndex;
   public static int eventStep;
   public static short[][][] eventScripts;
   public static short[] eventArgs;
   public static boolean eventRunning;
   public static boolean eventPaused;
   public static Counters eventUnit;
   public static boolean eventWaiting;
   public static int eventTimer;
   public static boolean eventSkipped;
   public static byte eventType;
   private byte eventResult;
   public static byte npcDirection;
   public static int npcIndex;
   public int npcTimer;
   public boolean npcTalking;
   public boolean npcMoving;
   public boolean npcVisible;
   public int helpPage;
   public int helpPageCount;
   public static String[] helpLines;
   public static int helpTop;
   public static int helpScroll;
   public static int helpLineCount;
   public static boolean aboutShown;
   public static Image logoImage;
   public static boolean logoShown;
   public static boolean splashDone;
   public static String splashText;
   public static int splashTimer;
   public static boolean firstRun;
   public static String[] inputFields;
   public static char[][] inputChars;
   public static String inputText;
   public static final int charsPerLine;
   public static int lineIndex;
   public static int lineCount;
   public static int textLength;
   public static int textCursor;
   public static int textSpeed;
   public static boolean textAuto;
   public static int textX;
   public static int textY;
   public static boolean textWrapped;
   public static int[] textColors;
   public static final int bottomBarHeight;
   public static final int bottomBarY;
   public static int buttonWidth;
   public static final int buttonHeight;
   public static final int buttonY;
   public static final int buttonTextY;
   public static final int bottomTextY;
   public static int portraitIndex;
   public static Image portraitImage;
   public static int[] portraitIds;
   public static int boxX;
   public static int boxY;
   public static int boxWidth;
   public static int boxHeight;
   public static int boxColor;
   public static int boxBorder;
   public static int boxAlpha;
   public static int boxTimer;
   public static int boxState;
   public static int boxLines;
   public static boolean boxVisible;
   public static String boxText;
   public static int boxTextIndex;
   public static final int popupHeight;
   public static final int popupY;
   public static final int popupTextY;
   public static boolean popupShown;
   public static String[] popupLines;
   public static final int alertHeight;
   public static boolean alertShown;
   public static String alertText;
   public static int alertTimer;
   public static boolean tipClosed;
   public static int tipX;
   public static final int noticeHeight;
   public static final int noticeY;
   public static final int noticeTextY;
   public static boolean noticeShown;
   public static String noticeText;
   public static int noticeTimer;
   public static int bannerX;
   public static boolean scrollShown;
   public static boolean scrollDone;
   public static int scrollRevealed;
   public static String[] scrollLines;
   public static int scrollLineCount;
   public static int scrollHeight;
   public static int scrollTextY;
   public static boolean hintPictureShown;
   public static String[] hintLines;
   public static int hintPictureTick;
   public static boolean hintPictureClosed;
   public static boolean hintHasText;
   public static Image hintImage;
   public static int hintTextY;
   public static int hintImageX;
   public static int hintImageY;
   public static boolean transitionRunning;
   public static boolean transitionDone;
   public static int transitionType;
   public static int transitionStep;
   public static boolean blackedOut;
   public static boolean flashing;
   public static boolean flashDone;
   public static int flashTick;
   public static int flashDuration;
   public static int waitTick;
   public static int waitDuration;
   public static boolean waiting;
   public static boolean waitDone;
   public static boolean quaking;
   public static boolean quakeDone;
   public static int quakeTick;
   public static int quakeDuration;
   public static final int[] quakeOffsetsX;
   public static final int[] quakeOffsetsY;
   public static String playerName;
   public static int playTime;
   public static boolean nameEntered;
   public static boolean nameEditing;
   public String[] nameChoices;
   public String[] nameParts;
   public static int namePos;
   public static boolean saveExists;
   public int saveSlot;
   public String[] saveLabels;
   public int saveIndex;
   public static boolean saveDone;
   public static Equipment[] itemInfos;
   public static ItemList inventory;
   public static ItemList storage;
   public static Item[] itemTable;
   public static TextHolder[] npcTable;
   public static SkillData[] skillTable;
   public static ActorState[] actorTable;
   public static NamePair[] eventTable;
   public static ItemInfo[] mapTable;
   public static Unit[] unitTable;
   public static Quest[] questTable;
   public static String[] itemNames;
   public static String[] skillNames;
   public static Trait[] shopTable;
   public static boolean tablesLoaded;
   public static short[] viewBounds;
   /** Camera scroll offset in world pixels. */
   public static int viewX;
   public static int viewY;
   /** Point the camera centres on. */
   public static int viewWidth;
   public static int viewHeight;
   public static int viewSpeed;
   public static Counters cameraTarget;
   public static boolean cameraLocked;
   public static int cameraX;
   public static int cameraY;
   public static boolean cameraFollow;
   public static short[][][] tileLayers;
   public static Image[] tileImages;
   public static byte[] tileFlags;
   public static boolean tilesLoaded;
   public static boolean tilesDirty;
   public static int tileSize;
   public static short[] tileIds;
   public static short[] tileAnims;
   public static byte[] collisionMap;
   public static byte[] layerMap;
   public static byte[] eventMap;
   public static Image bufferImage;
   public static Graphics bufferGraphics;
   public static int mapWidth;
   public static int mapHeight;
   public static int mapCols;
   public static int mapRows;
   public static int tileCols;
   public static int tileRows;
   public static int startCol;
   public static int startRow;
   public static int endCol;
   public static int endRow;
   public static int offsetX;
   public static int offsetY;
   public static int bufferX;
   public static int bufferY;
   public static int bufferCol;
   public static int bufferRow;
   public static int scrollX;
   public static int scrollY;
   public static Random random;
   public static String[] mapNames;
   public static byte[] mapData;
   public static int mapDataLength;
   public static byte[] spriteData;
   public static int spriteCount;
   public static int spriteFrame;
   public static short[] spriteIds;
   public static int[] spriteX;
   public static int[] spriteY;
   public static int[] spriteFlags;
   public static short[] frameIds;
   public static short[] frameOffsets;
   public static int frameCountTotal;
   public static short[] moduleIds;
   public static short[] moduleOffsets;
   public static short[][] moduleRects;
   public static byte[][][] animations;
   public static int animIndex;
   public static int animTimer;
   public static int animLoop;
   public static boolean animPlaying;
   public static boolean animPaused;
   public static boolean animFlipped;
   public static boolean animFinished;
   public static Image[] spriteImages;
   public static SpriteData[] animationTable;
   public static int animationCount;
   public static int[] animationIds;
   public static final Object[] resourceCache;
   public static Counters[] spritePool;
   public static Counters[] visibleSprites;
   public static int visibleCount;
   public static int activeSpriteCount;
   public static int poolSize;
   public static int poolTop;
   public static int pooledCount;
   public static byte[] soundData;
   public static int soundLength;
   public static Player[] soundPlayers;
   public static boolean soundPlaying;
   public static int musicIndex;
   public static int currentMusic;
   public static long musicStartTime;
   public static int keyCode;
   public static int keyRepeat;
   public static int keyTimer;
   public static int pointerX;
   public static int pointerY;
   public static int pointerDownX;
   public static int pointerDownY;
   public static int[] keyBuffer;
   public static int[] flags2;
   public static boolean skipRevivePrompt;

   static {
      Font.getDefaultFont();
      font = smallFont;
      charWidth = font.charWidth('\u4e2d');
      font.charWidth('A');
      lineHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
      showFps = false;
      soundOn = true;
      vibrateOn = true;
      scrollTop = 40;
      scrollBottom = -40;
      equipment = new ObjectList();
      treasures = new ObjectList();
      pets = new ObjectList();
      messages = new ObjectList();
      selectedIndex = -1;
      targetIndex = -1;
      hoverIndex = -1;
      money = 0;
      new Support();
      scrollingTexts = new ScrollingText[2];
      storyLines = new String[GameData.storyTexts.length][];
      mainMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
            "\u58f0\u97f3", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
      tipIndex = -1;
      messageIndex = -1;
      savedHeroKind = 18;
      heroKind = 4;
      lastHeroKind = 0;
      selectedUnit = null;
      categoryCursor = 0;
      categoryOpen = false;
      categoryCount = GameData.categoryLabels.length;
      categoryItems = new ObjectList();
      int[][] pairTable = new int[4][];
      pairTable[0] = new int[]{14, 3};
      pairTable[1] = new int[]{26, 2};
      int[] pair = new int[2];
      pair[0] = 6;
      pairTable[2] = pair;
      pairTable[3] = new int[]{7, 3};
      deployedSlot = -1;
      partySlots = 5;
      frameDelay = 15L;
      flagTable = new short[400];
      eventIndex = -1;
      eventStep = -1;
      eventRunning = false;
      firstRun = true;
      inputFields = new String[4];
      inputChars = new char[2][];
      charsPerLine = 305 / charWidth;
      textCursor = 0;
      bottomBarHeight = lineHeight * 2 + 12;
      bottomBarY = 240 - bottomBarHeight;
      buttonWidth = charWidth * 4 + 20;
      buttonHeight = lineHeight + 10;
      buttonY = 240 - bottomBarHeight - 3 - buttonHeight;
      buttonTextY = buttonY + (buttonHeight - lineHeight) / 2;
      bottomTextY = bottomBarY + 5;
      portraitIds = new int[]{43, 44, 45, 46, 47, 48};
      new Random();
      popupHeight = lineHeight + 10;
      popupY = 120 - popupHeight / 2;
      popupTextY = popupY + 5;
      alertHeight = lineHeight + 10;
      noticeHeight = lineHeight + 10;
      noticeY = 120 - noticeHeight / 2;
      noticeTextY = noticeY + 5;
      transitionDone = true;
      transitionType = -1;
      int[] fadeInit = new int[2];
      fadeInit[0] = 3;
      quakeOffsetsX = fadeInit;
      int[] flashInit = new int[2];
      flashInit[0] = 3;
      quakeOffsetsY = flashInit;
      System.currentTimeMillis();
      playerName = "";
      saveExists = false;
      inventory = new ItemList();
      storage = new ItemList();
      tablesLoaded = false;
      viewBounds = new short[4];
      cameraFollow = true;
      random = new Random(System.currentTimeMillis());
      resourceCache = new Object[ResourcePaths.paths.length];
      poolSize = 240;
      musicIndex = 0;
      currentMusic = -1;
      keyBuffer = new int[32];
      flags2 = new int[9];
   }

   public static GameCanvas getInstance() {
      return Main.screen;
   }

   public GameCanvas(Main main) {
      mainMenuCount = mainMenuItems.length;
      menuFrames = new short[]{6};
      shakeType = -1;
      shakeRepeats = 0;
      actionIndex = 1;
      actionQueue = new ObjectList();
      font.stringWidth(GameData.optionLabels[0]);
      optionCount = GameData.optionLabels.length;
      helpPage = 0;
      helpPageCount = 1;
      game = main;
      enterMode((byte) 4, 6);
      this.setFullScreenMode(true);
      initDisplay();
      initResources();
      loadSmallFont(ResourcePaths.paths[39]);
      loadLargeFont(ResourcePaths.paths[40]);

      for(int index = 0; index < scrollingTexts.length; ++index) {
         scrollingTexts[index] = new ScrollingText();
      }

      new Thread(this).start();
   }

   private static void loadSmallFont(String path) {
      try {
         InputStream resourceAsStream = "".getClass().getResourceAsStream(path);
         DataInputStream stream;
         smallGlyphs = new short[(stream = new DataInputStream(resourceAsStream)).readInt()][24];

         for(int row = 0; row < smallGlyphs.length; ++row) {
            for(int col = 0; col < smallGlyphs[0].length; ++col) {
               smallGlyphs[row][col] = stream.readByte();
            }
         }

         stream.close();
      } catch (Exception ex) {
         logMessage(ex.toString() + "12\u5b57\u5e93\u52a0\u8f7d\u9519\u8bef" + path);
      }
   }

   // Looks up the 12px glyph bitmap of a character by its position in the font's character table.
   private static short[] smallGlyph(String character) {
      return smallGlyphs["\u5305\u4e70\u5165\u6548\u679c\u795e\u731b\u518d\u865a\u7a7f\u523a\u6210\u529f\u7387\u5730\u88c2\u77f3\u51c0\u5316\u51b0\u67f1\u6eda\u96ea\u7bad\u52a0\u7206\u70b8\u5899\u65cb\u98ce\u5377\u843d\u96f7\u95ea\u7535\u7403\u6b7b\u4ea1\u70bc\u72f1\u6781\u5ea6\u6df1\u5bd2\u6bc1\u706d\u672b\u65e5\u72c2\u66b4\u4eba\u7269\u5ba0\u5750\u9a91\u80cc\u7ed3\u5a5a\u4fdd\u5b58\u6e38\u620f\u8d85\u5546\u5e97\u8bbe\u7f6e\u5e2e\u52a9\u56de\u4e3b\u83dc\u5355\u51fb\u8840\u907f\u6c14\u751f\u547d\u9b54\u529b\u6655\u6bd2\u5f31\u9632\u653b\u7b49\u7ea7\u88c5\u5907\u5fa1\u7ecf\u9a8c\u91d1\u5e01\u4e09\u8fde\u65a9\u540d\u79f0\u6d88\u8017\u65a7\u594b\u4e00\u4f53\u7fa4\u4f7f\u7528\u5356\u51fa\u53d6\u66f4\u6362\u5929\u8d4b\u6218\u4f11\u606f\u9009\u62e9\u9a6f\u98de\u7075\u654f\u65e0\u98de\u706b\u9f99\u72fc\u7259\u89e3\u96c7\u9a7e\u9a6d\u730e\u5957\u7ec8\u53cc\u500d\u62db\u5f0f\u75be\u767e\u91cc\u955c\u82b1\u6c34\u6708\u4eba\u9b3c\u540c\u9014\u843d\u9b42\u949f\u56db\u6d77\u74f6\u4e7e\u5764\u9488\u795e\u7802\u5999\u624b\u56de\u6625\u5f3a\u5316\u4f53\u8d28\u77f3\u8ba1\u5929\u584c\u5730\u9677\u5fc3\u5982\u6b62\u8ba1\u86df\u5165\u70df\u96fe\u5f39\u5927\u70df\u674f\u6625\u96e8\u843d\u8c01\u5bb6\u96f7\u8ba1\u9706\u4e07\u94a7\u961f\u53cb\u6cd5\u5b9d\u674e\u8f9e\u4e91\u9635\u97e9\u4ec1\u6c99\u7011\u817e\u8dc3\u51e4\u71ce\u539f\u623e"
            .indexOf(character)];
   }

   private static void loadLargeFont(String path) {
      try {
         InputStream resourceAsStream = "".getClass().getResourceAsStream(path);
         DataInputStream stream;
         largeGlyphs = new short[(stream = new DataInputStream(resourceAsStream)).readInt()][32];

         for(int row = 0; row < largeGlyphs.length; ++row) {
            for(int col = 0; col < largeGlyphs[0].length; ++col) {
               largeGlyphs[row][col] = stream.readByte();
            }
         }

         stream.close();
      } catch (Exception ex) {
         logMessage(ex.toString() + "16\u5b57\u5e93\u52a0\u8f7d\u9519\u8bef" + path);
      }
   }

   // Looks up the 16px glyph bitmap of a character by its position in the font's character table.
   private static short[] largeGlyph(String character) {
      return largeGlyphs["\u5495\u565c\u725b\u706b\u9e21\u8c61\u9f9f\u9c7c\u6ce1\u9f99\u547c\u7c73\u82b1\u52b2\u7eff\u89d2\u957f\u6bdb\u731b\u72b8\u74dc\u76ae\u86d9\u9ccd\u516b\u4ed9\u80d6\u5934\u6bd4\u76ee\u5438\u6c34\u91ce\u732a\u7360\u7259\u91d1\u94b1\u8c79\u5251\u9f7f\u864e\u70c8\u9e1f\u521a\u5927\u795e\u9762\u5305\u9f13\u841d\u535c\u5154\u8759\u8760\u5c0f\u6076\u98de\u901f\u72fc\u9738\u738b\u6050\u722a\u96f7\u7206\u9b54\u5377\u6c14\u529b\u674e\u8f9e\u4e91\u5b87\u6587\u6613\u8776\u865a\u6c5f\u5927\u5c06\u519b\u718a\u8001\u864e\u660e\u671d\u6b66\u5c06\u58eb\u5175\u5fcd\u8005\u624d\u85cf\u5351\u5f25\u547c\u5f13\u7bad\u624b\u8db3\u8f7b\u771f\u706b\u8863\u56db\u6d77\u74f6\u7f1a\u5996\u7d22\u795e\u7802\u97e9\u4ec1"
            .indexOf(character)];
   }

   private void clearSave() {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("gamesave", false)).getNumRecords() <= 0) {
            return;
         }

         if (store.getNextRecordID() == 1) {
            store.deleteRecord(1);
         } else {
            store.deleteRecord(store.getNextRecordID() - 1);
         }

         resetSaveCounter();
         store.closeRecordStore();
      } catch (Exception ex) {
         logMessage("Clear rs");
      }
   }

   private static void resetSaveCounter() {
      flags2[8] = 0;
   }

   private static boolean hasSave() {
      try {
         return RecordStore.openRecordStore("gamesave", false).getNumRecords() > 0;
      } catch (Exception ex) {
         return false;
      }
   }

   private static void saveGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("gamesave", true);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(stream)).writeInt(levelIndex);
         out.writeInt(playerUnit.offsetX);
         out.writeInt(playerUnit.offsetY);
         out.writeInt(money);
         out.writeByte(partySlots);
         out.writeByte(heroKind);
         out.writeBoolean(tutorialDone);
         out.writeInt(player.spriteId);
         out.writeInt(player.level);
         out.writeInt(player.mp);
         out.writeInt(player.hp);
         out.writeInt(player.exp);
         out.writeInt(player.skills.size);

         for(int index = 0; index < player.skills.size; ++index) {
            out.writeInt(((SkillData)player.skills.get(index)).kind);
         }

         out.writeShort(inventory.count);

         for(int index = 0; index < inventory.count; ++index) {
            Item item = inventory.items[index];
            out.writeShort(item.id);
            out.writeShort(item.count);
         }

         out.writeUTF(playerName);
         out.writeInt(playTime);
         out.writeInt(equipment.size);

         for(int index = 0; index < equipment.size; ++index) {
            Equipment info = (Equipment)equipment.get(index);
            out.writeShort(info.type);
            out.writeBoolean(info.equipped);
            out.writeInt(info.id);
         }

         out.writeInt(treasures.size);

         for(int index = 0; index < treasures.size; ++index) {
            Unit unit = (Unit)treasures.get(index);
            out.writeInt(unit.id);
            out.writeInt(unit.level);
            out.writeInt(unit.exp);
            out.writeBoolean(unit.alive);
         }

         out.writeInt(pets.size);

         for(int index = 0; index < pets.size; ++index) {
            ActorState actor = (ActorState)pets.get(index);
            out.writeByte(actor.kind);
            out.writeInt(actor.level);
            out.writeByte(actor.critRate);
            out.writeInt(actor.tick);
            out.writeInt(actor.hp);
            out.writeInt(actor.mp);
            out.writeInt(actor.exp);
            out.writeInt(actor.charge);
            out.writeInt(actor.fusionBonus);
            out.writeInt(actor.items.size);

            for(int itemIndex = 0; itemIndex < actor.items.size; ++itemIndex) {
               out.writeByte(((SkillData)actor.items.get(itemIndex)).kind);
            }

            out.writeInt(actor.buffs.size);

            for(int buffIndex = 0; buffIndex < actor.buffs.size; ++buffIndex) {
               out.writeByte(((Quest)actor.buffs.get(buffIndex)).kind);
            }

            out.writeBoolean(actor.dead);
         }

         out.writeShort(flagTable.length);

         for(int index = 0; index < flagTable.length; ++index) {
            out.writeShort(flagTable[index]);
         }

         out.writeInt(flags2[8]);
         byte[] rawData = stream.toByteArray();
         if (store.getNumRecords() > 0) {
            if (store.getNextRecordID() == 1) {
               store.setRecord(1, rawData, 0, rawData.length);
            } else {
               store.setRecord(store.getNextRecordID() - 1, rawData, 0, rawData.length);
            }
         } else {
            store.addRecord(rawData, 0, rawData.length);
         }

         store.closeRecordStore();
         out.close();
      } catch (Exception ex) {
         ex.printStackTrace();
         logMessage("save");
      }
   }

    // Restores the game state from the last record of the save record store.
    private static void loadGame() {
        short id, amount;
        int count;
        byte kind;
        int expFactor;
        int int_t;
        RecordStore rs;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore("gamesave", false);
            byte[] data;
            if (rs.getNextRecordID() == 1) {
                data = rs.getRecord(1);
            } else {
                data = rs.getRecord(rs.getNextRecordID() - 1);
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            levelIndex = dis.readInt();
            selectedIndex = dis.readInt();
            targetIndex = dis.readInt();
            money = dis.readInt();
            partySlots = dis.readByte();
            heroKind = dis.readByte();
            tutorialDone = dis.readBoolean();
            initPlayerState(dis.readInt(), "李辞云", dis.readInt());
            applyPlayerState(heroKind);
            player.mp = dis.readInt();
            player.hp = dis.readInt();
            player.exp = dis.readInt();
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                addSkill(dis.readInt(), false);
            }
            inventory.clear();
            inventory = new ItemList();
            count = dis.readShort();
            for (int i = 0; i < count; i++) {
                id = dis.readShort();
                amount = dis.readShort();
                inventory.addItemById(id);
                inventory.findById(id).count = amount;
            }
            playerName = dis.readUTF();
            playTime = dis.readInt();
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                Equipment item;
                id = dis.readShort();
                item = new Equipment();
                item.type = id;
                Equipment equip = itemInfos[item.type].copy();
                equip.equipped = dis.readBoolean();
                equip.id = dis.readInt();
                equip.slot = itemInfos[equip.type].slot;
                if (equip.equipped == false) {
                } else if (equip.slot == 0) {
                    weapon = equip;
                    updateSlotStats(weapon, null);
                } else if (equip.slot == 1) {
                    armor = equip;
                    updateSlotStats(armor, null);
                }
                equipment.add(equip);
            }
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                Unit treasure;
                int_t = dis.readInt();
                expFactor = 2;
                treasure = unitTable[int_t];
                treasure.level = dis.readInt();
                treasure.exp = dis.readInt();
                for (int j = 1; j < treasure.level; j++) {
                    expFactor *= 2;
                }
                treasure.nextExp = expFactor * 10;
                treasure.alive = dis.readBoolean();
                treasures.add(treasure);
            }
            count = dis.readInt();
            for (int i = 0; i < count; i++) {
                kind = dis.readByte();
                int level = dis.readInt();
                byte element = dis.readByte();
                int tick = dis.readInt();
                int hp = dis.readInt();
                int mp = dis.readInt();
                int stepCount = dis.readInt();
                int charge = dis.readInt();
                int_t = dis.readInt();
                ActorState pet = new ActorState();
                pet.copyFrom(actorTable[kind]);
                pet.level = level;
                pet.attack = evaluateExpression(pet, 6, pet.attackGrowth);
                pet.defense = evaluateExpression(pet, 6, pet.defenseGrowth);
                pet.maxHp = evaluateExpression(pet, 6, pet.hpGrowth);
                pet.maxMp = evaluateExpression(pet, 6, pet.mpGrowth);
                pet.critAttack = evaluateExpression(pet, 6, pet.critAttackFormula);
                pet.critRate = element;
                pet.tick = tick;
                pet.exp = stepCount;
                pet.charge = charge;
                pet.nextExp = pet.level * 10;
                applyFusionBonus(int_t, pet);
                pet.items.clear();
                byte entryKind;
                for (int j = 0, skillCount = dis.readInt(); j < skillCount; j++) {
                    entryKind = dis.readByte();
                    pet.items.add(skillTable[entryKind]);
                }
                pet.buffs.clear();
                for (int j = 0, buffCount = dis.readInt(); j < buffCount; j++) {
                    entryKind = dis.readByte();
                    pet.buffs.add(questTable[entryKind]);
                }
                applyBuffs(pet);
                pet.hp = hp;
                pet.mp = mp;
                pet.dead = dis.readBoolean();
                pets.add(pet);
                if (pet.dead) {
                    initPlayerState(pet.cardId, pet.title, pet.level);
                }
            }
            count = dis.readShort();
            for (int i = 0; i < count; i++) {
                flagTable[i] = dis.readShort();
            }
            flags2[8] = dis.readInt();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("load");
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void resetFlags() {
        flagTable[0] = 0;
        flagTable[1] = 1;
        flagTable[2] = 0;
        for (int i = 3; i < flagTable.length; i++) {
            flagTable[i] = 0;
        }
    }

    private void handleCommand(byte command) {
        switch (command) {
            case 1:
                break;
            case 3:
                startTitle();
                break;
            case 4:
                openStartMenu();
                break;
            case 5:
                showPopup(readLines("/help.txt")[1], false, false, null);
                break;
            case 6:
                showPopup(readLines("/help.txt")[0], false, false, null);
                break;
            case 10:
                enterGame();
                break;
            case 13:
                stopSound(musicIndex, false);
                break;
            case 14:
                break;
            case 25:
                menuTimer = 0;
                break;
            case 28:
                openSaveScreen();
                break;
            case 100:
                startNewGame();
                break;
        }
    }

    private void handleAction(int action) {
        switch (action) {
            case 4:
                unloadMenuImages();
                break;
            case 5:
            case 6:
                closePopup();
                break;
            case 10:
                resetGame();
                break;
            case 13:
                clearCachedImage(41);
                break;
            case 15:
                for (int i = 0; i < fighterIcons.length; i++) {
                    clearCachedImage(fighterIcons[i]);
                }
                for (int i = 0; i < talentIcons.length; i++) {
                    clearCachedImage(talentIcons[i]);
                }
                for (int i = 0; i < itemIcons.length; i++) {
                    clearCachedImage(itemIcons[i]);
                }
                for (int i = 0; i < equipmentIcons.length; i++) {
                    clearCachedImage(equipmentIcons[i]);
                }
                for (int i = 0; i < treasureIcons.length; i++) {
                    clearCachedImage(treasureIcons[i]);
                }
                break;
            case 28:
                if (battleScreen != null) {
                    battleScreen.release();
                    battleScreen = null;
                }
                if (playerUnit != null) {
                    setFocus(playerUnit, true);
                }
                break;
            case 100:
                unloadIntroImages();
                break;
        }
        System.gc();
    }

    private void startNewGame() {
        menuIndex = 0;
        getCachedImage(50);
        getCachedImage(51);
        dialogTimer = 0;
        for (int i = 0; i < GameData.storyTexts.length; i++) {
            storyLines[i] = wrapText(GameData.storyTexts[i], font, 310, '^');
        }
        textTimer = 1;
        textVisible = true;
        if (textTimer == 0) {
            textOffset = 0;
        } else if (textTimer == 1) {
            textOffset = 255;
        }
    }

    private static void unloadIntroImages() {
        clearCachedImage(50);
        clearCachedImage(51);
        clearAnimCache();
    }

    private void updateIntro() {
        if (isKeyPressed(176)) {
            if ((dialogTimer < 4) && (textOffset == 1)) {
                textOffset = 255;
                dialogTimer++;
            } else if (dialogTimer >= 4) {
                textVisible = false;
                enterMode((byte) 10, 7);
                return;
            }
        }
    }

    private void drawIntro(Graphics graphics) {
        fillScreen(graphics, 0);
        if (dialogTimer < 2) {
            if (textTimer == 0) {
                if (textOffset >= 250) {
                    textOffset = 250;
                }
            } else if (textTimer == 1) {
                if (textOffset <= 10) {
                    textOffset = 1;
                }
            }
            switch (dialogTimer) {
                case 0:
                    graphics.drawImage(getCachedImage(50), 50, 10, 0);
                    break;
                case 1:
                    graphics.drawImage(getCachedImage(51), 50, 10, 0);
                    break;
            }
            if (dialogTimer < 2) {
                for (int i = 0; i < storyLines[dialogTimer].length; i++) {
                    graphics.setColor(0xffffff);
                    graphics.drawString(storyLines[dialogTimer][i], (320 - font.stringWidth(storyLines[dialogTimer][i])) / 2, 160 + lineHeight + i * lineHeight, 0);
                }
            }
            if (textVisible) {
                fillColorRect(graphics, 0, 0, 320, 240, 0x000000 | (textOffset << 24));
                if (textTimer == 0) {
                    textOffset = textOffset + 5;
                } else if (textTimer == 1) {
                    if (textOffset != 1) {
                        textOffset = textOffset - 5;
                    }
                }
            }
        } else {
            textVisible = false;
            enterMode((byte) 10, 7);
        }
        if (dialogTimer < 4 && textOffset <= 10) {
            drawOutlinedText(graphics, "按确认键继续", (320 - font.stringWidth("按确认键继续")) / 2, 240 - lineHeight);
        }
    }

    private void startTitle() {
        menuIndex = 0;
        playSound(0, -1);
    }

    private void drawHeader(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 40);
        menuIndex++;
    }

    private void openStartMenu() {
        menuIndex = 0;
        menuTop = 0;
        if (hasSave()) {
            mainMenuIndex = 1;
        } else {
            mainMenuIndex = 0;
        }
        getCachedImage(52);
        getCachedImage(53);
        getCachedImage(54);
        getCachedImage(34);
        resetSaveCounter();
        resetMenuAnimation();
        playSound(0, -1);
    }

    private static void unloadMenuImages() {
        clearCachedImage(52);
        clearCachedImage(53);
        clearCachedImage(54);
        clearCachedImage(34);
    }

    private void drawStartMenu(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.drawImage(getCachedImage(34), 0, 0, 0);
        menuTop = 20;
        if (menuTop == 20) {
            graphics.drawImage(getCachedImage(53), 105, 190 + scrollBottom + 50, 0);
            int arrowY = 195 + scrollBottom + 50;
            drawTile(graphics, 0, getCachedImage(54), 45 + scrollTop, arrowY, 0, 0, 13, 17);
            drawTile(graphics, 0, getCachedImage(54), 180 + scrollTop, arrowY, 2, 0, 13, 17);
            int itemHeight = 112 / mainMenuItems.length;
            drawTile(graphics, mainMenuIndex, getCachedImage(52), 114, 195 + scrollBottom + 50, 0, 0, 91, itemHeight);
            if (mainMenuShown && confirmLabels != null) {
                int tipHeight = lineHeight * confirmLabels.length + 10;
                int tipY = 120 - tipHeight / 2;
                drawImageFrame(graphics, null, 0, tipY, 320, tipHeight, 0xeae4ca, 0xfeff80);
                for (int i = 0; i < confirmLabels.length; i++) {
                    int textLength = font.stringWidth(confirmLabels[i]);
                    int textX = (320 - textLength) >> 1;
                    drawOutlinedText(graphics, confirmLabels[i], textX, tipY + 5 + i * lineHeight);
                }
                drawHomeIcon(graphics, 0, 240);
                drawRightIcon(graphics, 320, 240);
            }
        }
    }

    private void handleStartKeys() {
        if (menuTop < 13) {
            return;
        }
        if (isKeyPressed(513)) {
            mainMenuIndex--;
            if (mainMenuIndex < 0) {
                mainMenuIndex = mainMenuCount - 1;
            }
        } else if (isKeyPressed(1026)) {
            mainMenuIndex++;
            mainMenuIndex %= mainMenuCount;
        } else if (isKeyPressed(176)) {
            if (mainMenuShown) {
                clearSave();
                mainMenuShown = false;
                loaded = true;
                running = true;
                enterMode((byte) 100, 7);
                return;
            }
            switch (mainMenuIndex) {
                case 0:
                    if (showFps) {
                        try {
                            Class.forName("java.lang.RuntimePermission");
                            showTip("不能在KE模拟器上运行");
                            return;
                        } catch (ClassNotFoundException e2) {
                            e2.printStackTrace();
                            if (Runtime.getRuntime().totalMemory() == 8000000L) {
                                showTip("不能在手机顽童模拟器上运行");
                                return;
                            }
                            if (hasSave()) {
                                confirmLabels = wrapText("选择新游戏会清除已有存档，是否继续？", font, 310, '~');
                                mainMenuShown = true;
                            } else {
                                loaded = true;
                                running = true;
                                enterMode((byte) 100, 7);
                            }
                        }
                    } else {
                        if (hasSave()) {
                            confirmLabels = wrapText("选择新游戏会清除已有存档，是否继续？", font, 310, '~');
                            mainMenuShown = true;
                        } else {
                            loaded = true;
                            running = true;
                            enterMode((byte) 100, 7);
                        }
                    }
                    return;
                case 1:
                    if (showFps) {
                        try {
                            Class.forName("java.lang.RuntimePermission");
                            showTip("不能在KE模拟器上运行");
                            return;
                        } catch (ClassNotFoundException e2) {
                            e2.printStackTrace();
                            if (Runtime.getRuntime().totalMemory() == 8000000L) {
                                showTip("不能在手机顽童模拟器上运行");
                                return;
                            }
                            if (hasSave()) {
                                loading = true;
                            } else {
                                loaded = true;
                            }
                            running = true;
                            enterMode((byte) 10, 7);
                        }
                    } else {
                        if (hasSave()) {
                            loading = true;
                            running = true;
                            enterMode((byte) 10, 7);
                        } else {
                            showTip("当前无可用进度");
                        }
                    }
                    return;
                case 2:
                    promptShown = true;
                    break;
                case 3:
                    enterMode((byte) 7, 4);
                    break;
                case 4:
                    enterMode((byte) 6, 4);
                    break;
                case 5:
                    enterMode((byte) 5, 4);
                    break;
                case 6:
                    enterMode((byte) 9, 4);
                    break;
            }
        } else if (isKeyPressed(64) && mainMenuShown) {
            mainMenuShown = false;
        }
    }

    private void enterGame() {
        int i;
        if (running) {
            resetAnimState();
            clearShakeState();
            clearTransitionFlags();
            resetBattleState();
            resetStoryState();
            resetDialogState();
            resetTargetState();
            resetLevelState();
            resetAnimations();
            resetEffectState();
            resetHud();
            resetCursorState();
        }
        if (loading) {
            for (i = 0; i < itemTable.length; i++) {
                addItemCount(i, false, 0);
            }
            equipment.clear();
            pets.clear();
            treasures.clear();
            loadGame();
        }
        if (loaded) {
            levelIndex = 0;
            selectedIndex = -1;
            targetIndex = -1;
            resetFlags();
            addMoney(0, false);
            playTime = 0;
            heroKind = 4;
        }
        initSpritePool();
        loadScene(levelIndex);
        loadScripts(loadGroups(parseScene()));
        short[] t = new short[spriteIds.length + menuFrames.length];
        for (i = 0; i < t.length; i++) {
            if (i < spriteIds.length) {
                t[i] = spriteIds[i];
            } else {
                t[i] = menuFrames[i - spriteIds.length];
            }
        }
        animationTable = null;
        loadFramesSorted(t);
        for (i = 0; i < t.length; i++) {
            loadFrameImages(t[i], false);
        }
        loadTileLayers(levelIndex);
        initLayout();
        visibleCount = 0;
        activeSpriteCount = 0;
        if (eventResult != 28) {
            spriteY = new int[spriteCount];
            spriteFlags = new int[spriteCount];
            for (i = 0; i < spriteCount; i++) {
                spriteY[i] = -1;
                spriteFlags[i] = 0;
            }
        } else {
            for (i = 0; i < pets.size; i++) {
                ActorData actor = (ActorState) pets.get(i);
                if (actor.hp <= 0) {
                    actor.hp = 1;
                }
            }
            heroKind = savedHeroKind;
        }
        for (i = 0; i < spriteCount; i++) {
            spritePool[i].loadRecord(i);
            spritePool[i].createIndicator();
            if (spriteY[i] != -1 && spritePool[i].kind != 2) {
                spritePool[i].flags = spriteY[i];
                spritePool[i].offsetX = pathX[i];
                spritePool[i].offsetY = pathY[i];
                spritePool[i].groundY = spritePool[i].offsetY;
            }
            addVisibleSprite(i);
            activeSpriteCount++;
        }
        Counters tile = createSprite(menuFrames[0], 0, true);
        tile.copyFrom(playerUnit);
        if (heroKind != 4) {
            Counters dest = createSprite(heroKind, 0, true);
            dest.copyFrom(playerUnit);
        }
        for (i = 0; i < spriteCount; i++) {
            if (selectedIndex == -1 && targetIndex == -1 && spritePool[i].kind == heroKind) {
                playerUnit.offsetX = spritePool[i].offsetX;
                playerUnit.offsetY = spritePool[i].groundY;
                playerUnit.groundY = spritePool[i].offsetY;
            }
            if (spritePool[i].kind == heroKind && !spritePool[i].hasFlag(8)) {
                spritePool[i].copyFrom(playerUnit);
            }
            if (spritePool[i].kind == heroKind) {
                playerUnit = spritePool[i];
            }
        }
        for (i = 0; i < spritePool.length; i++) {
            if (tutorialDone) {
                if (spritePool[i].kind == 6) {
                    spritePool[i].setFlag(8, false);
                    spritePool[i].setFlag(16, false);
                    spritePool[i].copyFrom(playerUnit);
                    playerUnit = spritePool[i];
                } else if (spritePool[i].kind == heroKind) {
                    spritePool[i].setFlag(8, true);
                    spritePool[i].setFlag(16, true);
                }
                if (spritePool[i].kind == 4) {
                    spritePool[i].setFlag(8, true);
                    spritePool[i].setFlag(16, true);
                }
            } else {
                if (spritePool[i].kind == 6) {
                    spritePool[i].setFlag(8, true);
                    spritePool[i].setFlag(16, true);
                }
                if (heroKind != 4) {
                    if (spritePool[i].kind == heroKind) {
                        spritePool[i].setFlag(8, false);
                        spritePool[i].setFlag(16, false);
                        spritePool[i].copyFrom(playerUnit);
                        playerUnit = spritePool[i];
                    }
                    if (spritePool[i].kind == 4) {
                        spritePool[i].setFlag(8, true);
                        spritePool[i].setFlag(16, true);
                    }
                } else if (spritePool[i].kind == heroKind) {
                    spritePool[i].setFlag(8, false);
                    spritePool[i].setFlag(16, false);
                    spritePool[i].copyFrom(playerUnit);
                    playerUnit = spritePool[i];
                }
            }
        }
        if (hoverIndex != -1) {
            playerUnit.setAction(hoverIndex, true);
        }
        if (selectedIndex != -1 && targetIndex != -1) {
            playerUnit.offsetX = selectedIndex;
            playerUnit.offsetY = targetIndex;
            playerUnit.groundY = playerUnit.offsetY;
        }
        if (loaded) {
            equipment.clear();
            pets.clear();
            treasures.clear();
            if (playerUnit != null) {
                initPlayerState(playerUnit.kind, "李辞云", 1);
            }
            inventory.clear();
            for (i = 0; i < itemTable.length; i++) {
                addItemCount(i, false, 0);
            }
            money = 0;
            partySlots = 5;
        }
        focusUnit = createSprite(117, 0, false);
        dialogPage = -1;
        dialogCount = -1;
        setFocus(playerUnit, true);
        blackedOut = true;
        loaded = false;
        loading = false;
        running = false;
        applyUnitBonus(findActiveTreasure());
    }

    public static void addMessage(String s) {
        Message msg = new Message();
        msg.text = s;
        messages.add(msg);
    }

    public static Unit findActiveTreasure() {
        Unit sprite = null;
        for (int i = 0; i < treasures.size; i++) {
            sprite = (Unit) treasures.get(i);
            if (sprite.alive) {
                return sprite;
            }
        }
        return null;
    }

    public static int itemKind(Equipment item) {
        byte slot = -1;
        if (item != null) {
            slot = itemInfos[item.type].effect;
            if (slot == 10) {
                slot = -1;
            }
        }
        return slot;
    }

    public static void applyPlayerState(int mode) {
        if (mode == 4) {
            player.spriteId = 18;
        } else if (mode == 7) {
            player.spriteId = 19;
        } else if (mode == 8) {
            player.spriteId = 20;
        } else if (mode == 9) {
            player.spriteId = 21;
        } else if (mode == 10) {
            player.spriteId = 22;
        } else {
            player.spriteId = mode;
        }
    }

  /** Draws the blinking frame around the selected slot. */
  private void drawSelectionFrame(Graphics g,int l,int top,int inset,int tileW,int tileH) {
    if (blinkTick > 10) blinkTick = 0;
    else blinkTick++;
    if (inset / 5 > 0) {
      if (blinkTick % 4 < 2) {
        g.setColor(0xfff000);
        g.drawRect(l - 2 + inset % 5 * tileW,top - 2 + inset / 5 * tileH,21,21);
        g.setColor(0xffa200);
        g.drawRect(l - 3 + inset % 5 * tileW,top - 3 + inset / 5 * tileH,23,23);
      } else {
        g.setColor(0xfff000);
        g.drawRect(l - 1 + inset % 5 * tileW,top - 1 + inset / 5 * tileH,19,19);
        g.setColor(0xffa200);
        g.drawRect(l - 2 + inset % 5 * tileW,top - 2 + inset / 5 * tileH,21,21);
      }
    } else {
      if (blinkTick % 4 < 2) {
        g.setColor(0xfff000);
        g.drawRect(l - 2 + inset * tileW,top - 2,21,21);
        g.setColor(0xffa200);
        g.drawRect(l - 3 + inset * tileW,top - 3,23,23);
      } else {
        g.setColor(0xfff000);
        g.drawRect(l - 1 + inset * tileW,top - 1,19,19);
        g.setColor(0xffa200);
        g.drawRect(l - 2 + inset * tileW,top - 2,21,21);
      }
    }
  }

  /** Draws the four treasure slots and the details of the selected one. */
  public final void drawPartyScreen(Graphics g,int w) {
    drawFramedButton(g,72,16,176,208,15191170,0);
    for (int i = 0; i < 4; i++) {
      g.drawImage(getCachedImage(150),64 + 33 + i * 35,128 + 3,0);
      if (i < treasures.size) {
        Unit smallImg=(Unit) treasures.get(i);
        g.drawImage(getCachedImage(GameData.treasureIcons[smallImg.id]),64 + 33 + i * 35 + 1,128 + 4,0);
        if (smallImg.alive) {
          g.drawImage(getCachedImage(154),64 + 33 + i * 35 + 10,128 + 12,0);
        }
      }
    }
    if (eventType == 28) {
      drawSelectionFrame(g,64 + 33,128 + 3,treasureCursor,35,25);
      g.setColor(0xa39f87);
      g.fillRect(80,156,w - 16,30);
      g.fillRect(80,191,w - 16,lineHeight);
      if (!treasures.isEmpty()) {
        if (treasureCursor < treasures.size) {
          Unit smallImg=(Unit) treasures.get(treasureCursor);
          scrollingTexts[1].drawScrolling(g,"\u6309\u786e\u8ba4\u952e\u66f4\u6362\u6cd5\u5b9d\u3002",80,191,font,w - 16,lineHeight / lineHeight);
          drawSmallText(g,"\u7b49\u7ea7",80 + 47,82 - 21,13);
          drawImageFrame(g,null,80 + 42,106,65,6,0xa39f87,-1);
          drawSmallText(g,"\u7ecf\u9a8c",80 + 47,103 - 22,13);
          g.setColor(0xfff000);
          g.fillRect(80 + 42,106,65 * smallImg.exp / smallImg.nextExp,6);
          drawNumber(g,getCachedImage(20),String.valueOf(String.valueOf(smallImg.level)),"0123456789/+",80 + 77,62,6,9,0,0,String.valueOf(String.valueOf(smallImg.level)).length());
          drawNumber(g,getCachedImage(20),smallImg.exp + "/" + smallImg.nextExp,"0123456789/+",80 + 55,101,6,9,0,0,(smallImg.exp + "/" + smallImg.nextExp).length());
                                        switch (smallImg.heroKind) {
                            case 7:
                            case 19:
                                    smallImg.attackBonus = smallImg.level*4;
                                    scrollingTexts[0].drawScrolling(g,smallImg.bonusLabel + smallImg.attackBonus + "%",80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                            case 8:
                            case 20:
                                    smallImg.defenseBonus = smallImg.level*2;
                                    scrollingTexts[0].drawScrolling(g,smallImg.bonusLabel + smallImg.defenseBonus,80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                            case 9:
                            case 21:
                                    smallImg.speedBonus = smallImg.level*2;
                                    scrollingTexts[0].drawScrolling(g,smallImg.bonusLabel + smallImg.speedBonus + "%",80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                            case 10:
                            case 22:
                                    smallImg.mpRegen = smallImg.level*4;
                                    scrollingTexts[0].drawScrolling(g,smallImg.bonusLabel + smallImg.mpRegen + "%",80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                              }
                          g.setColor(0xa39f87);
          g.fillRect(80 + 42,31,65,23);
                        switch (smallImg.spriteId) {
                            case 19:
                                    drawLargeText(g,"\u771f\u706b\u8863",80 + 47,34,13);
                                  break;
                            case 20:
                                    drawLargeText(g,"\u56db\u6d77\u74f6",80 + 47,34,13);
                                  break;
                            case 21:
                                    drawLargeText(g,"\u7f1a\u5996\u7d22",80 + 47,34,13);
                                  break;
                            case 22:
                                    drawLargeText(g,"\u795e\u7802",80 + 47,34,13);
                                  break;
                              }
        }
      } else {
        drawLargeText(g,"\u674e\u8f9e\u4e91",80 + 47,34,13);
      }
    } else {
      drawImageFrame(g,getCachedImage(94),80,31,90,90,0xa39f87,0);
      drawSelectionFrame(g,64 + 33,128 + 3,treasureCursor,35,25);
      g.setColor(0xa39f87);
      g.fillRect(80,156,w - 16,30);
      g.fillRect(80,191,w - 16,lineHeight);
      if (!treasures.isEmpty()) {
        if (treasureCursor < treasures.size) {
          Unit smallImg=(Unit) treasures.get(treasureCursor);
          scrollingTexts[1].drawScrolling(g,"\u6309\u786e\u8ba4\u952e\u66f4\u6362\u6cd5\u5b9d\u3002",80,191,font,w - 16,lineHeight / lineHeight);
          drawSmallText(g,"\u7b49\u7ea7",80 + 97,82 - 21,13);
          drawImageFrame(g,null,80 + 92,106,65,6,0xa39f87,-1);
          g.setColor(0xfff000);
          drawSmallText(g,"\u7ecf\u9a8c",80 + 97,103 - 22,13);
          g.setColor(0xfff000);
          g.fillRect(80 + 92,106,65 * smallImg.exp / smallImg.nextExp,6);
          drawNumber(g,getCachedImage(20),String.valueOf(String.valueOf(smallImg.level)),"0123456789/+",80 + 127,62,6,9,0,0,String.valueOf(String.valueOf(smallImg.level)).length());
          drawNumber(g,getCachedImage(20),smallImg.exp + "/" + smallImg.nextExp,"0123456789/+",80 + 105,101,6,9,0,0,(smallImg.exp + "/" + smallImg.nextExp).length());
                                        switch (smallImg.heroKind) {
                            case 7:
                            case 19:
                                    smallImg.attackBonus = smallImg.level*4;
                                    scrollingTexts[0].drawScrolling(g,smallImg.bonusLabel + smallImg.attackBonus + "%",80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                            case 8:
                            case 20:
                                    smallImg.defenseBonus = smallImg.level*2;
                                    scrollingTexts[0].drawScrolling(g,smallImg.bonusLabel + smallImg.defenseBonus,80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                            case 9:
                            case 21:
                                    smallImg.speedBonus = smallImg.level*2;
                                    scrollingTexts[0].drawScrolling(g,smallImg.bonusLabel + smallImg.speedBonus + "%",80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                            case 10:
                            case 22:
                                    smallImg.mpRegen = smallImg.level*4;
                                    scrollingTexts[0].drawScrolling(g,smallImg.bonusLabel + smallImg.mpRegen + "%",80,156,font,w - 16,lineHeight / lineHeight);
                                  break;
                              }
                          g.setColor(0xa39f87);
          g.fillRect(80 + 92,31,65,23);
          switch (smallImg.heroKind) {
          case 7:
            drawLargeText(g,"真火衣",80 + 97,34,13);
            break;
          case 8:
            drawLargeText(g,"四海瓶",80 + 97,34,13);
            break;
          case 9:
            drawLargeText(g,"缚妖索",80 + 97,34,13);
            break;
          case 10:
            drawLargeText(g,"神砂",80 + 97,34,13);
            break;
          }
        }
      } else {
        drawLargeText(g,"\u674e\u8f9e\u4e91",80 + 97,34,13);
      }
      findActorByType(heroKind).paintFrame(g,80 + 47,101,7,false,false,false);
    }
    drawTile(g,0,getCachedImage(157),64 + 18,128 + 8,0,0,5,7);
    drawTile(g,0,getCachedImage(157),64 + 163,128 + 8,2,0,5,7);
  }

    private void drawWeddingScreen(Graphics g, int panelWidth)
    {
        drawFramedButton(g, 72, 16, 176, 208, 15191170, 0);
        drawImageFrame(g, getCachedImage(94), 80, 51, 70, 70, 10723207, 0);
        drawImageFrame(g, getCachedImage(94), 168, 51, 70, 70, 10723207, 0);
        drawSmallText(g, "等级", 82, 126, 13);
        drawSmallText(g, "等级", 192, 126, 13);
        drawTile(g, 0, getCachedImage(157), 97, 151, 0, 0, 5, 7);
        drawTile(g, 0, getCachedImage(157), 215, 151, 2, 0, 5, 7);
        g.drawImage(getCachedImage(150), 107, 146, 0);
        g.drawImage(getCachedImage(150), 192, 146, 0);

        if ((activeActor == null) || (targetActor == null) || (!actionChosen))
        {
            drawSelectionFrame(g, 107, 146, actionTarget, 85, 25);
        } else
        {
            g.setColor(16773120);
            g.fillRect(140, 170, 39, 18);
        }

        g.drawImage(getCachedImage(153), 135, 121, 0);
        g.setColor(16711680);
        g.fillRect(141, 171, 37, 16);
        g.drawImage(getCachedImage(158), 141, 171, 0);
        g.setColor(10723207);
        g.fillRect(80, 193, panelWidth - 16, lineHeight);
        g.setClip(80, 193, panelWidth - 16, lineHeight);
        scrollingTexts[0].drawScrolling(g, "左右键选择队友,选择结婚生宝宝。", 82, 193, font, panelWidth - 16, lineHeight / lineHeight);
        g.setClip(0, 0, 320, 240);

        if (activeActor != null)
        {
            drawPortrait(g, activeActor.portrait, 100, 31, 0);
            g.drawImage(getCachedImage(fighterIcons[activeActor.kind]), 108, 147, 0);
            attackerUnit.paint(g, 112, 102, true, false, false);
            drawNumber(g, getCachedImage(20), String.valueOf(activeActor.level), "0123456789/+", 117, 128, 6, 9, 0, 0, String.valueOf(activeActor.level).length());
        }

        if (targetActor != null)
        {
            drawPortrait(g, targetActor.portrait, 182, 31, 0);
            g.drawImage(getCachedImage(fighterIcons[targetActor.kind]), 193, 147, 0);
            defenderUnit.paint(g, 208, 102, false, false, false);
            drawNumber(g, getCachedImage(20), String.valueOf(targetActor.level), "0123456789/+", 227, 128, 6, 9, 0, 0, String.valueOf(targetActor.level).length());
        }

        if (effectUnit != null)
        {
            effectUnit.paint(g, effectUnit.offsetX, effectUnit.offsetY, false, false, false);
            effectUnit.update();

            if (effectUnit.finished)
            {
                try
                {
                    mergeSelectedHeroes();
                } catch (Exception e)
                {
                    e.printStackTrace();
                    logMessage("结婚异常");
                }

                releaseFrameImages(effectUnit.kind);
                saveGame();
                effectUnit = null;
            }
        }

        if (actionDone)
        {
            int depth = (activeActor.level + targetActor.level) / 2 / 5 + 1;
            int tier = 0;

            if (activeActor.generation == targetActor.generation)
            {
                tier = targetActor.generation + 1;
            } else if (activeActor.generation < targetActor.generation)
            {
                tier = targetActor.generation + 1;
            } else
            {
                tier = activeActor.generation + 1;
            }

            int multiplier = 2;
            tier--;

            while (tier > 1)
            {
                multiplier *= 2;
                tier--;
            }

            // 婚礼费 = ((双方等级和)/2/5+1) × 2的(双方较大tier)次方，至少乘2
            this.confirmIndex = multiplier * depth;
            drawImageFrame(g, null, 0, noticeY, 320, noticeHeight, 15393994, 16711552);
            drawOutlinedText(g, new StringBuffer("需要婚礼费:").append(confirmIndex).toString(), (320 - font.stringWidth("需要婚礼费:")) / 2, noticeTextY);
        }
    }

    public static void drawFramedBox(Graphics g, int x, int y, int width, int height)
    {
        // 上下边框取自图片156的贴片，中间填充底色
        drawTile(g, 0, getCachedImage(156), x, y, 0, 0, 9, 6);

        g.setColor(10723207);
        g.fillRect(x + 3, y + 6, width, height);
        drawTile(g, 0, getCachedImage(156), x, y + height, 3, 0, 9, 6);
    }

    private void handleEquipKeys()
    {
        if (this.isKeyPressed(64))
        {
            confirmShown = false;
            enterMode((byte) 15, 2);
            return;
        }

        if (this.isKeyPressed(513))
        {
            if (cursorMode == 1)
            {
                cursorMode = 0;
            } else
            {
                cursorMode = 1;
            }

            return;
        }

        if (this.isKeyPressed(1026))
        {
            if (cursorMode == 0)
            {
                cursorMode = 1;
            } else
            {
                cursorMode = 0;
            }

            return;
        }

        if (this.isKeyPressed(176))
        {
            categoryItems.clear();

            for (int idx = 0; idx < equipment.size; idx++)
            {
                Equipment equip = (Equipment) equipment.get(idx);

                if ((equip.slot == cursorMode) && !equip.equipped)
                {
                    categoryItems.add(equip);
                }
            }

            if (!categoryItems.isEmpty())
            {
                itemCursor = 0;
                confirmShown = true;
                eventType = 19;
            } else
            {
                addMessage("无可用装备。");
            }

            return;
        }
    }

    public final void handleItemKeys()
    {
        if (this.isKeyPressed(64))
        {
            enterMode((byte) 15, 2);
            return;
        }

        if (this.isKeyPressed(513))
        {
            if (--treasureCursor < 0)
            {
                treasureCursor = 3;
            }

            return;
        }

        if (this.isKeyPressed(1026))
        {
            treasureCursor = (byte) ((treasureCursor + 1) % 4);
            return;
        }

        if (this.isKeyPressed(176))
        {
            if (treasureCursor >= treasures.size)
            {
                return;
            }

            Unit unit = (Unit) treasures.get(treasureCursor);

            if (heroKind != (byte) unit.heroKind)
            {
                heroKind = (byte) unit.heroKind;

                for (int idx = 0; idx < treasures.size; idx++)
                {
                    Unit other = (Unit) treasures.get(idx);

                    if (other.alive)
                    {
                        other.alive = false;
                    }
                }

                unit.alive = true;
            } else
            {
                heroKind = 4;
                unit.alive = false;
            }

            if (eventType != 28)
            {
                if (heroKind != playerUnit.kind)
                {
                    Counters.ensureHero();
                    updateActors();
                }
            }
        }
    }

    public final void handleMainKeys()
    {
        if (this.isKeyPressed(64))
        {
            if (battleFled)
            {
                skillIndex = 0;
                battleWon = false;
                battleFled = false;
            } else if (!battleLost)
            {
                if (nameEditing)
                {
                    nameEditing = false;
                    finishStage();
                } else
                {
                    if (battleWon)
                    {
                        if (battleAuto)
                        {
                            battleAuto = false;
                            skillIndex = 0;
                            battleWon = false;
                            battleSpeed = 0;
                        } else
                        {
                            skillIndex = 0;
                            battleWon = false;
                        }
                    } else if (confirmShown)
                    {
                        skillIndex = 0;
                        eventType = 16;
                    } else
                    {
                        skillIndex = 0;
                        enterMode((byte) 15, 2);
                    }
                }
            } else
            {
                actionIndex = 1;
                battleLost = false;
            }
        } else if (this.isKeyPressed(513))
        {
            if (!battleLost)
            {
                if (!battleWon)
                {
                    if (--itemCursor < (itemCursor + 1) / 5 * 5)
                    {
                        itemCursor += 5;
                    }
                }
            } else if (itemCursor < namePos)
            {
                if (--actionIndex < 1)
                {
                    actionIndex = 9;
                }
            } else
            {
                actionIndex = 1;
            }
        } else if (this.isKeyPressed(1026))
        {
            if (!battleLost)
            {
                if (!battleWon)
                {
                    itemCursor = (byte) ((itemCursor + 1) % 5 + itemCursor / 5 * 5);
                }
            } else if (itemCursor < namePos)
            {
                actionIndex = (byte) ((actionIndex + 1) % 10);

                if (actionIndex == 0)
                {
                    actionIndex = 1;
                }
            } else
            {
                actionIndex = 1;
            }
        } else if (this.isKeyPressed(260))
        {
            if (!battleLost)
            {
                if (battleWon)
                {
                    Item item;

                    if (confirmShown)
                    {
                        if (--skillIndex < 0)
                        {
                            skillIndex = 2;
                        }
                    } else if (itemCursor < namePos)
                    {
                        item = (Item) categoryItems.get(itemCursor);

                        if (battleAuto)
                        {
                            if (getActiveHero() != null)
                            {
                                if (--battleSpeed < 0)
                                {
                                    battleSpeed = 1;
                                }
                            }
                        } else if (item.type == 0)
                        {
                            if (item.count == 0)
                            {
                                if (--skillIndex < 0)
                                {
                                    skillIndex = 1;
                                }
                            } else if (--skillIndex < 0)
                            {
                                skillIndex = 2;
                            }
                        } else if (item.type == 1)
                        {
                            if (eventType != 28)
                            {
                                if (--skillIndex < 0)
                                {
                                    skillIndex = 1;
                                }
                            } else if (--skillIndex < 0)
                            {
                                skillIndex = 1;
                            }
                        } else if (item.type == 2)
                        {
                            if (soundOn)
                            {
                                if (--skillIndex < 0)
                                {
                                    skillIndex = 1;
                                }
                            } else if (flags2[1] == 1)
                            {
                                if (--skillIndex < 0)
                                {
                                    skillIndex = 1;
                                }
                            }
                        } else if (item.type == 3)
                        {
                            if (item.count == 0)
                            {
                                if (--skillIndex < 0)
                                {
                                    skillIndex = 1;
                                }
                            } else if (--skillIndex < 0)
                            {
                                skillIndex = 2;
                            }
                        }
                    } else if (--skillIndex < 0)
                    {
                        skillIndex = 2;
                    }
                } else
                {
                    itemCursor -= 5;

                    if (itemCursor < 0)
                    {
                        itemCursor += 20;
                    }
                }
            }
        } else if (this.isKeyPressed(2056))
        {
            if (!battleLost)
            {
                if (battleWon)
                {
                    Item item;

                    if (confirmShown)
                    {
                        skillIndex = (byte) ((skillIndex + 1) % 3);
                    } else if (itemCursor < namePos)
                    {
                        item = (Item) categoryItems.get(itemCursor);

                        if (battleAuto)
                        {
                            if (getActiveHero() != null)
                            {
                                battleSpeed = (byte) ((battleSpeed + 1) % 2);
                            }
                        } else if (item.type == 0)
                        {
                            if (item.count == 0)
                            {
                                skillIndex = (byte) ((skillIndex + 1) % 2);
                            } else
                            {
                                skillIndex = (byte) ((skillIndex + 1) % 3);
                            }
                        } else if (item.type == 1)
                        {
                            if (eventType != 28)
                            {
                                skillIndex = (byte) ((skillIndex + 1) % 2);
                            } else
                            {
                                skillIndex = (byte) ((skillIndex + 1) % 2);
                            }
                        } else if (item.type == 2)
                        {
                            if (soundOn)
                            {
                                skillIndex = (byte) ((skillIndex + 1) % 2);
                            } else if (flags2[1] == 1)
                            {
                                skillIndex = (byte) ((skillIndex + 1) % 2);
                            }
                        } else if (item.type == 3)
                        {
                            if (item.count == 0)
                            {
                                skillIndex = (byte) ((skillIndex + 1) % 2);
                            } else
                            {
                                skillIndex = (byte) ((skillIndex + 1) % 3);
                            }
                        }
                    } else
                    {
                        skillIndex = (byte) ((skillIndex + 1) % 3);
                    }
                } else
                {
                    itemCursor += 5;

                    if (itemCursor >= 20)
                    {
                        itemCursor -= 20;
                    }
                }
            }
        } else if (this.isKeyPressed(176))
        {
            if (confirmShown)
            {
                if (!battleWon)
                {
                    if (itemCursor < categoryItems.size)
                    {
                        battleWon = true;
                        skillIndex = 0;
                    }
                } else
                {
                    switch (skillIndex)
                    {
                        case 0:

                            if (cursorMode == 1)
                            {
                                if (itemCursor < categoryItems.size)
                                {
                                    for (int idx = 0; idx < equipment.size; idx++)
                                    {
                                        Equipment equip = (Equipment) equipment.get(idx);

                                        if ((armor != null) && (armor.id == equip.id))
                                        {
                                            equip.equipped = false;
                                            categoryItems.add(equip);
                                        }
                                    }

                                    updateSlotStats((Equipment) categoryItems.get(itemCursor), armor);
                                    armor = (Equipment) categoryItems.get(itemCursor);

                                    for (int idx = 0; idx < equipment.size; idx++)
                                    {
                                        Equipment equip = (Equipment) equipment.get(idx);

                                        if (armor.id == equip.id)
                                        {
                                            equip.equipped = true;
                                        }
                                    }

                                    categoryItems.removeAt(itemCursor);
                                }
                            } else if ((cursorMode == 0) && (itemCursor < categoryItems.size))
                            {
                                for (int idx = 0; idx < equipment.size; idx++)
                                {
                                    Equipment equip = (Equipment) equipment.get(idx);

                                    if ((weapon != null) && (weapon.id == equip.id))
                                    {
                                        equip.equipped = false;
                                        categoryItems.add(equip);
                                    }
                                }

                                updateSlotStats((Equipment) categoryItems.get(itemCursor), weapon);
                                weapon = (Equipment) categoryItems.get(itemCursor);

                                for (int idx = 0; idx < equipment.size; idx++)
                                {
                                    Equipment equip = (Equipment) equipment.get(idx);

                                    if (weapon.id == equip.id)
                                    {
                                        equip.equipped = true;
                                    }
                                }

                                categoryItems.removeAt(itemCursor);
                            }

                            break;
                        case 1:

                            if (!battleFled)
                            {
                                battleFled = true;
                                confirmLabels = wrapText(new StringBuffer("确认卖出？^卖出价：").append(itemInfos[((Equipment) categoryItems.get(itemCursor)).type].price).toString(), font, 310, '^');
                            } else
                            {
                                addMoney(itemInfos[((Equipment) categoryItems.get(itemCursor)).type].price, false);

                                for (int idx = 0; idx < equipment.size; idx++)
                                {
                                    if (((Equipment) equipment.get(idx)).id == ((Equipment) categoryItems.get(itemCursor)).id)
                                    {
                                        equipment.removeAt(idx);
                                    }
                                }

                                categoryItems.removeAt(itemCursor);
                                battleFled = false;
                            }

                            break;
                        case 2:
                            skillIndex = 0;
                            battleWon = false;
                            break;
                    }

                    if (!battleFled)
                    {
                        battleWon = false;
                    }
                }
            } else if (!battleLost)
            {
                if (nameEditing)
                {
                    actionIndex = 1;
                    battleLost = true;
                } else if (!battleWon)
                {
                    if (itemCursor < categoryItems.size)
                    {
                        battleWon = true;
                        skillIndex = 0;
                    }
                } else
                {
                    if (itemCursor < namePos)
                    {
                        Item item;
                        item = (Item) categoryItems.get(itemCursor);

                        if (item.type == 0)
                        {
                            if (item.count == 0)
                            {
                                switch (skillIndex)
                                {
                                    case 0:
                                        battleLost = true;
                                        actionIndex = 1;
                                        break;
                                    case 1:
                                        skillIndex = 0;
                                        battleWon = false;
                                        break;
                                }
                            } else if (battleAuto)
                            {
                                for (int idx = 0; idx < inventory.count; idx++)
                                {
                                    Item owned = inventory.items[idx];

                                    if (owned.id == item.id)
                                    {
                                        owned.count--;
                                    }
                                }

                                switch (battleSpeed)
                                {
                                    case 0:
                                        player.addHp(item.hpHeal);
                                        break;
                                    case 1:
                                        getActiveHero().addHp(item.hpHeal);
                                        break;
                                }

                                battleAuto = false;
                                skillIndex = 0;
                                battleWon = false;
                                battleSpeed = 0;
                            } else
                            {
                                switch (skillIndex)
                                {
                                    case 0:

                                        if (eventType == 28)
                                        {
                                            BattleScreen.supportItemChosen = true;
                                            BattleScreen.supportItem = item;
                                        } else
                                        {
                                            battleAuto = true;
                                        }

                                        break;
                                    case 1:

                                        if (!battleFled)
                                        {
                                            battleFled = true;
                                            confirmLabels = wrapText(new StringBuffer("确认卖出？^卖出价：").append(item.price).toString(), font, 310, '^');
                                        } else
                                        {
                                            for (int idx = 0; idx < inventory.count; idx++)
                                            {
                                                Item owned = inventory.items[idx];

                                                if (owned.id == item.id)
                                                {
                                                    owned.count--;
                                                }
                                            }

                                            addMoney(item.price, false);
                                            battleFled = false;
                                        }

                                        break;
                                    case 2:
                                        skillIndex = 0;
                                        battleWon = false;
                                        break;
                                }
                            }
                        } else if (item.type == 1)
                        {
                            if (eventType != 28)
                            {
                                switch (skillIndex)
                                {
                                    case 0:

                                        if (item.count == 0)
                                        {
                                            battleLost = true;
                                            actionIndex = 1;
                                        } else if (!battleFled)
                                        {
                                            battleFled = true;
                                            confirmLabels = wrapText(new StringBuffer("确认卖出？^卖出价：").append(item.price).toString(), font, 310, '^');
                                        } else
                                        {
                                            for (int idx = 0; idx < inventory.count; idx++)
                                            {
                                                Item owned = inventory.items[idx];

                                                if (owned.id == item.id)
                                                {
                                                    owned.count--;
                                                }
                                            }

                                            addMoney(item.price, false);
                                            battleFled = false;
                                        }

                                        break;
                                    case 1:
                                        skillIndex = 0;
                                        battleWon = false;
                                        break;
                                }
                            } else if (item.count == 0)
                            {
                                switch (skillIndex)
                                {
                                    case 0:
                                        battleLost = true;
                                        actionIndex = 1;
                                        break;
                                    case 1:
                                        skillIndex = 0;
                                        battleWon = false;
                                        break;
                                }
                            } else
                            {
                                switch (skillIndex)
                                {
                                    case 0:
                                        BattleScreen.catchItemChosen = true;
                                        break;
                                    case 1:
                                        skillIndex = 0;
                                        battleWon = false;
                                        break;
                                }
                            }
                        } else if (item.type == 2)
                        {
                            if (soundOn)
                            {
                                switch (skillIndex)
                                {
                                    case 0:
                                        battleLost = true;
                                        actionIndex = 1;
                                        break;
                                    case 1:
                                        skillIndex = 0;
                                        battleWon = false;
                                        break;
                                }
                            }
                        } else if (item.type == 3)
                        {
                            if (item.count == 0)
                            {
                                switch (skillIndex)
                                {
                                    case 0:
                                        battleLost = true;
                                        actionIndex = 1;
                                        break;
                                    case 1:
                                        skillIndex = 0;
                                        battleWon = false;
                                        break;
                                }
                            } else if (battleAuto)
                            {
                                for (int idx = 0; idx < inventory.count; idx++)
                                {
                                    Item owned = inventory.items[idx];

                                    if (owned.id == item.id)
                                    {
                                        owned.count--;
                                    }
                                }

                                switch (battleSpeed)
                                {
                                    case 0:
                                        player.addMp(item.mpHeal);
                                        break;
                                    case 1:
                                        getActiveHero().addMp(item.mpHeal);
                                        break;
                                }

                                battleAuto = false;
                                skillIndex = 0;
                                battleWon = false;
                                battleSpeed = 0;
                            } else
                            {
                                switch (skillIndex)
                                {
                                    case 0:

                                        if (eventType == 28)
                                        {
                                            BattleScreen.supportItemChosen = true;
                                            BattleScreen.supportItem = item;
                                        } else
                                        {
                                            battleAuto = true;
                                        }

                                        break;
                                    case 1:

                                        if (!battleFled)
                                        {
                                            battleFled = true;
                                            confirmLabels = wrapText(new StringBuffer("确认卖出？^卖出价：").append(item.price).toString(), font, 310, '^');
                                        } else
                                        {
                                            for (int idx = 0; idx < inventory.count; idx++)
                                            {
                                                Item owned = inventory.items[idx];

                                                if (owned.id == item.id)
                                                {
                                                    owned.count--;
                                                }
                                            }

                                            addMoney(item.price, false);
                                            battleFled = false;
                                        }

                                        break;
                                    case 2:
                                        skillIndex = 0;
                                        battleWon = false;
                                        break;
                                }
                            }
                        }
                    } else if (itemCursor < categoryItems.size)
                    {
                        Equipment equip = (Equipment) categoryItems.get(itemCursor);

                        switch (skillIndex)
                        {
                            case 0:

                                if (equip.slot == 0)
                                {
                                    for (int idx = 0; idx < equipment.size; idx++)
                                    {
                                        Equipment owned = (Equipment) equipment.get(idx);

                                        if ((weapon != null) && (weapon.id == owned.id))
                                        {
                                            owned.equipped = false;
                                            categoryItems.add(owned);
                                        }
                                    }

                                    updateSlotStats(equip, weapon);
                                    weapon = equip;

                                    for (int idx = 0; idx < equipment.size; idx++)
                                    {
                                        Equipment owned = (Equipment) equipment.get(idx);

                                        if (weapon.id == owned.id)
                                        {
                                            owned.equipped = true;
                                        }
                                    }

                                    categoryItems.removeAt(itemCursor);
                                } else if (equip.slot == 1)
                                {
                                    for (int idx = 0; idx < equipment.size; idx++)
                                    {
                                        Equipment owned = (Equipment) equipment.get(idx);

                                        if ((armor != null) && (armor.id == owned.id))
                                        {
                                            owned.equipped = false;
                                            categoryItems.add(owned);
                                        }
                                    }

                                    updateSlotStats(equip, armor);
                                    armor = equip;

                                    for (int idx = 0; idx < equipment.size; idx++)
                                    {
                                        Equipment owned = (Equipment) equipment.get(idx);

                                        if (armor.id == owned.id)
                                        {
                                            owned.equipped = true;
                                        }
                                    }

                                    categoryItems.removeAt(itemCursor);
                                }

                                break;
                            case 1:

                                if (!battleFled)
                                {
                                    battleFled = true;
                                    confirmLabels = wrapText(new StringBuffer("确认卖出？^卖出价：").append(itemInfos[equip.type].price).toString(), font, 310, '^');
                                } else
                                {
                                    addMoney(itemInfos[equip.type].price, false);

                                    for (int idx = 0; idx < equipment.size; idx++)
                                    {
                                        if (((Equipment) equipment.get(idx)).id == ((Equipment) categoryItems.get(itemCursor)).id)
                                        {
                                            equipment.removeAt(idx);
                                        }
                                    }

                                    categoryItems.removeAt(itemCursor);
                                    battleFled = false;
                                }

                                break;
                            case 2:
                                skillIndex = 0;
                                battleWon = false;
                                break;
                        }
                    }

                    if ((!battleAuto) && (!battleFled))
                    {
                        battleWon = false;
                    }
                }
            } else
            {
                if (itemCursor < namePos)
                {
                    Item item = (Item) categoryItems.get(itemCursor);

                    if (money < (actionIndex * item.price * 5))
                    {
                        addMessage("金钱不足");
                    } else if ((inventory.findById(item.id).count + actionIndex) > 999)
                    {
                        addMessage("已超出最大持有个数999,无法购买。");
                    } else
                    {
                        addItemCount(item.id, false, actionIndex);
                        addMoney(-(actionIndex * item.price * 5), false);
                    }
                } else if (itemCursor < categoryItems.size)
                {
                    Equipment equip = (Equipment) categoryItems.get(itemCursor);

                    if (money < (actionIndex * equip.price * 5))
                    {
                        addMessage("金钱不足");
                    } else
                    {
                        int idx = 0;

                        if (armor != null)
                        {
                            idx++;
                        }

                        if (weapon != null)
                        {
                            idx++;
                        }

                        if ((inventory.count + equipment.size - idx) < 20)
                        {
                            addItem(equip.type, true);
                            addMoney(-(actionIndex * equip.price * 5), false);
                        } else
                        {
                            addMessage("已超出背包最大容量,无法购买。");
                        }
                    }
                }

                battleLost = false;
            }
        }
    }

	public final void openOptions(int count, String option1, String option2, String option3, String option4) {
		saveSlot = count;
		saveLabels = new String[saveSlot];
		if ((!option1.equals("") || option1 != null) && count >= 1) {
			saveLabels[0] = option1;
		}
		if ((!option2.equals("") || option2 != null) && count >= 2) {
			saveLabels[1] = option2;
		}
		if ((!option3.equals("") || option3 != null) && count >= 3) {
			saveLabels[2] = option3;
		}
		if ((!option4.equals("") || option4 != null) && count >= 4) {
			saveLabels[3] = option4;
		}
		saveIndex = 0;
		saveExists = true;
		enterMode((byte) 26, 4);
	}

	private void closeOptions() {
		saveLabels = null;
		saveExists = false;
		enterMode((byte) 10, 2);
	}

	private void handleOptionKeys() {
		// key masks: 176 closes, 260 moves up, 2056 moves down
		if (isKeyPressed(176)) {
			closeOptions();
		} else if (isKeyPressed(260)) {
			saveIndex--;
			if (saveIndex < 0) {
				saveIndex = saveSlot - 1;
			}
		} else if (isKeyPressed(2056)) {
			saveIndex++;
			if (saveIndex > saveSlot - 1) {
				saveIndex = 0;
			}
		}
	}

	private static void drawLockedChestPrompt(Graphics g) {
		String text = "\u5b9d\u7bb1\u6709\u9501\uff0c\u662f\u5426\u5f00\u542f";
		drawOutlinedText(g, text, (320 - font.stringWidth(text)) >> 1, noticeTextY);

		drawHomeIcon(g, 2, 238);
		drawRightIcon(g, 318, 238);
	}

	public static int evaluateExpression(Object obj, int mode, String s) throws EvalException {
		return (int) (new Evaluator(obj, mode)).evaluate(s);
	}

	public static void setItemList(ItemList itemslist) {
		storage = itemslist;
	}

	private static void loadItemTemplates() {
		DataInputStream dis = openResource(ResourcePaths.paths[38]);
		int count;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;) {
				dis.readByte();
			}
			itemInfos = new Equipment[count = dis.readUnsignedShort()];
			for (int idx = 0; idx < count; idx++) {
				Equipment t = new Equipment();
				t.type = ((short) idx);
				t.label = dis.readUTF();
				t.description = dis.readUTF();
				t.icon = dis.readShort();
				t.price = dis.readShort();
				t.slot = dis.readByte();
				t.level = dis.readByte();
				t.hpBonus = dis.readShort();
				t.defenseBonus = dis.readShort();
				t.attackBonus = dis.readShort();
				t.mpBonus = dis.readShort();
				t.effect = dis.readByte();
				itemInfos[idx] = t;
			}
		} catch (Exception _ex) {
			logMessage("loadEquipData");

			_ex.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException _ex) {
				}
			}
		}
	}

	private static void loadItemDefs() {
		DataInputStream dis = openResource(ResourcePaths.paths[42]);
		int goodsSize;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;) {
				dis.readByte();
			}

			itemTable = new Item[goodsSize = dis.readUnsignedShort()];
			for (int idx = 0; idx < goodsSize; idx++) {
				Item goods = new Item();
				goods.id = ((short) idx);
				goods.name = dis.readUTF();
				goods.description = dis.readUTF();
				goods.price = dis.readShort();
				goods.type = dis.readByte();
				goods.subType = dis.readByte();
				goods.target = dis.readByte();
				goods.hpHeal = dis.readShort();
				goods.mpHeal = dis.readShort();
				goods.captureRate = dis.readUTF();
				goods.captureBonus = dis.readUTF();
				goods.dropLevel = dis.readByte();
				goods.maxStack = dis.readByte();
				goods.flag = dis.readByte();
				itemTable[idx] = goods;
			}

		} catch (Exception _ex) {
			_ex.printStackTrace();
			logMessage("loadItemData");
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException _ex) {
				}
			}
		}
	}

	private static void loadTaskDefs() {
		DataInputStream dis = openResource(ResourcePaths.paths[90]);
		int taskSize;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;)
				dis.readByte();
			npcTable = new TextHolder[taskSize = dis.readUnsignedShort()];
			for (int idx = 0; idx < taskSize; idx++) {
				TextHolder taskDef = new TextHolder();
				dis.readUTF();
				taskDef.value = dis.readUTF();
				npcTable[idx] = taskDef;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logMessage("loadTaskData");
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	private static void loadEffects() {
		DataInputStream dis = openResource(ResourcePaths.paths[88]);
		int skillSize;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;) {
				dis.readByte();
			}

			skillTable = new SkillData[skillSize = dis.readUnsignedShort()];
			for (int idx = 0; idx < skillSize; idx++) {
				SkillData data = new SkillData();
				data.kind = ((byte) idx);
				data.name = dis.readUTF();
				data.description = dis.readUTF();

				dis.readByte();
				data.casterAction = dis.readByte();
				data.targetSide = dis.readByte();
				data.mpCost = dis.readShort();
				data.area = dis.readByte();
				data.statusEffect = dis.readByte();
				data.power = dis.readShort();
				data.castSprite = dis.readShort();
				data.castAction = dis.readShort();
				dis.readByte();
				data.hitSprite = dis.readShort();
				data.hitAction = dis.readShort();
				data.flashLayer = dis.readByte();
				data.flashTime = dis.readShort();
				data.fadeMode = dis.readByte();
				data.fadeColor = dis.readUTF();
				data.offsetX = dis.readShort();
				data.centered = dis.readShort();
				data.category = dis.readShort();
				dis.readShort();
				data.triggerFrame = dis.readByte();
				skillTable[idx] = data;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logMessage("loadSkillData");
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	private static void loadFighters() {
		DataInputStream dis = openResource(ResourcePaths.paths[37]);
		int actorCount;
		try {
			int idx;
			for (idx = dis.readUnsignedByte(); idx-- > 0;) {
				dis.readByte();
			}

			actorTable = new ActorState[actorCount = dis.readUnsignedShort()];
			for (int i = 0; i < actorCount; i++) {
				ActorState enemy = new ActorState();

				enemy.kind = ((byte) i);
				enemy.title = dis.readUTF();
				enemy.text = dis.readUTF();

				enemy.tier = dis.readByte();
				enemy.rank = dis.readByte();
				enemy.battleSprite = dis.readShort();

				enemy.attackFormula = dis.readUTF();
				enemy.attack = evaluateExpression(enemy, 1, enemy.attackFormula);

				enemy.defenseFormula = dis.readUTF();
				enemy.defense = evaluateExpression(enemy, 1, enemy.defenseFormula);

				enemy.hpFormula = dis.readUTF();
				enemy.hp = evaluateExpression(enemy, 1, enemy.hpFormula);

				enemy.portrait = dis.readUTF();
				enemy.flag = ((byte) evaluateExpression(enemy, 1, enemy.portrait));
				enemy.critRateFormula = dis.readUTF();
				enemy.critRate = ((byte) evaluateExpression(enemy, 1, enemy.critRateFormula));
				enemy.critAttackFormula = dis.readUTF();
				enemy.critAttack = evaluateExpression(enemy, 1, enemy.critAttackFormula);
				byte skillIndex = dis.readByte();
				byte talentIndex = dis.readByte();
				enemy.skill = skillTable[skillIndex];
				enemy.talent = questTable[talentIndex];
				enemy.buffs.add(enemy.talent);
				enemy.items.add(enemy.skill);

				enemy.attackGrowth = dis.readUTF();
				enemy.mp = evaluateExpression(enemy, 1, enemy.attackGrowth);
				enemy.defenseGrowth = dis.readUTF();
				enemy.hpGrowth = dis.readUTF();
				enemy.mpGrowth = dis.readUTF();
				actorTable[i] = enemy;
			}
		} catch (Exception _ex) {
			logMessage("loadEnemyData");

			_ex.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void loadStageDefs() {
		DataInputStream dis = openResource(ResourcePaths.paths[92]);
		int skillSize;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;)
				dis.readByte();
			eventTable = new NamePair[skillSize = dis.readUnsignedShort()];
			for (int idx = 0; idx < skillSize; idx++) {
				NamePair skill = new NamePair();
				dis.readUTF();
				skill.itemIds = dis.readUTF();
				skill.equipmentIds = dis.readUTF();
				eventTable[idx] = skill;
			}
		} catch (Exception e) {
			logMessage("loadTrade");
			e.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	private static void loadLevels() {
		DataInputStream dis = openResource(ResourcePaths.paths[84]);
		int itemSize;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;) {
				dis.readByte();
			}
			mapTable = new ItemInfo[itemSize = dis.readUnsignedShort()];
			for (int idx = 0; idx < itemSize; idx++) {
				ItemInfo item = new ItemInfo();
				dis.readUTF();
				dis.readUTF();
				dis.readByte();
				dis.readShort();
				item.attackGrowth = dis.readUTF();
				item.defenseGrowth = dis.readUTF();
				item.mpGrowth = dis.readUTF();
				item.hpGrowth = dis.readUTF();
				dis.readByte();
				item.critRate = dis.readByte();
				item.critAttackGrowth = dis.readUTF();
				evaluateExpression(item, 0, item.critAttackGrowth);
				dis.readInt();
				mapTable[idx] = item;
			}

		} catch (Exception _ex) {
			logMessage("loadRoleData");

			_ex.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException _ex) {
				}
			}
		}
	}

	private static void loadSkillDefs() {
		DataInputStream dis = openResource(ResourcePaths.paths[80]);
		int itemSize;
		try {
				int i;
				for (i = dis.readUnsignedByte(); i-- > 0;)
					dis.readByte();

				unitTable = new Unit[itemSize = dis.readUnsignedShort()];
				for (int idx = 0; idx < itemSize; idx++) {
					Unit item = new Unit();
					item.id = ((byte) idx);
					item.title = dis.readUTF();
					item.bonusLabel = dis.readUTF();
					item.spriteId = dis.readByte();
					item.heroKind = dis.readShort();
					dis.readUTF();

					item.price = dis.readShort();
					unitTable[idx] = item;
				}
		} catch (Exception e) {
			e.printStackTrace();
			logMessage("loadMountsData");
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException _ex) {
				}
			}
		}
	}

	private static void loadBuffDefs() {
		DataInputStream dis = openResource(ResourcePaths.paths[83]);

		int itemSize;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;) {
				dis.readByte();
			}

			questTable = new Quest[itemSize = dis.readUnsignedShort()];
			for (int idx = 0; idx < itemSize; idx++) {
				Quest item = new Quest();
				item.kind = ((byte) idx);

				item.name = dis.readUTF();
				item.description = dis.readUTF();
				dis.readByte();
				dis.readByte();
				dis.readByte();
				item.formula = dis.readUTF();

				item.chance = dis.readByte();
				item.turns = dis.readByte();
				dis.readByte();
				questTable[idx] = item;
			}

		} catch (Exception e) {
			e.printStackTrace();
			logMessage("loadPetTalentData");
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException _ex) {
				}
			}
		}
	}

	private static void loadTextTable() {
		DataInputStream dis = openResource(ResourcePaths.paths[86]);
		int i;
		try {
			for (i = dis.readUnsignedByte(); i-- > 0;)
				dis.readByte();
			itemNames = new String[i = dis.readUnsignedShort()];
			for (int idx = 0; idx < i; idx++) {
				itemNames[idx] = dis.readUTF();
				dis.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logMessage("loadScene_nameData");
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	private static void loadNpcNames() {
		DataInputStream dis = openResource(ResourcePaths.paths[81]);

		int i;
		try {
			int idx;
			for (idx = dis.readUnsignedByte(); idx-- > 0;)
				dis.readByte();
			skillNames = new String[i = dis.readUnsignedShort()];
			for (idx = 0; idx < i; idx++) {
				skillNames[idx] = dis.readUTF();
			}

		} catch (Exception _ex) {
			logMessage("loadNpc_nameData");

			_ex.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException _ex) {
				}
			}
		}
	}

	private static void loadRuleTable() {
		DataInputStream dis = openResource(ResourcePaths.paths[36]);
		int i;
		try {
			for (i = dis.readUnsignedByte(); i-- > 0;) {
				dis.readByte();
			}

			shopTable = new Trait[i = dis.readUnsignedShort()];
			for (int idx = 0; idx < i; idx++) {
				Trait trait = new Trait();
				dis.readUTF();
				trait.fighter = dis.readByte();
				trait.lootKind = dis.readByte();

				trait.dropList = dis.readUTF();
				trait.fallback = dis.readByte();
				shopTable[idx] = trait;
			}
		} catch (Exception _ex) {
			logMessage("loadDropData");

			_ex.printStackTrace();
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException _ex) {
				}
			}
		}
	}

    /** Reset the camera to the origin and drop any focus target. */
    private static void resetScroll() {
        viewX = 0;
        viewY = 0;
        cameraTarget = null;
    }

    public static void setFocus(Counters target, boolean instant) {
        cameraTarget = target;
        cameraLocked = instant;
        tilesLoaded = instant;
        updateScroll(instant);
    }

    private static void updateScroll(boolean instant) {
        int newCameraX;
        int newCameraY;
        int clampMinX;
        int clampMinY;
        int clampMaxX;
        int clampMaxY;
        if (cameraTarget != null) {
            viewWidth = cameraTarget.offsetX;
            viewHeight = cameraTarget.offsetY;
        }
        // Centre camera on focusX, clamping to zone bounds when set.
        newCameraX = viewWidth - 160;
        clampMinX = tablesLoaded ? viewBounds[0] : 0;
        clampMaxX = tablesLoaded ? viewBounds[2] : startCol - 320;
        if (newCameraX < clampMinX) {
            newCameraX = clampMinX;
        } else if (newCameraX >= clampMaxX) {
            newCameraX = clampMaxX - 1;
        }
        newCameraY = viewHeight - 120;
        clampMinY = tablesLoaded ? viewBounds[1] : 0;
        clampMaxY = tablesLoaded ? viewBounds[3] : startRow - 240;
        if (newCameraY < clampMinY) {
            newCameraY = clampMinY;
        } else if (newCameraY >= clampMaxY) {
            newCameraY = clampMaxY - 1;
            if (newCameraY < 0) {
                newCameraY = 0;
            }
        }
        if (viewSpeed > 0) {
            viewY += viewSpeed % 2 == 1 ? 4 : -4;
            viewSpeed--;
        }
        if (instant) {
            viewX = newCameraX;
            viewY = newCameraY;
            viewWidth = newCameraX + 160;
            viewHeight = newCameraY + 120;
        } else {
            int deltaX = newCameraX - viewX;
            int deltaY = newCameraY - viewY;
            int absDeltaX = Math.abs(deltaX);
            int absDeltaY = Math.abs(deltaY);
            int step;
            if (absDeltaX > absDeltaY) {
                if (absDeltaX > 30) {
                    step = (deltaY << 8) / deltaX;
                    deltaX = deltaX > 0 ? 30 : -30;
                    deltaY = (deltaX * step) >> 8;
                }
            } else if (absDeltaX < absDeltaY && absDeltaY > 30) {
                step = (deltaX << 8) / deltaY;
                deltaY = deltaY > 0 ? 30 : -30;
                deltaX = (deltaY * step) >> 8;
            }
            viewX += deltaX / 2;
            viewY += deltaY / 2;
        }
        if (newCameraX >> 2 == viewX >> 2
                || (newCameraX >> 2) - 1 == viewX >> 2
                || newCameraX >> 2 == (viewX >> 2) - 1) {
            cameraLocked = true;
        }
    }

    private static void releaseTiles() {
        tileFlags = null;
        tileIds = null;
        tileAnims = null;
        collisionMap = null;
        layerMap = null;
        tileLayers = null;
    }

    private static void loadTileLayers(int filePage) {
        DataInputStream inputStream = null;
        try {
            inputStream = openFrameStream(ResourcePaths.paths[82], filePage);
            tileSize = inputStream.readUnsignedByte();
            eventMap = new byte[tileSize];
            tileIds = new short[tileSize];
            tileAnims = new short[tileSize];
            collisionMap = new byte[tileSize];
            layerMap = new byte[tileSize];
            tileLayers = new short[tileSize][][];
            for (int layer = 0; layer < tileSize; layer++) {
                eventMap[layer] = inputStream.readByte();
                tileAnims[layer] = inputStream.readShort();
                tileIds[layer] = inputStream.readShort();
                collisionMap[layer] = inputStream.readByte();
                layerMap[layer] = inputStream.readByte();
                tileLayers[layer] = new short[tileIds[layer]][tileAnims[layer]];
                int row;
                // The last layer is stored with one byte per cell, the others with two.
                if (layer + 1 == tileSize) {
                    for (row = 0; row < tileIds[layer]; row++) {
                        int col = 0;
                        while (col < tileAnims[layer]) {
                            tileLayers[layer][row][col] = inputStream.readByte();
                            col++;
                        }
                    }
                } else {
                    for (row = 0; row < tileIds[layer]; row++) {
                        int col = 0;
                        while (col < tileAnims[layer]) {
                            tileLayers[layer][row][col] = inputStream.readShort();
                            col++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logMessage("plfd");
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                }
            }
        }

    }

    private static void loadTileImages(boolean clearOldMap) {
        int i;
        int tmpFile;
        if (tileImages == null) {
            tileImages = new Image[GameAssets.gridSizes[levelIndex].length];
            tileFlags = new byte[tileImages.length];
            for (i = 0; i < tileImages.length; i++) {
                try {
                    tmpFile = GameAssets.gridSizes[levelIndex][i];
                    if (i <= 0 || GameAssets.gridSizes[levelIndex][i - 1] != tmpFile) {
                        if (clearOldMap) {
                            DataInputStream stream = null;
                            int len;
                            byte[] data = null;
                            try {
                                stream = openFrameStream(ResourcePaths.paths[30], tmpFile);
                                data = new byte[(len = stream.readUnsignedShort())];
                                stream.read(data);
                                tileImages[i] = Image.createImage(data, 0, len);
                            } catch (Exception exc123) {
                            } finally {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (IOException ioException) {
                                    }
                                }
                            }
                        } else if (levelIndex >= 43 && levelIndex <= 47 || levelIndex == 50 || levelIndex == 51 || levelIndex == 53 || levelIndex == 59 || levelIndex == 62 || levelIndex == 68) {
                            tileImages[i] = invertImage(Image.createImage(new StringBuffer("/").append(GameAssets.mapFiles[tmpFile]).toString()));
                        } else {
                            tileImages[i] = Image.createImage(new StringBuffer("/").append(GameAssets.mapFiles[tmpFile]).toString());
                        }
                    } else {
                        tileImages[i] = tileImages[i - 1];
                    }
                } catch (IOException exc1) {
                    logMessage(new StringBuffer("!!! /").append(GameAssets.mapFiles[GameAssets.gridSizes[levelIndex][i]]).toString());
                }
                tileFlags[i] = (byte) (tileImages[i].getWidth() / collisionMap[i]);
            }
        }
    }

    private static void initLayout() {
        int middle1;
        tilesDirty = eventMap[tileSize - 1] == 1;
        mapCols = tileIds[0];
        mapRows = tileAnims[0];
        tileCols = collisionMap[0];
        tileRows = layerMap[0];
        startCol = mapRows * tileCols;
        startRow = mapCols * tileRows;
        bufferCol = tileIds[2];
        bufferRow = tileAnims[2];
        scrollX = collisionMap[2];
        scrollY = layerMap[2];
        mapWidth = 320;
        mapWidth += 320 % tileCols;
        mapWidth = mapWidth / tileCols * tileCols + tileCols;
        mapHeight = 240;
        mapHeight += 240 % tileRows;
        mapHeight = mapHeight / tileRows * tileRows + tileRows;
        endCol = mapHeight / tileRows;
        endRow = mapWidth / tileCols;
        if (cameraFollow) {
            bufferImage = Image.createImage(mapWidth, mapHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
        loadTileImages(true);
        if (tilesDirty) {
            middle1 = 4;
            cameraX = middle1;
            cameraY = 3;
        } else {
            middle1 = 4;
            cameraX = middle1;
            cameraY = 4;
        }
        tilesLoaded = true;
    }

    private static void unloadLevel() {
        tileLayers = null;
        tileImages = null;
        tileIds = null;
        tileAnims = null;
        collisionMap = null;
        layerMap = null;
        bufferImage = null;
        bufferGraphics = null;
        System.gc();
    }

    private static void paintMap(Graphics graphics) {
        int viewHeight;
        int viewWidth;
        int startY;
        int startX;
        if (tileImages != null) {
            viewWidth = graphics.getClipWidth();
            viewHeight = graphics.getClipHeight();
            startX = viewX;
            startY = viewY;
            if (startY == -1) {
                startY = 0;
            }
            if (startX == -1) {
                startX = 0;
            }
            int startGridX = startX >> cameraX;
            int endGridX = startX + 320;
            endGridX >>= cameraX;
            int startGridY = startY / tileRows;
            int endGridY = startY + 240;
            endGridY >>= cameraY;
            if (startGridY < 0) {
                startGridY = 0;
            }
            if (endGridY >= mapCols) {
                endGridY = mapCols - 1;
            }
            if (startGridX < 0) {
                startGridX = 0;
            }
            if (endGridX >= mapRows) {
                endGridX = mapRows - 1;
            }
            if (cameraFollow) {
                if (tilesLoaded) {
                    offsetX = startGridX;
                    offsetY = endGridX;
                    bufferX = startGridY;
                    bufferY = endGridY;
                    drawTiles(bufferGraphics, offsetX, bufferX, offsetY, bufferY, true, 0, 0);
                    tilesLoaded = false;
                } else {
                    if (!(startGridX == offsetX && endGridX == offsetY)) {
                        if (endGridX > offsetY) {
                            drawTiles(bufferGraphics, offsetY + 1, startGridY, endGridX, endGridY, true, 0, 0);
                        } else {
                            drawTiles(bufferGraphics, startGridX, startGridY, offsetX - 1, endGridY, true, 0, 0);
                        }
                        offsetX = startGridX;
                        offsetY = endGridX;
                    }
                    if (!(startGridY == bufferX && endGridY == bufferY)) {
                        if (endGridY > bufferY) {
                            drawTiles(bufferGraphics, startGridX, bufferY + 1, endGridX, endGridY, true, 0, 0);
                        } else {
                            drawTiles(bufferGraphics, startGridX, startGridY, endGridX, bufferX - 1, true, 0, 0);
                        }
                        bufferX = startGridY;
                        bufferY = endGridY;
                    }
                }
                // The buffer wraps around; blit it in up to four pieces.
                startGridY = (startX + 320) % mapWidth;
                endGridY = (startY + 240) % mapHeight;
                startX = startX % mapWidth;
                startY = startY % mapHeight;
                if (startGridY > startX) {
                    if (endGridY > startY) {
                        graphics.drawRegion(bufferImage, startX, startY, 320, 240, 0, 0, 0, 0);
                    } else {
                        graphics.drawRegion(bufferImage, startX, startY, 320, 240 - endGridY, 0, 0, 0, 0);
                        graphics.drawRegion(bufferImage, startX, 0, 320, endGridY, 0, 0, 240 - endGridY, 0);
                    }
                } else if (endGridY > startY) {
                    graphics.drawRegion(bufferImage, startX, startY, 320 - startGridY, 240, 0, 0, 0, 0);
                    graphics.drawRegion(bufferImage, 0, startY, startGridY, 240, 0, 320 - startGridY, 0, 0);
                } else {
                    graphics.drawRegion(bufferImage, startX, startY, 320 - startGridY, 240 - endGridY, 0, 0, 0, 0);
                    graphics.drawRegion(bufferImage, startX, 0, 320 - startGridY, endGridY, 0, 0, 240 - endGridY, 0);
                    graphics.drawRegion(bufferImage, 0, startY, startGridY, 240 - endGridY, 0, 320 - startGridY, 0, 0);
                    graphics.drawRegion(bufferImage, 0, 0, startGridY, endGridY, 0, 320 - startGridY, 240 - endGridY, 0);
                }
            } else {
                drawTiles(graphics, startGridX, startGridY, endGridX, endGridY, false, startX, startY);
            }
            graphics.setClip(0, 0, viewWidth, viewHeight);
        }

    }

    private static void drawTiles(Graphics g, int x0, int y0, int x1, int y1, boolean buffered, int camX, int camY) {
        int y;
        int i;
        int srcY;
        int srcX;
        int dstY;
        int dstX;
        int flip;
        int tileIndex;
        short tile;
        // Each cell: low 12 bits hold tile index + 1, high 4 bits the drawRegion transform.
        if (buffered) {
            for (y = y0; y <= y1; y++) {
                for (i = x0; i <= x1; i++) {
                    tile = tileLayers[0][y][i];
                    tileIndex = (tile & 0xfff) - 1;
                    flip = (tile & 0xf000) >> 12;
                    dstX = (i % endRow) << cameraX;
                    dstY = (y % endCol) << cameraY;
                    srcX = ((tileIndex % tileFlags[0]) << cameraX);
                    srcY = (tileIndex / tileFlags[0]) << cameraY;

                    if (tileIndex >= 0) {
                        g.drawRegion(tileImages[0], srcX, srcY, tileCols, tileRows, flip, dstX, dstY, 0);
                    }

                    tile = tileLayers[1][y][i];
                    tileIndex = (tile & 0xfff) - 1;
                    flip = (tile & 0xf000) >> 12;
                    dstX = (i % endRow) << cameraX;
                    dstY = (y % endCol) << cameraY;
                    srcX = ((tileIndex % tileFlags[1]) << cameraX);
                    srcY = (tileIndex / tileFlags[1]) << cameraY;

                    if (tileIndex >= 0) {
                        g.drawRegion(tileImages[1], srcX, srcY, tileCols, tileRows, flip, dstX, dstY, 0);
                    }
                }
            }
        } else {
            for (y = y0; y <= y1; y++) {
                for (i = x0; i <= x1; i++) {
                    tile = tileLayers[0][y][i];
                    tileIndex = (tile & 0xfff) - 1;
                    flip = (tile & 0xf000) >> 12;
                    dstX = (i * tileCols) - camX;
                    dstY = (y * tileRows) - camY;
                    srcX = ((tileIndex % tileFlags[0]) << cameraX);
                    srcY = (tileIndex / tileFlags[0]) << cameraY;
                    if (tileIndex >= 0) {
                        g.drawRegion(tileImages[0], srcX, srcY, tileCols, tileRows, flip, dstX, dstY, 0);
                    }
                    tile = tileLayers[1][y][i];
                    tileIndex = (tile & 0xfff) - 1;
                    flip = (tile & 0xf000) >> 12;
                    dstX = (i << cameraX) - camX;
                    dstY = (y << cameraY) - camY;
                    srcX = ((tileIndex % tileFlags[1]) << cameraX);
                    srcY = (tileIndex / tileFlags[1]) << cameraY;

                    if (tileIndex >= 0) {
                        g.drawRegion(tileImages[1], srcX, srcY, tileCols, tileRows, flip, dstX, dstY, 0);
                    }
                }
            }
        }
    }

    private static int staggeredCellKey(int px, int py) {
        int cellX = 0;
        int cellY = 0;
        int cx = px / scrollX * scrollX + scrollX / 2;
        int cy = py / scrollY * scrollY + scrollY / 2;
        int dx = (px - cx) * scrollY / 2;
        int dy = (py - cy) * scrollX / 2;
        if (Math.abs(dx) + Math.abs(dy) <= scrollX * scrollY / 4) {
            cellX = px / scrollX;
            cellY = py / scrollY * 2;
        } else {
            cellX = (px - scrollX / 2) / scrollX;
            cellY = (py - scrollY / 2) / scrollY * 2 + 1;
        }
        return cellX << 16 | cellY;
    }

    private static int diamondCellKey(int px, int py) {
        int pxU = px + startCol;
        int pyU = py + (startRow + (scrollY >> 1));
        int half = scrollX >> 1;
        int halfX = pxU >> 1;
        return ((pyU + halfX) / half << 16) + (pyU - halfX) / half;
    }

    private static int cellKey(int px, int py) {
        return px / tileCols << 16 | py / tileRows;
    }

    public static int tileAt(int px, int py, int layer, boolean useIsoLayout, boolean usePixelCoords) {
        if (usePixelCoords) {
            if (px >= 0 && py >= 0 && px < mapRows && py < mapCols) {
                return tileLayers[layer][py][px] - 1;
            }
            return -1;
        }
        int mapX;
        int mapY;
        int key;
        if (layer == 2) {
            key = cellKey(px, py);
            if (useIsoLayout) {
                key = staggeredCellKey(px, py);
            }

            // Extract 16-bit values from integer key
            mapX = (key & 0xFFFF0000) >> 16;
            mapY = key & 0xFFFF;

            if (mapX < 0 || mapY < 0 || mapX >= bufferRow || mapY >= bufferCol) {
                return -1;
            }
            return tileLayers[layer][mapY][mapX] - 1;
        } else {
            key = (cellKey(px, py));
            mapX = (key & 0xFFFF0000) >> 16;
            mapY = key & 0xFFFF;
            if (mapX >= 0 && mapY >= 0 && mapX < mapRows && mapY < mapCols) {
                return tileLayers[layer][mapY][mapX] - 1;
            }
            return -1;
        }
    }

    public static void drawDigits(Graphics g, Image numFont, String s, int xC, int yC, int cw, int cs) {
        int digit;
        int i;
        int ch;
        int c;
        int space;
        int y;
        for (c = 0; c < s.length(); c++) {
            i = s.substring(c, c + 1).hashCode();
            space = c * (cw + cs) + xC;
            y = yC;
            switch (i) {
                case 43:
                    ch = 59;
                    break;
                case 45:
                    ch = 60;
                    break;
                case 47:
                    ch = 58;
                    break;
                case 37:
                    ch = 61;
                    break;
                default:
                    ch = i;
                    break;
            }
            digit = ch - 0x30;
            g.setClip(space, y, cw, numFont.getHeight());
            g.drawImage(numFont, space - digit * cw, y, 20);
        }
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Random value whose magnitude lies between min and max; the type chooses a positive,
     * negative or random sign.
     */
    public static int randomInRange(int type, int min, int max) {
        int randVal;
        int signedRand;
        int result;

        if (min <= 0 & max <= 0) {
            return 0;
        }

        randVal = random.nextInt() >>> 1;
        switch (type) {
            case 0:
                result = randVal % (max - min) + min;
                break;

            case 1:
                result = -randVal % (max - min) - min;
                break;

            case 2:
                signedRand = random.nextInt();
                result = signedRand < 0 ? signedRand % (max - min) - min : signedRand % (max - min) + min;
                break;
            case 3:
                result = random.nextInt() < 0 ? random.nextInt() % (max - min) - min : random.nextInt() % (max - min) + min;
                break;
            default:
                return 0;
        }
        return result;
    }

    public static String readString(int id) {
        if (mapNames != null) {
            return mapNames[id];
        }
        String result = "";
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(ResourcePaths.paths[85]));
        try {
            stream.readUnsignedShort();
            for (int i = 0; i < id; i++) {
                stream.readUTF();
            }
            result = stream.readUTF();
        } catch (Exception e) {
            logMessage("s");
        } finally {
            try {
                stream.close();
                soundData = null;
                System.gc();
            } catch (IOException ex) {
            }
        }
        return result;
    }

    private static void loadStrings() {

        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(ResourcePaths.paths[85]));
        try {
            mapNames = new String[stream.readUnsignedShort()];
            for (int i = 0; i < mapNames.length; i++) {
                mapNames[i] = stream.readUTF();
            }
        } catch (Exception e) {
            logMessage("s");
        } finally {
            try {
                stream.close();
                soundData = null;
                System.gc();
            } catch (IOException ex) {
            }
        }
    }

    private static void loadScene(int id) {
        DataInputStream stream = null;
        try {
            stream = openFrameStream(ResourcePaths.paths[31], id);
            mapData = new byte[frameSize(id)];
            stream.readFully(mapData, 0, mapData.length);
        } catch (Exception e) {
            logMessage(new StringBuffer("scene").toString());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    soundData = null;
                    System.gc();
                } catch (IOException ex) {
                }
            }

        }

    }

    private static int parseScene() {
        int off = 0;
        mapDataLength = readByteAt(mapData, off);
        off += 1;
        spriteData = new byte[mapDataLength];
        for (int i = 0; i < mapDataLength; i++) {
            spriteData[i] = readByteAt(mapData, off);
            off += 1;
        }
        spriteFrame = readBigEndian(mapData, off, 2);
        off += 2;
        spriteIds = new short[spriteFrame];
        for (int i = 0; i < spriteFrame; i++) {
            spriteIds[i] = (short) readBigEndian(mapData, off, 2);
            off += 2;
        }
        spriteCount = readBigEndian(mapData, off, 2);
        off += 2;
        spriteX = new int[spriteCount];
        frameIds = new short[spriteCount * 4];
        frameOffsets = new short[spriteCount * 4];
        for (int i = 0; i < spriteCount; i++) {
            spriteX[i] = off;
            frameIds[i * 4] = (short) readBigEndian(mapData, off + 12 + 3 + 1, 2);
            frameIds[i * 4 + 1] = (short) readBigEndian(mapData, off + 14 + 3 + 1, 2);
            frameIds[i * 4 + 2] = (short) readBigEndian(mapData, off + 16 + 3 + 1, 2);
            frameIds[i * 4 + 3] = (short) readBigEndian(mapData, off + 18 + 3 + 1, 2);
            frameOffsets[i * 4] = (short) readBigEndian(mapData, off + 20 + 3 + 1, 2);
            frameOffsets[i * 4 + 1] = (short) readBigEndian(mapData, off + 22 + 3 + 1, 2);
            frameOffsets[i * 4 + 2] = (short) readBigEndian(mapData, off + 24 + 3 + 1, 2);
            frameOffsets[i * 4 + 3] = (short) readBigEndian(mapData, off + 26 + 3 + 1, 2);
            off += 16 + readBigEndian(mapData, off, 2);
        }
        activeSpriteCount = spriteCount;

        return off;
    }

	private static void resetAnimState() {
		if (npcDirection == 10) {
			playerUnit = null;
		}
		mapDataLength = 0;
		spriteData = null;
		spriteCount = 0;
		spriteFrame = 0;
		spriteIds = null;
		spriteX = null;
		frameIds = null;
	}

	private static void resetGroupData() {
		frameCountTotal = 0;
		moduleIds = null;
		moduleOffsets = null;
		moduleRects = null;
		animations = null;
	}

	private static int loadGroups(int offset) {
		frameCountTotal = readByteAt(mapData, offset);

		if (frameCountTotal == 0) {
			return offset + 1;
		}

		offset++;
		moduleIds = new short[frameCountTotal];
		moduleOffsets = new short[frameCountTotal];
		moduleRects = new short[frameCountTotal][];
		animations = new byte[frameCountTotal][][];

		for (int i = 0; i < frameCountTotal; i++) {
			moduleIds[i] = readShortAt(mapData, offset);
			offset += 2;
			byte subCount = readByteAt(mapData, offset);
			offset++;
			moduleOffsets[i] = (short) subCount;
			moduleRects[i] = new short[subCount];
			animations[i] = new byte[subCount][];

			for (int j = 0; j < subCount; j++) {
				moduleRects[i][j] = readShortAt(mapData, offset);
				offset += 2;
				byte entryCount = readByteAt(mapData, offset);
				offset++;
				// each entry takes 10 bytes
				animations[i][j] = new byte[entryCount * 10];
				copyBytes(mapData, offset, animations[i][j]);
				offset += animations[i][j].length;
			}
		}

		return offset;
	}

	public static void clearAnimCache() {
		spriteImages = null;
		animationTable = null;
		animationCount = 0;
		animationIds = null;
	}

	private static SpriteData loadFrame(int index) {
		DataInputStream stream = null;

		if (animationTable == null) {
			try {
				stream = openResource(ResourcePaths.paths[0]);
				short size = stream.readShort();
				animationCount = size;
				animationTable = new SpriteData[animationCount];
				animationIds = new int[animationCount];
			} catch (Exception e) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
						stream = null;
						soundData = null;
						System.gc();
					} catch (IOException e) {
					}
				}
			}
		}

		try {
			if (animationTable[index] == null) {
				stream = openFrameStream(ResourcePaths.paths[0], index);
				stream.readUnsignedShort();
				SpriteData frame = new SpriteData();
				frame.load(stream);
				animationTable[index] = frame;
				animationIds[index] = frame.version;
			}
		} catch (Exception e) {
			logMessage("anim");
		} finally {
			if (stream != null) {
				try {
					stream.close();
					soundData = null;
					System.gc();
				} catch (IOException e) {
				}
			}
		}

		return animationTable[index];
	}

	private static SpriteData[] loadFramesSorted(short[] ids) {
		DataInputStream stream = null;
		int last = ids.length - 1;

		for (int i = 0; i < ids.length - 1; i++) {
			for (int j = 0; j < last - i; j++) {
				if (ids[j] > ids[j + 1]) {
					short temp = ids[j];
					ids[j] = ids[j + 1];
					ids[j + 1] = (short) temp;
				}
			}
		}

		// number of records to skip before each requested one
		int gaps[] = new int[ids.length];
		gaps[0] = ids[0];

		for (int i = 0; i < gaps.length - 1; i++) {
			gaps[i + 1] = ids[i + 1] - ids[i] - 1;
		}

		try {
			stream = openResource(ResourcePaths.paths[0]);

			if (animationTable == null) {
				short size = stream.readShort();
				animationCount = size;
				animationTable = new SpriteData[animationCount];
				animationIds = new int[animationCount];
				soundLength = animationCount;
				soundData = new byte[soundLength * 6];
				stream.readFully(soundData, 0, soundLength * 6);
			}

			for (int i = 0; i < gaps.length; i++) {
				if (gaps[i] == 0) {
					if (animationTable[ids[i]] == null) {
						stream.readUnsignedShort();
						SpriteData frame = new SpriteData();
						frame.load(stream);
						animationTable[ids[i]] = frame;
						animationIds[ids[i]] = frame.version;
					}
				} else if (gaps[i] > 0) {
					for (int j = 0; j < gaps[i]; j++) {
						stream.skip(stream.readUnsignedShort());
					}

					stream.readUnsignedShort();
					SpriteData frame = new SpriteData();
					frame.load(stream);
					animationTable[ids[i]] = frame;
					animationIds[ids[i]] = frame.version;
				}
			}
		} catch (Exception e) {
			logMessage(new StringBuffer().append(e.toString()).append("anim").toString());
		} finally {
			if (stream != null) {
				try {
					stream.close();
					soundData = null;
					System.gc();
				} catch (IOException e) {
				}
			}
		}

		return animationTable;
	}


	public static void loadFrameImages(int animId, boolean packed) {
		if (spriteImages == null) {
			spriteImages = new Image[GameAssets.imageFiles.length];
		}

		SpriteData anim;

		if (((anim = animationTable[animId]).version & 1) == 0) {
			for (int i = 0; i < anim.idList.length; i++) {
				int imageId = anim.idList[i];

				if (spriteImages[imageId] == null) {
					if (packed) {
						DataInputStream stream = null;

						try {
							byte[] data = new byte[(stream = openFrameStream("/ai.bin", imageId)).readUnsignedShort()];
							stream.read(data);
							spriteImages[imageId] = Image.createImage(data, 0, data.length);
						} catch (Exception e) {
						} finally {
							if (stream != null) {
								try {
									stream.close();
									soundData = null;
									System.gc();
								} catch (IOException e) {
								}
							}
						}
					} else {
						try {
							spriteImages[imageId] = loadPngImage(joinTokens(new StringBuffer().append("/").append(GameAssets.imageFiles[imageId]).toString(), ".png", ".dat"));
						} catch (Exception e) {
							logMessage("   error animation image");
						}
					}
				}
			}


			for (int i = 0; i < activeSpriteCount; i++) {
				if (spritePool[i] != null && (spritePool[i].renderer != null) && (spritePool[i].kind == animId)) {
					spritePool[i].frames = new Image[anim.idList.length];

					for (int j = 0; j < anim.idList.length; j++) {
						spritePool[i].frames[j] = spriteImages[anim.idList[j]];
					}
				}
			}

			for (int i = 0; i < visibleCount; i++) {
				if (visibleSprites[i] != null && (visibleSprites[i].renderer != null) && (visibleSprites[i].kind == animId)) {
					visibleSprites[i].frames = new Image[anim.idList.length];

					for (int j = 0; j < anim.idList.length; j++) {
						visibleSprites[i].frames[j] = spriteImages[anim.idList[j]];
					}
				}
			}
		} else {
			return;
		}
	}

	private static String joinTokens(String text, String separator, String replacement) {
		ObjectList tokens = splitString(text, separator);
		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < tokens.size; i++) {
			buffer.append(tokens.get(i));

			if (i != tokens.size - 1) {
				buffer.append(replacement);
			}
		}

		logMessage(buffer.toString());
		return buffer.toString();
	}

	private static ObjectList splitString(String text, String separator) {
		ObjectList list = new ObjectList();
		String rest = text;
		String token = null;

		while (rest.indexOf(separator) != -1) {
			token = rest.substring(0, rest.indexOf(separator));
			rest = rest.substring(rest.indexOf(separator) + separator.length());
			list.add(token);
		}

		list.add(rest);
		return list;
	}

	private static Image loadPngImage(String path) {
		DataInputStream stream = null;
		byte data[] = (byte[]) null;

		try {
			Object temp = "";
			stream = new DataInputStream(temp.getClass().getResourceAsStream(path));
			// the stored data lacks the PNG header, which is put in front again
			data = new byte[stream.readInt() + GameData.pngSignature.length];

			for (int i = 0; i < GameData.pngSignature.length; i++) {
				data[i] = GameData.pngSignature[i];
			}

			for (int i = 0; i < data.length - GameData.pngSignature.length; i++) {
				data[i + GameData.pngSignature.length] = stream.readByte();
			}

			stream.close();
		} catch (Exception e) {
			logMessage(new StringBuffer().append(e.toString()).append("图片加载错误").append(path).toString());
		}

		return Image.createImage(data, 0, data.length);
	}

	public static void releaseFrameImages(int spriteId) {
		if (animationTable == null) {
			return;
		}

		SpriteData frame = animationTable[spriteId];

		for (int i = 0; i < frame.idList.length; i++) {
			int frame_idx = frame.idList[i];
			spriteImages[frame_idx] = null;

			for (int j = 0; j < activeSpriteCount; j++) {
				if (spritePool[j].kind == spriteId) {
					spritePool[j].setFlag(16, true);
					spritePool[j].frames = null;
				}
			}
		}

		System.gc();
	}

	public static Image getCachedImage(int imgIndex) {
		if (resourceCache[imgIndex] == null) {
			try {
				resourceCache[imgIndex] = loadPngImage(joinTokens(ResourcePaths.paths[imgIndex], ".png", ".dat"));
			} catch (Exception e) {
				logMessage(new StringBuffer().append("!!! ").append(ResourcePaths.paths[imgIndex]).toString());
			}
		}

		return (Image) resourceCache[imgIndex];
	}

	private static void removeCachedImage(Image image) {
		if (image == null) {
			return;
		}

		for (int i = 0; i < resourceCache.length; i++) {
			if (image.equals(resourceCache[i])) {
				resourceCache[i] = null;
				return;
			}
		}
	}

	public static void clearCachedImage(int imgIndex) {
		resourceCache[imgIndex] = null;
	}

	private static void resetSpriteFlags() {
		visibleCount = 0;
		activeSpriteCount = 0;

		for (int i = 0; i < poolSize; i++) {
			spritePool[i].resetAll();
			spritePool[i].frames = null;
			spritePool[i].index = -1;
		}
	}

	private static void initSpritePool() {
		visibleCount = 0;
		activeSpriteCount = 0;
		spritePool = new Counters[poolSize];
		visibleSprites = new Counters[poolSize];

		for (int i = 0; i < poolSize; i++) {
			spritePool[i] = new Counters();
			spritePool[i].index = -1;
		}

		poolTop = poolSize;
		pooledCount = 0;
	}

	public static Counters createSprite(int aClass, int mode, boolean pooled) {
		loadFrame(aClass);
		loadFrameImages(aClass, false);
		Counters sprite;

		if (pooled) {
			poolTop--;
			sprite = spritePool[poolTop].spawn(poolTop, aClass, mode);
			spritePool[poolTop].createIndicator();
			pooledCount++;
		} else {
			sprite = new Counters();
			sprite.spawn(poolTop, aClass, mode);
		}

		return sprite;
	}

	private static void swapSprites(Counters[] sprites, int first, int second) {
		Counters temp = sprites[second];
		sprites[second] = sprites[first];
		sprites[first] = temp;
	}

	public static Counters findSprite(int id) {
		for (int i = 0; i < spritePool.length; i++) {
			if (id == spritePool[i].objectId) {
				return spritePool[i];
			}
		}

		return null;
	}

	private static void removeSprite(int slot) {
		int oldIndex = slot;

		if (slot < spriteCount) {
			spritePool[slot].resetAll();
			spritePool[slot].index = oldIndex;
			spritePool[slot].setFlag(28, true);
		} else {
			int i = slot;

			for (; i < activeSpriteCount && slot < activeSpriteCount; i++) {
				if (spritePool[i].index > -1) {
					spritePool[i + 1].index--;
					spritePool[i].index = -1;
					spritePool[i].resetAll();
					swapSprites(spritePool, i + 1, i);
				}
			}

			activeSpriteCount--;
		}

		rebuildVisibleList();
	}

	private static void addVisibleSprite(int slot) {
		Counters sprite;

		if ((sprite = spritePool[slot]).index > -1 && !sprite.hasFlag(80) && sprite.renderer != null && (sprite.renderer.version & 1) == 0) {
			visibleSprites[visibleCount] = sprite;
			visibleCount++;
		}
	}

	public static void rebuildVisibleList() {
		visibleCount = 0;

		for (int i = 0; i < activeSpriteCount; i++) {
			addVisibleSprite(i);
		}
	}

	private static void logMessage(String s) {
		System.out.println(s);
	}

	private static DataInputStream openResource(String path) {
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}

	// Reads the index table (6 bytes per entry: 4-byte end offset, 2-byte redirect)
	// and positions the stream at the start of the given entry.
	private static DataInputStream openFrameStream(String path, int index) throws Exception{
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		soundLength = stream.readUnsignedShort();
		soundData = new byte[soundLength * 6];
		stream.readFully(soundData, 0, soundLength * 6);
		short redirect;
		int offset;
		int entry;

		if ((redirect = (short) readBigEndian(soundData, index * 6 + 4, 2)) == -1) {
			if (index > 0) {
				offset = readBigEndian(soundData, (index - 1) * 6, 4);
				entry = index - 1;
			} else {
				offset = 0;
				entry = index - 1;
			}

			while (offset == -1) {
				offset = readBigEndian(soundData, (entry--) * 6, 4);
			}
		} else {
			if (redirect > 0) {
				offset = readBigEndian(soundData, (redirect - 1) * 6, 4);
				entry = redirect - 1;
			} else {
				offset = 0;
				entry = redirect - 1;
			}

			while (offset == -1) {
				offset = readBigEndian(soundData, (entry--) * 6, 4);
			}
		}

		stream.skip(offset);
		return stream;
	}

	private static int frameSize(int index) {
		int start = 0;

		if (index > 0) {
			start = readBigEndian(soundData, (index - 1) * 6, 4);
		}

		return readBigEndian(soundData, index * 6, 4) - start;
	}

	public static final int readBigEndian(byte[] data, int offset, int length) {
		int value = 0;

		for (int i = 0; i < length; i++) {
			value = value << 8 | data[offset + i] & 255;
		}

		return value;
	}

	public static short readShortAt(byte[] data, int offset) {
		return (short) ((data[offset] << 8) + (data[offset + 1] & 255));
	}

	public static byte readByteAt(byte[] data, int offset) {
		return data[offset];
	}

	private static byte[] copyBytes(byte[] source, int offset, byte[] target) {
		System.arraycopy(source, offset, target, 0, target.length);
		return target;
	}

	private static void loadMidi(int soundId) {
		if (soundPlayers[soundId] == null) {
			DataInputStream stream = null;

			try {
				stream = openFrameStream(ResourcePaths.paths[87], soundId);
				byte[] data = new byte[frameSize(soundId)];
				stream.readFully(data);
				InputStream input = new ByteArrayInputStream(data);
				soundPlayers[soundId] = Manager.createPlayer(input, "audio/midi");
				soundPlayers[soundId].realize();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
						soundData = null;
						System.gc();
					} catch (IOException e) {
					}
				}
			}

			musicStartTime = System.currentTimeMillis();
		}
	}

	public static void playSound(int soundId, int loopCount) {
		if (soundId < 0) {
			return;
		}

		currentMusic = loopCount;
		musicIndex = soundId;

		if (soundPlaying && !eventSkipped) {
			if (soundPlayers == null) {
				try {
					DataInputStream stream = openFrameStream(ResourcePaths.paths[87], 0);

					stream.close();
					soundPlayers = new Player[soundLength];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			loadMidi(soundId);

			if (soundPlayers[soundId] == null || soundPlayers[soundId].getState() == Player.STARTED) {
				stopCurrentSound();
			}

			try {
				long elapsed = System.currentTimeMillis() - musicStartTime;

				if (elapsed < 100) {
					Thread.sleep(100);
				}

				currentMusic = loopCount;
				musicIndex = soundId;
				soundPlayers[soundId].setLoopCount(loopCount);
				soundPlayers[soundId].start();
			} catch (Exception e) {
				logMessage("pSd");
			}
		}
	}

	private static void stopSound(int soundId, boolean release) {
		if (soundId >= 0 && soundPlayers != null) {
			Player player;

			if ((player = soundPlayers[soundId]) != null) {
				try {
					player.stop();

					if (release) {
						soundPlayers[soundId].close();
						soundPlayers[soundId] = null;
						musicIndex = -1;
						currentMusic = -1;
						System.gc();
					}

					musicStartTime = System.currentTimeMillis();
				} catch (Exception e) {
					logMessage("sSd");
				}
			}
		}
	}

	private static void stopCurrentSound() {
		stopSound(musicIndex, false);
	}

	public static void resetKeyState() {
		keyTimer |= keyRepeat;
		pointerY = 0;
		pointerX = 0;
		keyRepeat = 0;
		keyCode = 0;
		pointerDownX = 0;
		pointerDownY = 0;

		for (int i = 0; i < 32; i++) {
			keyBuffer[i] = 0;
		}
	}

	private static int readKeyState() {
		return pointerDownY;
	}

	private static void updateKeyState() {
		int state = readKeyState();
		int pressed = ~keyCode & state;
		int released = keyCode & ~state;
		keyRepeat = pressed;
		keyTimer = released;
		keyCode = state;
		pointerDownX++;

		if (keyRepeat != 0) {
			// the same keys pressed again within 4 frames count as a double tap
			if (pointerY != 0 && pointerDownX < 4 && pointerY == keyRepeat) {
				pointerX = keyRepeat;
				pointerY = 0;
				return;
			}

			pointerDownX = 0;
			pointerX = 0;
			pointerY = keyRepeat;
			return;
		}

		if (pointerX != 0) {
			pointerX = 0;
		}
	}

	public static boolean isKeyHeld(int mask) {
		return (keyCode & mask) != 0;
	}

	public static boolean isKeyPressed(int mask) {
		return (keyRepeat & mask) != 0;
	}

	public final void keyPressed(int keyCode) {
		int keys = mapKeyCode(keyCode);
		pressKeys(keys);
	}

	public final void keyReleased(int keyCode) {
		int keys = mapKeyCode(keyCode);
		releaseKeys(keys);
	}

	private static void pressKeys(int mask) {
		pointerDownY |= mask;
	}

	private static void releaseKeys(int mask) {
		pointerDownY &= ~mask;
	}

	private int mapKeyCode(int keyCode) {
		switch (Math.abs(keyCode)) {
			case 5:
			case 20:
				return 16;
			case 6:
			case 22:
				return 32;
			case 7:
			case 21:
				return 64;
			default:
				break;
		}

		switch (keyCode) {
			case 35:
				return 1048576;
			case 42:
				return 524288;
			case 48:
			case 109:
				return 65536;
			case 49:
			case 114:
				return 4096;
			case 50:
			case 116:
				return 4;
			case 51:
			case 121:
				return 8192;
			case 52:
			case 102:
				return 1;
			case 53:
			case 103:
				return 16;
			case 54:
			case 104:
				return 2;
			case 55:
			case 118:
				return 16384;
			case 56:
			case 98:
				return 8;
			case 57:
			case 110:
				return 32768;
			default:
				break;
		}

		try {
			switch (getGameAction(keyCode)) {
				case UP:
				case KEY_NUM2:
					return 4;
				case LEFT:
				case KEY_NUM4:
					return 1;
				case RIGHT:
				case KEY_NUM6:
					return 2;
				case DOWN:
				case KEY_NUM8:
					return 8;
				case FIRE:
				case KEY_NUM5:
					return 16;
			}
		} catch (Exception e) {
		}

		switch (Math.abs(keyCode)) {
			case 5:
			case 20:
				keyCode = 16;
				break;
			case 6:
			case 22:
				keyCode = 32;
				break;
			case 7:
			case 21:
				keyCode = 64;
				break;
			default:
				keyCode = 0;
		}

		return keyCode;
	}

	public static void drawRegionEx(Graphics g, Image img, int regionX, int regionY, int regionW, int regionH, int transform, int destX, int destY, int destAnchor, boolean useShadow, int shadowX, int shadowY) {
		int offset = packAnchor(destAnchor, transform, regionW, regionH);
		destX -= (short) (offset >> 16) & 0xFFFF;
		destY -= (short) (offset & 0xFFFF);

		if (useShadow) {
			shadowGraphics.drawRegion(img, regionX, regionY, regionW, regionH, transform, destX - shadowX + shadowImage.getWidth() / 2, destY - shadowY + shadowImage.getHeight(), 20);
		} else {
			g.drawRegion(img, regionX, regionY, regionW, regionH, transform, destX, destY, 20);
		}
	}

	public static void drawTile(Graphics g, int tileIndex, Image srcImg, int destX, int destY, int transform, int anchor, int tileW, int tileH) {
		if (tileIndex == -1) {
			return;
		}

		int columns = srcImg.getWidth() / tileW;
		drawRegionEx(g, srcImg, tileIndex % columns * tileW, tileIndex / columns * tileH, tileW, tileH, transform, destX, destY, anchor, false, destX, destY);
	}

	public static void drawNumber(Graphics g, Image image, String numStr, String alphabet, int destX, int destY, int charWidth, int charHeight, int anchor, int spacing, int minDigits) {
		int length;
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(numStr);

		while (buffer.length() < minDigits) {
			buffer.insert(0, "0");
		}

		String digits = buffer.toString();
		length = digits.length();
		int offset = packAnchor(anchor, 0, length * charWidth + spacing, charHeight);
		destX = destX - ((offset & 0xFFFF0000) >> 16);
		destY -= offset & 0xFFFF;

		for (int i = 0; i < length; i++) {
			int glyph;

			if ((glyph = alphabet.indexOf(digits.charAt(i))) != -1) {
				drawRegionEx(g, image, glyph * charWidth, 0, charWidth, charHeight, 0, destX, destY, 0, false, 0, 0);
			}

			destX += charWidth + spacing;
		}
	}

	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, 320, 240);
	}

    private void paintWorld(Graphics g) {
        fillScreen(g, 0xFFFFFF);
        for (int i = 0; i < activeSpriteCount; i++) {
            Counters obj = spritePool[i];
            if (obj.hasFlag(64))
                removeSprite(obj.index);
        }
        
        sortSprites(visibleSprites, visibleCount);

        updateScroll(false);
        paintMap(g);
        if (!tutorialDone) {
        	for (int i = 0; i < visibleCount; i++) {
        		if (visibleSprites[i].frames!=null) {
        	        visibleSprites[i].draw(g);
        	    } else logMessage(visibleSprites[i].kind+"精灵图片为空");
            }
        } else {
        	for (int i = 0; i < visibleCount; i++) {
        		if (visibleSprites[i].kind!=6) {
	        		if (visibleSprites[i].frames!=null) {
	        	        visibleSprites[i].draw(g);
	        	    } else logMessage(visibleSprites[i].kind+"精灵图片为空");
        		}
            }
        }
        if (cursorVisible) {
            if (hoveredUnit != null && moveActorToTarget()) {
                cursorVisible = false;
            }
        }
        if (tutorialDone) {
        	for (int i = 0; i < visibleCount; i++) {
        		if (visibleSprites[i].kind==6) {
	        		if (visibleSprites[i].frames!=null) {
	        	        visibleSprites[i].draw(g);
	        	    } else logMessage(visibleSprites[i].kind+"精灵图片为空");
        		}
            }
        }
        
        if (eventRunning || animPaused) {
        } else {
            if (eventType == 10) {
            	drawCenterIcon(g, 0, 240);
            }
        }

        if (!eventRunning && !alertShown && !saveDone && !splashDone && !animPaused && !textFinished && !cursorVisible && !eventWaiting) {
        	if (dialogPage!= -1 && dialogCount!= -1) {
	        	if((dialogPage>viewX && dialogPage<viewX+320 && dialogCount>viewY && dialogCount<viewY+240)) {
	        		int facing = directionTo(dialogPage, dialogCount, playerUnit);
	        		if (focusUnit.getRequestedFrame() != facing) {
	        			focusUnit.setAction(facing, true);
	        		}
	        		if (Math.abs(playerUnit.offsetY - dialogCount) >= 50 || Math.abs(playerUnit.offsetX - dialogPage) >= 50) {
	        			focusUnit.paint(g, (dialogPage - viewX), (dialogCount - viewY),false,false,false);
	        		}
	        	    focusUnit.update();
	        	}else{
	        		// Cursor is off screen: pin the pointer to the screen edge facing it.
	        		int facing = directionTo(dialogPage, dialogCount, playerUnit);
	        		int offset = 0;
	        		int vectorX = 0;
	        		int vectorY = 0;
	        		int screenCenterX = Math.abs(viewX + 160);
	        		int screenCenterY = Math.abs(viewY + 120);
	        		if (focusUnit.getRequestedFrame() != facing) {
	        			focusUnit.setAction(facing, true);
	        		}
	        	    switch(directionTo(dialogPage, dialogCount, screenCenterX, screenCenterY)) {
	        	    case 0:
	        	        if(dialogPage - screenCenterX != 0) {
	        	            offset = 120 * (dialogPage - screenCenterX) / (screenCenterY - dialogCount);
	        	        }

	        	        if(offset < -160) {
	        	            offset = -160;
	        	        }

	        	        if(offset > 160) {
	        	            offset = 160;
	        	        }

	        	        focusUnit.paint(g, 160 + offset, 15, false, false, false);
	        	        break;
	        	    case 1:
	        	        if(dialogPage - screenCenterX != 0) {
	        	            offset = -120 * (dialogPage - screenCenterX) / (screenCenterY - dialogCount);
	        	        }

	        	        if(offset < -160) {
	        	            offset = -160;
	        	        }

	        	        if(offset > 160) {
	        	            offset = 160;
	        	        }

	        	        focusUnit.paint(g, 160 + offset, 225, false, false, false);
	        	        break;
	        	    case 2:
	        	        if(dialogPage - screenCenterX != 0) {
	        	            offset = -160 * (screenCenterY - dialogCount) / (dialogPage - screenCenterX);
	        	        }

	        	        if(offset > 120) {
	        	            offset = 120;
	        	        }

	        	        if(offset < -120) {
	        	            offset = -120;
	        	        }

	        	        focusUnit.paint(g, 15, 120 - offset, false, false, false);
	        	        break;
	        	    case 3:
	        	        if(dialogPage - screenCenterX != 0) {
	        	            offset = 160 * (screenCenterY - dialogCount) / (dialogPage - screenCenterX);
	        	        }

	        	        if(offset > 120) {
	        	            offset = 120;
	        	        }

	        	        if(offset < -120) {
	        	            offset = -120;
	        	        }

	        	        focusUnit.paint(g, 305, 120 - offset, false, false, false);
	        	        break;
	        	    default:
	        	        break;
	        	    }
	        	    focusUnit.update();
	        	}
        	}
        }
        g.setColor(0);
        g.fillRect(0, 0, 320, animLoop);
        g.fillRect(0, 240 - animLoop, 320, animLoop);
        if (selectedUnit!=null) {
        	selectedUnit.paint(g, selectedUnit.offsetX - viewX, selectedUnit.offsetY - viewY,false,false,false);
        	selectedUnit.update();
        	if (selectedUnit.getRequestedFrame()<4) {
        		if (selectedUnit.finished) {
        			selectedUnit.setAction(selectedUnit.getRequestedFrame()+4, true);
        		}
        	} else {
        		if (selectedUnit.finished) {
        			if (selectedUnit.getRequestedFrame()==8) {
        				gameMode=0;
        		        modeChanged=true;
        			}
        			for (int i = 0; i < inventory.count; i++) {
        				Item part;
        	            if ((part = inventory.items[i]).id == 8) {
        	                part.count--;
        	                if (part.count < 0) {
        	                	part.count = 0;
        	                }
        	            }
        	        }
        			releaseFrameImages(selectedUnit.kind);
        			selectedUnit=null;
        		}
        	}
        }
    }

    private static int totalExpGain() {
        int total = 0;
        for (int j = 0; j < animFrame; j++) {
            total += ((keyStates[j] / 2) + 5);
        }
        if (flags2[4] == 1) {
            total = total * 2;
        }
        return total;
    }

    public static ActorState getActiveHero() {
        for (int i = 0; i < pets.size; i++) {
            ActorState hero = (ActorState) pets.get(i);
            if (hero.dead) {
                return hero;
            }
        }
        return null;
    }

    public static int hasEffect9(ActorState c) {
        int i;
        if (c != null) {
            for (i = 0; i < c.buffs.size; i++) {
                if (((Quest) c.buffs.get(i)).kind == 9) {
                    return 9;
                }
            }
            return -1;
        }
        return -1;
    }

    public static int hasEffect3(ActorState c) {
        int i;
        if (c != null) {
            for (i = 0; i < c.buffs.size; i++) {
                if (((Quest) c.buffs.get(i)).kind == 3) {
                    return 3;
                }
            }
            return -1;
        }
        return -1;
    }

    public static int hasEffect5(ActorState c) {
        int i;
        if (c != null) {
            for (i = 0; i < c.buffs.size; i++) {
                if (((Quest) c.buffs.get(i)).kind == 5) {
                    return 5;
                }
            }
            return -1;
        }
        return -1;
    }

    public static int hasEffect7(ActorState c) {
        int i;
        if (c != null) {
            for (i = 0; i < c.buffs.size; i++) {
                if (((Quest) c.buffs.get(i)).kind == 7) {
                    return 7;
                }
            }
            return -1;
        }
        return -1;
    }

    public static int hasEffect6(ActorState c) {
        int i;
        if (c != null) {
            for (i = 0; i < c.buffs.size; i++) {
                if (((Quest) c.buffs.get(i)).kind == 6) {
                    return 6;
                }
            }
            return -1;
        }
        return -1;
    }

    public static int hasEffect8(ActorState c) {
        int i;
        if (c != null) {
            for (i = 0; i < c.buffs.size; i++) {
                if (((Quest) c.buffs.get(i)).kind == 8) {
                    return 8;
                }
            }
            return -1;
        }
        return -1;
    }

    private static void settleBattleRewards() {
    	modeTimer = 0;
    	boolean[] flag = new boolean[3];
    	unlockedModes=flag;
        if (player != null) {
            if (player.hp > 0 && player.level < 99) {
                player.exp += totalExpGain();
            }
            while (player.exp >= player.nextExp) {
                player.exp -= player.nextExp;
                grantLevels(0, 1);
                modeLocked = true;
                flag[0]=true;
            }
        }
        if (getActiveHero() != null) {
            if (getActiveHero().level < 99) {
                getActiveHero().exp += totalExpGain();
            }
            while (getActiveHero().exp >= getActiveHero().nextExp) {
                getActiveHero().exp -= getActiveHero().nextExp;
                grantLevels(1, 1);
                modeLocked = true;
                flag[1]=true;
            }
        }
        if (findActiveTreasure() != null) {
            if (findActiveTreasure().level < 5) {
                if (flags2[4] == 1) {
                    findActiveTreasure().exp += (animFrame * 2);
                } else {
                    findActiveTreasure().exp += animFrame;
                }
            }
            if (findActiveTreasure().exp >= findActiveTreasure().nextExp) {
                findActiveTreasure().exp -= findActiveTreasure().nextExp;
                grantLevels(2, 1);
                modeLocked = true;
                flag[2]=true;
            }
        }
        modeTimer += ((keyStates[0] / 5) + 5);
        addMoney(modeTimer, false);
        gameMode = 0;
        modeChanged = true;
    }

    public static boolean isRuleOn(int posX) {
        boolean result = false;
        for (int i = 0; i < shopTable.length; i++) {
            if (shopTable[i].fighter == posX) {
                if (shopTable[i].lootKind == 0) {
                    return true;
                } else if (shopTable[i].lootKind == 1) {
                    return false;
                }
            }
        }
        if (shopTable[0].lootKind == 0) {
            result = true;
        } else if (shopTable[0].lootKind == 1) {
            result = false;
        }
        return result;
    }

    public static Item pickMonster(int posX) {
        for (int i = 0; i < shopTable.length; i++) {
            if (shopTable[i].fighter == posX) {
                String[] result = wrapText(shopTable[i].dropList,
                    font, font.stringWidth("00"), ',');
                int randomPick = randomInRange(0,
                    0, result.length);
                int picked = Integer.parseInt(result[randomPick]);
                if (shopTable[i].lootKind == 0) {
                    if (itemTable[picked].dropLevel <= player.level) {
                        return itemTable[picked];
                    } else return itemTable[shopTable[i].fallback];
                }
            }
        }
        String[] result = wrapText(shopTable[0].dropList,
            font, font.stringWidth("00"), ',');
        int randomPick = randomInRange(0,
            0, result.length);
        int picked = Integer.parseInt(result[randomPick]);
        if (shopTable[0].lootKind == 0) {
            if (itemTable[picked].dropLevel <= player.level) {
                return itemTable[picked];
            } else return itemTable[shopTable[0].fallback];
        }
        return null;
    }

    public static Equipment pickGoods(int posX) {
        for (int i = 0; i < shopTable.length; i++) {
            if (shopTable[i].fighter == posX) {
                String[] result = wrapText(shopTable[i].dropList,
                    font, font.stringWidth("00"), ',');
                int randomPick = randomInRange(0,
                    0, result.length);
                int picked = Integer.parseInt(result[randomPick]);
                if (shopTable[i].lootKind == 0) {
                } else
                    if (shopTable[i].lootKind == 1) {
                    if (itemInfos[picked].level <= player.level) {
                        return itemInfos[picked];
                    } else return itemInfos[shopTable[i].fallback];
                }
            }
        }
        String[] result = wrapText(shopTable[0].dropList,
            font, font.stringWidth("00"), ',');
        int randomPick = randomInRange(0,
            0, result.length);
        int picked = Integer.parseInt(result[randomPick]);
        if (shopTable[0].lootKind == 0) {
        } else
            if (shopTable[0].lootKind == 1) {
            if (itemInfos[picked].level <= player.level) {
                return itemInfos[picked];
            } else return itemInfos[shopTable[0].fallback];
        }
        return null;
    }

    private void updateRewardPhase() {
        if (isKeyPressed(176)) {
            switch (gameMode) {
                case 0:
                    shopItems = new Item[animFrame];
                    shopInfos = new Equipment[animFrame];
                    int posX = randomInRange(0,
                        0, animFrame);
                    int random = randomInRange(0,
                        0, 100);
                    if (random < 15) {
                        if (isRuleOn(keyCodes[posX])) {
                            shopItems[posX] = pickMonster(keyCodes[posX]);
                            addItemCount(shopItems[posX].id, false, 1);
                        } else {
                            shopInfos[posX] = pickGoods(keyCodes[posX]);
                            addItem(shopInfos[posX].type, false);
                        }
                    }
                    gameMode = 1;
                    break;
                case 1:
                    if (!modeLocked) {
                        confirmPressed = false;
                        modeChanged = false;
                    } else {
                        gameMode = 2;
                        modeLocked = false;
                    }
                    break;
                case 2:
                    confirmPressed = false;
                    modeChanged = false;
                    break;
                default:
                    break;
            }
        }
    }

    private void drawRewardText(Graphics g, int posX, int posY) {
        g.setColor(0x333333);
        posX = posX + 5;
        posY = posY + 23;
        switch (gameMode) {
            case 0:
                if (player != null && player.hp > 0) {
                    if (player.level < 99) {
                        drawOutlinedText(g, player.name + "：+" + totalExpGain() + "经验",
                            posX, posY + 0);
                    } else {
                        drawOutlinedText(g, player.name + "已到达最大等级",
                            posX, posY + 0);
                    }
                }
                if (getActiveHero() != null) {
                    if (getActiveHero().level < 99) {
                        drawOutlinedText(g, getActiveHero().title + "：+" + totalExpGain() + "经验",
                            posX, posY + 30);
                    } else {
                        drawOutlinedText(g, getActiveHero().title + "已到达最大等级",
                            posX, posY + 30);
                    }
                }
                if (findActiveTreasure() != null) {
                    if (findActiveTreasure().level < 5) {
                        if (flags2[4] == 1) {
                            drawOutlinedText(g, findActiveTreasure().title + "：+" + (animFrame * 2) + "经验",
                                posX, posY + 60);
                        } else {
                            drawOutlinedText(g, findActiveTreasure().title + "：+" + animFrame + "经验",
                                posX, posY + 60);
                        }
                    } else {
                        drawOutlinedText(g, findActiveTreasure().title + "已到达最大等级",
                            posX, posY + 60);
                    }
                }
                break;
            case 1:
                int j = 0;
                for (int i = 0; i < shopItems.length; i++) {
                    if (shopItems[i] != null) {
                        drawOutlinedText(g, "获得", posX, posY + (j * 30));
                        drawOutlinedText(g, shopItems[i].name, posX + font.stringWidth("获得"), posY + (j * 30));
                        j++;
                    }
                }
                for (int i = 0; i < shopInfos.length; i++) {
                    if (shopInfos[i] != null) {
                        drawOutlinedText(g, "获得", posX, posY + (j * 30));
                        drawOutlinedText(g, shopInfos[i].label, posX + font.stringWidth("获得"), posY + (j * 30));
                        j++;
                    }
                }
                drawOutlinedText(g, "金钱", posX, posY + (j * 30));
                drawOutlinedText(g, modeTimer + "", posX + font.stringWidth("金钱"), posY + (j * 30));
                break;
            case 2:
                if (player != null && player.hp > 0) {
                    if (unlockedModes[0]) {
                        drawOutlinedText(g, player.name + "升级到" + player.level, posX, posY + 0);
                    }
                }
                if (getActiveHero() != null) {
                    if (unlockedModes[1]) {
                        drawOutlinedText(g, getActiveHero().title + "升级到" + getActiveHero().level, posX, posY + 30);
                    }
                }
                if (findActiveTreasure() != null) {
                    if (unlockedModes[2]) {
                        drawOutlinedText(g, findActiveTreasure().title + "升级到" + findActiveTreasure().level, posX, posY + 60);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void updateActors() {
        if (pooledCount > 0) {
            for (int i = 0; i < pooledCount; i++) {
                int s = i + activeSpriteCount;
                swapSprites(spritePool, s, poolTop);
                spritePool[s].index = s;
                spritePool[poolTop].resetAll();
                addVisibleSprite(s);
                poolTop++;
            }
            activeSpriteCount += pooledCount;
            pooledCount = 0;
        }
        for (int i = 0; i < activeSpriteCount; i++) {
            if (spritePool[i].kind==2 && spritePool[i].getRequestedFrame()==2) {
                if (spritePool[i] != null) {
	            	try {
	                    if (spritePool[i].index != -1) {
	                    	spritePool[i].updateOnMap();
	                    }
	                } catch (Exception e) {
	                }
                }
            }
        }
        if (tutorialDone && inBattle) {
            for (int i = 0; i < activeSpriteCount; i++) {
                if (spritePool[i].kind == heroKind) {
                    lastHeroKind = (byte) spritePool[i].kind;
                    spritePool[i].setFlag(8, true);
                    spritePool[i].setFlag(16, true);
                }
                if (spritePool[i].kind==6) {
                	spritePool[i].copyFrom(playerUnit);
                	spritePool[i].setFlag(8, false);
                    spritePool[i].setFlag(16, false);
                    spritePool[i].setAction(playerUnit.getRequestedFrame(), true);
                    if (!eventRunning) {
                        setFocus(spritePool[i], true);
                    }
                    playerUnit = spritePool[i];
                }
            }
            inBattle = false;
        }
        if (inBattle && !tutorialDone) {
        	for (int i = 0; i < activeSpriteCount; i++) {
                if (spritePool[i].kind == heroKind) {
                	if (spritePool[i].kind==heroKind) {
                		spritePool[i].setFlag(8, false);
                        spritePool[i].setFlag(16, false);
                        spritePool[i].copyFrom(findActorByType(6));
                        if (findActorByType(6).getRequestedFrame()<4) {
                        	spritePool[i].setAction(findActorByType(6).getRequestedFrame(), true);
                        } else {
                            spritePool[i].setAction(findActorByType(6).getRequestedFrame()%4, true);
                        }
                	}
                	if (spritePool[i].kind == heroKind) {
                		playerUnit = spritePool[i];
                	}
                }
            }
        	for (int i = 0; i < activeSpriteCount; i++) {
        		if (spritePool[i].kind==6) {
                    spritePool[i].setFlag(8, true);
                    spritePool[i].setFlag(16, true);
                }
            }
        	if (!eventRunning) {
                setFocus(playerUnit, true);
            }
            inBattle = false;
        }
        if (inDialog) {
        	for (int i = 0; i < activeSpriteCount; i++) {
        		if (spritePool[i].kind == playerUnit.kind) {
                    spritePool[i].setFlag(8, true);
                    spritePool[i].setFlag(16, true);
                    if (spritePool[i].kind!=4) {
                    	releaseFrameImages(spritePool[i].kind);
                    }
                }
            }
        	for (int i = 0; i < activeSpriteCount; i++) {
                if (spritePool[i].kind == heroKind) {
                	if (spritePool[i].kind==heroKind) {
                		spritePool[i].setFlag(8, false);
                        spritePool[i].setFlag(16, false);
                        spritePool[i].copyFrom(playerUnit);
                        spritePool[i].setAction(playerUnit.getRequestedFrame(), true);
                	}
                	if (spritePool[i].kind == heroKind) {
                		playerUnit = spritePool[i];
                	}
                }
            }
        	
            if (!eventRunning) {
                setFocus(playerUnit, true);
            }
            inDialog = false;
        }
        for (int i = 0; i < activeSpriteCount; i++) {
        	if (spritePool[i] != null) {
	        	try {
	                if (spritePool[i].index != -1) {
	                	spritePool[i].updateOnMap();
	                }
	            } catch (Exception e) {
	            }
            }
        }
    }
    
    public static Counters findActorByType(int kind){
    	Counters found=null;
    	for (int i = 0; i < spritePool.length; i++) {
    		if (spritePool[i].kind==kind) {
    			found=spritePool[i];
    		}
		}
		return found;
    }

    private void handleMenuInput() {
        if (popupShown||animPaused||eventRunning) {
            return;
        }
        if (modeChanged) {
            updateRewardPhase();
            return;
        }
        if (isKeyPressed(64)) {
            enterMode((byte) 25, 4);
            resetKeyState();
            return;
        }
        if (!eventRunning) {
            if (isKeyPressed(32)) {
                categoryCursor = 0;
                enterMode((byte) 15, 4);
                return;
            }
            if (isKeyPressed(65536)) {
                if (playerName != null) {
                    openDialog("任务提示", playerName, 0);
                }
            }
        }
    }

    private static void enableSaveConfirm() {
        selectionLocked = true;
    }

    private static void disableSaveConfirm() {
        selectionLocked = false;
    }
    
    private static void drawSaveDialog(Graphics graphics){
    	drawImageFrame(graphics, null, 0, noticeY, 320, noticeHeight, 0xEAE4CA, 0xFEFF80);
		drawOutlinedText(graphics, "是否保存并替换原有存档？", (320 - font.stringWidth("是否保存并替换原有存档？")) >> 1, noticeTextY);
		drawHomeIcon(graphics, 0, 240);
	    drawRightIcon(graphics, 320, 240);
    }

    private static void handleSaveResult() {
    	if (isKeyPressed(176)) {
			saveGame();
			disableSaveConfirm();
			showTip("保存成功");
		}else if (isKeyPressed(64)) {
			disableSaveConfirm();
		}
    }

    private void handleMenuAction(int selected) {
    	switch (selected) {
        case 0:
            cursorMode = 0;
            enterMode((byte) 16, 4);
            break;
        case 1:
            partyCursor = 0;
            if (flagTable[30]>=1) {
            	enterMode((byte) 17, 4);
            }else {
            	addMessage("此功能稍后开启");
            }
            break;
        case 2:
        	if (flagTable[0]>=2) {
        		clearShop();
                enterMode((byte) 18, 4);
        	}else {
            	addMessage("此功能稍后开启");
            }
            break;
        case 3:
        	categoryItems.clear();
        	for (int i = 0; i < inventory.count; i++) {
                Item item = inventory.items[i];
                categoryItems.add(item);
            }
        	namePos=inventory.count;
        	for (int i = 0; i < equipment.size; i++) {
            	Equipment item;
                if (!(item = (Equipment) equipment.get(i)).equipped) {
                	categoryItems.add(item);
                }
            }
        	itemCursor = 0;
        	enterMode((byte) 19, 4);
            break;
        case 4:
        	if (flagTable[0]>=22) {
        		enterMode((byte) 39, 4);
        	}else {
            	addMessage("此功能稍后开启");
            }
            break;
        default:
            break;
    	}
    }

    public static void clearShop() {
        for (int i = 0; i < treasures.size; i++) {
            treasures.get(i);
        }
    }

    public final void drawItemPanel(Graphics g, int panelWidth) {
        drawFramedButton(g, 72, 16, 176, 213, 0xE7CC82, 0);
        // the grid scrolls once the cursor passes the third row
        int cursorRow;
        if ((cursorRow = itemCursor / 5) < 2)
            cursorRow = 2;
        if (!battleLost) {
            g.setClip(82, 36, 320, 75);

            for(int row = 0; row < 4; ++row) {
                for(int col = 0; col < 5; ++col) {
                    g.drawImage(getCachedImage(150), 82 + col * 30, 36 + row * 25 - (cursorRow - 2) * 25, 0);
                    if (row * 5 + col < categoryItems.size) {
                        if (this.confirmShown) {
                            Equipment equip = (Equipment) categoryItems.get(row * 5 + col);
                            g.drawImage(getCachedImage(equipmentIcons[itemInfos[equip.type].icon]), 82 + col * 30 + 1, 36 + row * 25 + 1 - (cursorRow - 2) * 25, 0);
                        } else if (row * 5 + col < namePos) {
                            Item item = (Item) categoryItems.get(row * 5 + col);
                            g.drawImage(getCachedImage(itemIcons[item.id]), 82 + col * 30 + 1, 36 + row * 25 + 1 - (cursorRow - 2) * 25, 0);
                            if (!nameEditing) {
                                drawNumber(g, getCachedImage(20), String.valueOf(item.count), "0123456789/+", 82 + col * 30 + (18 - 6 * String.valueOf(item.count).length()), 36 + row * 25 - (cursorRow - 2) * 25 + 9, 6, 9, 0, 0, String.valueOf(item.count).length());
                            }
                        } else {
                            Equipment equip = (Equipment) categoryItems.get(row * 5 + col);
                            g.drawImage(getCachedImage(equipmentIcons[equip.icon]), 82 + col * 30 + 1, 36 + row * 25 + 1 - (cursorRow - 2) * 25, 0);
                        }
                    }
                }
            }

            g.setClip(0, 0, 320, 240);
            if (itemCursor / 5 > 2)
                drawSelectionFrame(g, 82, 36 - (itemCursor / 5 - 2) * 25, itemCursor, 30, 25);
            else
                drawSelectionFrame(g, 82, 36, itemCursor, 30, 25);

            drawFramedBox(g, 227, 26, 3, 70);
            g.setColor(0x543B1D);
            g.fillRect(228, 34 + (itemCursor / 5 * 15), 7, 15);
        } else {
            int boxX = (320 - (font.stringWidth("购买数量") + 20)) / 2;
            drawImageFrame(g, getCachedImage(94), boxX, 36, font.stringWidth("购买数量") + 20, lineHeight + 9, 0xA39F87, 0);
            drawOutlinedText(g, "购买数量", boxX + 10, 41);
            drawNumber(g, getCachedImage(20), String.valueOf(this.actionIndex), "0123456789/+", 152, 51 + lineHeight, 6, 9, 0, 0, String.valueOf(this.actionIndex).length());
            if (itemCursor < namePos) {
                drawTile(g, 0, getCachedImage(157), boxX - 5, 51 + lineHeight, 0, 0, 5, 7);
                drawTile(g, 0, getCachedImage(157), boxX + 15 + font.stringWidth("购买数量"), 51 + lineHeight, 2, 0, 5, 7);
                Item item = (Item) categoryItems.get(itemCursor);
                drawNumber(g, getCachedImage(20), String.valueOf(this.actionIndex * item.price * 5), "0123456789/+", (320 - font.stringWidth("需要金钱：" + String.valueOf(this.actionIndex * item.price * 5))) / 2 + font.stringWidth("需要金钱："), 91, 6, 9, 0, 0, String.valueOf(this.actionIndex * item.price * 5).length());
                drawOutlinedText(g, "需要金钱：", (320 - font.stringWidth("需要金钱：" + String.valueOf(this.actionIndex * item.price * 5))) / 2, 86);
            } else if (itemCursor < categoryItems.size) {
                Equipment equip = (Equipment) categoryItems.get(itemCursor);
                drawNumber(g, getCachedImage(20), String.valueOf(this.actionIndex * itemInfos[equip.type].price * 5), "0123456789/+", (320 - font.stringWidth("需要金钱：" + String.valueOf(this.actionIndex * itemInfos[equip.type].price * 5))) / 2 + font.stringWidth("需要金钱："), 91, 6, 9, 0, 0, String.valueOf((this.actionIndex * equip.price * 5)).length());
                drawOutlinedText(g, "需要金钱：", (320 - font.stringWidth("需要金钱：" + String.valueOf(this.actionIndex * itemInfos[equip.type].price * 5))) / 2, 86);
            }
        }

        g.setColor(0xA39F87);
        g.fillRect(80, 111, panelWidth - 16, 91);
        drawSmallText(g, "金币", 152, 205, 0xF);
        drawNumber(g, getCachedImage(20), String.valueOf(money), "0123456789/+", 182, 206, 6, 9, 0, 0, String.valueOf(money).length());
        Item item;
        if (itemCursor < categoryItems.size) {
            if (this.confirmShown) {
                Equipment equip = (Equipment)categoryItems.get(itemCursor);
                scrollingTexts[0].drawScrolling(g, itemInfos[equip.type].label, 80, 111, font, panelWidth - 16, 90 / lineHeight);
                switch(itemInfos[equip.type].slot) {
                case 0:
                    drawSmallText(g, "攻击", 80, 131, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemInfos[equip.type].attackBonus), "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(itemInfos[equip.type].attackBonus).length());
                    if (weapon != null)
                        if (itemInfos[equip.type].attackBonus > itemInfos[weapon.type].attackBonus)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else if (itemInfos[equip.type].attackBonus == itemInfos[weapon.type].attackBonus)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].attackBonus > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].attackBonus == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    drawSmallText(g, "魔力", 80, 147, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemInfos[equip.type].mpBonus), "0123456789/+", 120, 149, 6, 9, 0, 0, String.valueOf(itemInfos[equip.type].mpBonus).length());
                    if (weapon != null)
                        if (itemInfos[equip.type].mpBonus > itemInfos[weapon.type].mpBonus)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else if (itemInfos[equip.type].mpBonus == itemInfos[weapon.type].mpBonus)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].mpBonus > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].mpBonus == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    drawSmallText(g, "效果", 80, 163, 0);
                    drawSmallText(g, GameData.effectNames[itemInfos[equip.type].effect], 120, 163, 4);
                    break;
                case 1:
                    drawSmallText(g, "防御", 80, 131, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemInfos[equip.type].defenseBonus), "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(itemInfos[equip.type].defenseBonus).length());
                    if (armor != null)
                        if (itemInfos[equip.type].defenseBonus > itemInfos[armor.type].defenseBonus)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else if (itemInfos[equip.type].defenseBonus == itemInfos[armor.type].defenseBonus)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].defenseBonus > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].defenseBonus == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    drawSmallText(g, "生命", 80, 147, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemInfos[equip.type].hpBonus), "0123456789/+", 120, 149, 6, 9, 0, 0, String.valueOf(itemInfos[equip.type].hpBonus).length());
                    if (armor != null)
                        if (itemInfos[equip.type].hpBonus > itemInfos[armor.type].hpBonus)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else if (itemInfos[equip.type].hpBonus == itemInfos[armor.type].hpBonus)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].hpBonus > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].hpBonus == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    drawSmallText(g, "效果", 80, 163, 0);
                    drawSmallText(g, GameData.effectNames[itemInfos[equip.type].effect], 120, 163, 4);
                }
            } else if (itemCursor < namePos) {
                item = (Item) categoryItems.get(itemCursor);
                g.drawString(item.name, 80, 111, 0);
                switch(item.type) {
                case 0:
                    drawSmallText(g, "回血", 80, 111 + lineHeight, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(item.hpHeal), "0123456789/+", 120, 111 + lineHeight + 2, 6, 9, 0, 0, String.valueOf(item.hpHeal).length());
                    break;
                case 1:
                    drawSmallText(g, "成功率", 80, 111 + lineHeight, 0);
                    Object placeholder = null;
                    String rateText;
                    if (flags2[8] == 1) {
                        if (item.id != 7) {
                            rateText = item.captureRate + "+20";
                        } else
                            rateText = item.captureRate;

                        drawNumber(g, getCachedImage(20), rateText, "0123456789/+", 135, 111 + lineHeight + 2, 6, 9, 0, 0, rateText.length());
                    } else if (flags2[8] == 2) {
                        if (item.id != 7) {
                            rateText = item.captureRate + "+40";
                        } else
                            rateText = item.captureRate;

                        drawNumber(g, getCachedImage(20), rateText, "0123456789/+", 135, 111 + lineHeight + 2, 6, 9, 0, 0, rateText.length());
                    } else if (flags2[8] == 0)
                        drawNumber(g, getCachedImage(20), item.captureRate, "0123456789/+", 135, 111 + lineHeight + 2, 6, 9, 0, 0, item.captureRate.length());
                    break;
                case 2:
                    scrollingTexts[0].drawScrolling(g, item.description, 80, 111 + lineHeight, font, panelWidth - 16, 50 / lineHeight);
                    break;
                case 3:
                    drawSmallText(g, "回魔", 80, 111 + lineHeight, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(item.mpHeal), "0123456789/+", 120, 111 + lineHeight + 2, 6, 9, 0, 0, String.valueOf(item.mpHeal).length());
                }
            } else if (itemCursor < categoryItems.size) {
                Equipment equip = (Equipment) categoryItems.get(itemCursor);
                scrollingTexts[0].drawScrolling(g, equip.label, 80, 111, font, panelWidth - 16, 90 / lineHeight);
                switch(itemInfos[equip.type].slot) {
                case 0:
                    drawSmallText(g, "攻击", 80, 131, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemInfos[equip.type].attackBonus), "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(itemInfos[equip.type].attackBonus).length());
                    if (weapon != null)
                        if (itemInfos[equip.type].attackBonus > itemInfos[weapon.type].attackBonus)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else if (itemInfos[equip.type].attackBonus == itemInfos[weapon.type].attackBonus)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].attackBonus > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].attackBonus == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    drawSmallText(g, "魔力", 80, 147, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemInfos[equip.type].mpBonus), "0123456789/+", 120, 149, 6, 9, 0, 0, String.valueOf(itemInfos[equip.type].mpBonus).length());
                    if (weapon != null)
                        if (itemInfos[equip.type].mpBonus > itemInfos[weapon.type].mpBonus)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else if (itemInfos[equip.type].mpBonus == itemInfos[weapon.type].mpBonus)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].mpBonus > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].mpBonus == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    drawSmallText(g, "效果", 80, 163, 0);
                    drawSmallText(g, GameData.effectNames[itemInfos[equip.type].effect], 120, 163, 4);
                    break;
                case 1:
                    drawSmallText(g, "防御", 80, 131, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemInfos[equip.type].defenseBonus), "0123456789/+", 120, 133, 6, 9, 0, 0, String.valueOf(itemInfos[equip.type].defenseBonus).length());
                    if (armor != null)
                        if (itemInfos[equip.type].defenseBonus > itemInfos[armor.type].defenseBonus)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else if (itemInfos[equip.type].defenseBonus == itemInfos[armor.type].defenseBonus)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].defenseBonus > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].defenseBonus == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 131, 0, 0, 10, 10);
                    drawSmallText(g, "生命", 80, 147, 0);
                    drawNumber(g, getCachedImage(20), String.valueOf(itemInfos[equip.type].hpBonus), "0123456789/+", 120, 149, 6, 9, 0, 0, String.valueOf(itemInfos[equip.type].hpBonus).length());
                    if (armor != null)
                        if (itemInfos[equip.type].hpBonus > itemInfos[armor.type].hpBonus)
                            drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else if (itemInfos[equip.type].hpBonus == itemInfos[armor.type].hpBonus)
                            drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                        else
                            drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].hpBonus > 0)
                        drawTile(g, 0, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else if (itemInfos[equip.type].hpBonus == 0)
                        drawTile(g, 2, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    else
                        drawTile(g, 1, getCachedImage(155), 130 + font.stringWidth(String.valueOf(1000)), 147, 0, 0, 10, 10);
                    drawSmallText(g, "效果", 80, 163, 0);
                    drawSmallText(g, GameData.effectNames[itemInfos[equip.type].effect], 120, 163, 4);
                }
            }
        }

        if (this.confirmShown) {
            if (battleWon) {
                /*画光框*/
                drawImageFrame(g, getCachedImage(94), 82 + itemCursor % 5 * 30 + 9, 36 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 55, 0xA39F87, 0);

                g.setColor(0xDEDAC3);/*画光标*/
                g.fillRect(87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + skillIndex * 15 - (cursorRow - 2) * 25, 30, 15);
                drawSmallText(g, "使用", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                drawSmallText(g, "卖出", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                drawSmallText(g, "取消", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + 30 - (cursorRow - 2) * 25, 13);
            }
        } else if (battleWon)
            if (itemCursor < namePos) {
                item = (Item) categoryItems.get(itemCursor);
                if (item.type == 0) {
                    if (item.count == 0) {
                        drawImageFrame(g, getCachedImage(94), 82 + itemCursor % 5 * 30 + 9, 36 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + skillIndex * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "买入", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    } else if (battleAuto) {
                        if (getActiveHero() != null) {
                            drawImageFrame(g, getCachedImage(94), 82 + itemCursor % 5 * 30 + 9, 36 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 55, 40, 0xA39F87, 0);
                            g.setColor(0xDEDAC3);
                            g.fillRect(87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + battleSpeed * 15 - (cursorRow - 2) * 25, 45, 15);
                            drawSmallText(g, "李辞云", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                            drawSmallText(g, "队友", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                        } else {
                            drawImageFrame(g, getCachedImage(94), 82 + itemCursor % 5 * 30 + 9, 36 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 55, 25, 0xA39F87, 0);
                            g.setColor(0xDEDAC3);
                            g.fillRect(87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + battleSpeed * 15 - (cursorRow - 2) * 25, 45, 15);
                            drawSmallText(g, "李辞云", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        }
                    } else {
                        drawImageFrame(g, getCachedImage(94), 82 + itemCursor % 5 * 30 + 9, 36 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 55, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + skillIndex * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "使用", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "卖出", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25 + 30, 13);
                    }
                } else if (item.type == 1) {
                    if (eventType != 28) {
                        drawImageFrame(g, getCachedImage(94), 77 + itemCursor % 5 * 30 + 9, 26 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + skillIndex * 15 - (cursorRow - 2) * 25, 30, 15);
                        if (item.count == 0)
                            drawSmallText(g, "买入", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        else
                            drawSmallText(g, "卖出", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    } else if (item.count == 0) {
                        drawImageFrame(g, getCachedImage(94), 77 + itemCursor % 5 * 30 + 9, 26 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + skillIndex * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "买入", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    } else {
                        drawImageFrame(g, getCachedImage(94), 77 + itemCursor % 5 * 30 + 9, 26 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + skillIndex * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "使用", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    }
                } else if (item.type == 2) {
                    if (soundOn) {
                        drawImageFrame(g, getCachedImage(94), 77 + itemCursor % 5 * 30 + 9, 26 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + skillIndex * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "买入", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    } else if (flags2[1] == 1) {
                        drawImageFrame(g, getCachedImage(94), 77 + itemCursor % 5 * 30 + 9, 26 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + skillIndex * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "买入", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    } else {
                        drawImageFrame(g, getCachedImage(94), 77 + itemCursor % 5 * 30 + 9, 26 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 25, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + skillIndex * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "取消", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                    }
                } else if (item.type == 3) {
                    if (item.count == 0) {
                        drawImageFrame(g, getCachedImage(94), 77 + itemCursor % 5 * 30 + 9, 26 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 40, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + skillIndex * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "买入", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                    } else if (battleAuto) {
                        if (getActiveHero() != null) {
                            drawImageFrame(g, getCachedImage(94), 82 + itemCursor % 5 * 30 + 9, 36 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 55, 40, 0xA39F87, 0);
                            g.setColor(0xDEDAC3);
                            g.fillRect(87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + battleSpeed * 15 - (cursorRow - 2) * 25, 45, 15);
                            drawSmallText(g, "李辞云", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                            drawSmallText(g, "队友", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                        } else {
                            drawImageFrame(g, getCachedImage(94), 82 + itemCursor % 5 * 30 + 9, 36 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 55, 25, 0xA39F87, 0);
                            g.setColor(0xDEDAC3);
                            g.fillRect(87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 + battleSpeed * 15 - (cursorRow - 2) * 25, 45, 15);
                            drawSmallText(g, "李辞云", 87 + itemCursor % 5 * 30 + 9, 41 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        }
                    } else {
                        drawImageFrame(g, getCachedImage(94), 77 + itemCursor % 5 * 30 + 9, 26 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 55, 0xA39F87, 0);
                        g.setColor(0xDEDAC3);
                        g.fillRect(82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + skillIndex * 15 - (cursorRow - 2) * 25, 30, 15);
                        drawSmallText(g, "使用", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "卖出", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                        drawSmallText(g, "取消", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + 30 - (cursorRow - 2) * 25, 13);
                    }
                }
            } else if (itemCursor < categoryItems.size) {
                categoryItems.get(itemCursor);
                drawImageFrame(g, getCachedImage(94), 77 + itemCursor % 5 * 30 + 9, 26 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 40, 55, 0xA39F87, 0);
                g.setColor(0xDEDAC3);
                g.fillRect(82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + skillIndex * 15 - (cursorRow - 2) * 25, 30, 15);
                drawSmallText(g, "使用", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 - (cursorRow - 2) * 25, 13);
                drawSmallText(g, "卖出", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + 15 - (cursorRow - 2) * 25, 13);
                drawSmallText(g, "取消", 82 + itemCursor % 5 * 30 + 9, 31 + itemCursor / 5 * 30 + 9 + 30 - (cursorRow - 2) * 25, 13);
            }

        if (battleFled) {
            int boxHeight = lineHeight * (confirmLabels.length + 1) + 10;
            int boxTop = 120 - boxHeight / 2;
            drawImageFrame(g, null, 0, boxTop, 320, boxHeight, 15393994, 16711552);

            for(int line = 0; line < confirmLabels.length; ++line) {
                int textX = 320 - font.stringWidth(confirmLabels[line]) >> 1;
                drawOutlinedText(g, confirmLabels[line], textX, boxTop + 5 + line * lineHeight);
            }

            drawHomeIcon(g, 2, boxTop + boxHeight - 3);
            drawRightIcon(g, 320, boxTop + boxHeight - 2);
        }
    }

    private void handleFusionInput()
    {
        if(effectUnit != null)
            return;
        
        if(actionDone)
        {
            if(isKeyPressed(64))
            {
                actionDone = false;
                return;
            }
            if(isKeyPressed(176))
            {
                if(money >= confirmIndex)
                {
                    effectUnit = createSprite(120, 0, false);
                    effectUnit.offsetX = 160;
                    effectUnit.offsetY = 120;
                    addMoney(-confirmIndex, false);
                    actionDone = false;
                } else
                {
                    actionDone = false;
                    addMessage("金钱不足");
                }
                return;
            }
            return;
        }
        if(isKeyPressed(64))
        {
            if(actionChosen && activeActor != null && targetActor != null)
                actionChosen = false;
            else
            {
                actionChosen = false;
                activeActor = null;
                targetActor = null;
                actionQueue.clear();
                enterMode((byte)15, 2);
            }
            return;
        }
        if(isKeyPressed(513))
        {
            if(activeActor == null || targetActor == null || !actionChosen)
                actionTarget = actionTarget != 1 ? (byte)1 : (byte)0;
            return;
        }
        if(isKeyPressed(1026))
        {
            if(activeActor == null || targetActor == null || !actionChosen)
                actionTarget = actionTarget != 0 ? (byte)0 : (byte)1;
            return;
        }
        if(isKeyPressed(2056))
        {
            if(activeActor != null && targetActor != null && !actionChosen)
                actionChosen = true;
            return;
        }
        if(isKeyPressed(176))
        {
            if(activeActor == null || targetActor == null || !actionChosen)
            {
                partyCursor = 0;
                actionQueue = filterEligibleHeroes(actionTarget, pets);
                actionChosen = true;
                enterMode((byte)17, 4);
            } else
            {
                actionDone = true;
            }
            return;
        }
        
    }
    
    private void mergeSelectedHeroes()
    {
        ActorState hero = fuseHeroes(activeActor, targetActor);
        ActorState merged = hero;
        applyBuffs(hero);
        for(int i = 0; i < pets.size; i++)
            if(((ActorState)pets.get(i)).equals(activeActor))
                pets.removeAt(i);

        for(int i = 0; i < pets.size; i++)
            if(((ActorState)pets.get(i)).equals(targetActor))
                pets.removeAt(i);

        if((byte)randomInRange(0, 0, 100) < 50)
            merged.side = 0;
        else
            merged.side = 1;
        pets.add(merged);
        attackerUnit = null;
        defenderUnit = null;
        activeActor = null;
        targetActor = null;
        actionQueue.clear();
        addMessage((new StringBuffer(String.valueOf(merged.title))).append("加入队伍").toString());
    }

    private ActorState fuseHeroes(ActorState a, ActorState b)
    {
        ActorState fused = new ActorState();
        int lowerScale = 0;
        if(a.generation == b.generation)
            lowerScale = b.generation;
        else
        if(a.generation > b.generation)
        {
            lowerScale = b.generation;
        } else
        {
            lowerScale = a.generation;
        }     
        if(a.level == b.level){
            if(a.side == 0)
                fused.copyFrom(a);
            else
                fused.copyFrom(b);
        }else if(a.level > b.level){
            fused.copyFrom(a);
        }else{
            fused.copyFrom(b);
        }
        
        if(a.generation == b.generation)
        {
            if(a.side == 0)
            {
                fused.generation = a.generation + 1;
                fused.items = a.items;
                SkillData j = (SkillData)b.items.get(randomInRange(0, 1, b.items.size));
                if(!containsItem(fused.items, j))
                    fused.items.add(j);
            } else
            {
                fused.generation = b.generation + 1;
                fused.items = b.items;
                SkillData j = (SkillData)a.items.get(randomInRange(0, 1, a.items.size));
                if(!containsItem(fused.items, j))
                    fused.items.add(j);
            }
        } else if(a.generation > b.generation)
        {
            fused.generation = a.generation + 1;
            fused.items = a.items;
            SkillData j = (SkillData)b.items.get(randomInRange(0, 1, b.items.size));
            if(!containsItem(fused.items, j))
                fused.items.add(j);
            lowerScale = b.generation;
        } else
        {
            fused.generation = b.generation + 1;
            fused.items = b.items;
            SkillData j = (SkillData)a.items.get(randomInRange(0, 1, a.items.size));
            if(!containsItem(fused.items, j))
                fused.items.add(j);
        }
        if(fused.generation > 5)
            fused.generation = 5;
        damageValue = fused.generation;
        fused.level = (a.level + b.level) / 2;
        try
        {
            fused.exp = 0;
            fused.attack = evaluateExpression(fused, 6, fused.attackGrowth);
            fused.defense = evaluateExpression(fused, 6, fused.defenseGrowth);
            fused.maxHp = evaluateExpression(fused, 6, fused.hpGrowth);
            fused.maxMp = evaluateExpression(fused, 6, fused.mpGrowth);
            fused.critAttack = evaluateExpression(fused, 6, fused.critAttackFormula);
            fused.nextExp = fused.level * 10;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        applyFusionBonus(lowerScale, fused);
        ObjectList buffPool = new ObjectList();
        for(int j = 0; j < a.buffs.size; j++)
            buffPool.add((Quest)a.buffs.get(j));

        for(int j = 0; j < b.buffs.size; j++)
            if(!containsItem(buffPool, (Quest)b.buffs.get(j)))
                buffPool.add((Quest)b.buffs.get(j));

        if(!containsItem(buffPool, questTable[lookupFusionType(a.rank, b.rank)]))
            buffPool.add(questTable[lookupFusionType(a.rank, b.rank)]);
        if(damageValue > 3)
            damageValue = 3;
        while(damageValue > 0)
        {
            if(!buffPool.isEmpty())
            {
                Quest buff = (Quest)buffPool.get(randomInRange(0, 0, buffPool.size));
                buffPool.remove(buff);
                if(!containsItem(fused.buffs, buff))
                    fused.buffs.add(buff);
            }
            damageValue--;
        }

        return fused;
    }

    private static void applyFusionBonus(int i, ActorState a)
    {
    	// the higher the scale of the lower rank hero, the better the bonus
    	if(i != 0)
    	{
    		a.fusionBonus = i;
    		a.maxHp = a.maxHp * (100 + 15 * (a.generation - 2) + (15 * i) / (a.generation - 1)) / 100;
    		a.maxMp = a.maxMp * (100 + 10 * (a.generation - 2) + (10 * i) / (a.generation - 1)) / 100;
    		a.attack = a.attack * (100 + 10 * (a.generation - 2) + (10 * i) / (a.generation - 1)) / 100;
    		a.defense = a.defense * (100 + 6 * (a.generation - 2) + (6 * i) / (a.generation - 1)) / 100;
    	}
    }

    private static ObjectList filterEligibleHeroes(int level, ObjectList fullList)
    {
        ObjectList filtered = new ObjectList();
        for(int i = 0; i < fullList.size; i++)
        {
        	ActorState hero;
            if((hero = (ActorState)fullList.get(i)).side == level && !hero.dead && hero.generation != 5)
                filtered.add(hero);
        }

        return filtered;
    }
    
    public final void handleBattleInput()
    {
    	if(actionChosen && isKeyPressed(64))
    	{
	    	if(talentsOpen)
	    	{
	    		talentsOpen = false;
				slotMenuOpen = false;
				itemIndex = 0;
				skillIndex = 0;
	    		return;
	    	}
	    	if(slotMenuOpen)
	    	{
	    		talentsOpen = false;
				slotMenuOpen = false;
				itemIndex = 0;
				skillIndex = 0;
	    		return;
	    	}
	    	else
	    	{
	    		talentsOpen = false;
				slotMenuOpen = false;
				itemIndex = 0;
				skillIndex = 0;
	    		eventType = 39;
	    		return;
	    	}


    	}
    	if(talentsOpen)
    	{
    		if(isKeyPressed(64))
    		{
    			talentsOpen = false;
				slotMenuOpen = false;
				itemIndex = 0;
				skillIndex = 0;
    			return;
    		}
	    	if(isKeyPressed(513))
	    	{
		    	if(--itemIndex < 0)
					itemIndex = 2;
		    	return;
	    	}
	    	if(isKeyPressed(1026))
	    	{
	    		itemIndex = (byte)((itemIndex + 1) % 3);
	    		return;
	    	}
	    	
    	}
    	else if(slotMenuOpen)
    	{
    		if(isKeyPressed(64))
    		{
    			talentsOpen = false;
				slotMenuOpen = false;
				itemIndex = 0;
				skillIndex = 0;
    			return;
    		}
	    	if(isKeyPressed(260))
	    	{
	    		if(actionChosen) {
			    	if(--skillIndex < 0)
						skillIndex = 2;
		    	} else {
			    	if(((ActorState)pets.get(partyCursor)).dead)
			    		{
					    	if(--skillIndex < 0)
								skillIndex = 2;
					    }else{
					    
					    	if(--skillIndex < 0)
								skillIndex = 3;
					    	}
				}
		    	return;
	    	}
	    	if(isKeyPressed(2056))
	    	{
	    		if(actionChosen) {
	    			skillIndex = (byte)((skillIndex + 1) % 3);
	    		} else {
				if(((ActorState)pets.get(partyCursor)).dead)
					skillIndex = (byte)((skillIndex + 1) % 3);
		    	else
					skillIndex = (byte)((skillIndex + 1) % 4);
		    	}
	    		return;
	    	}
	    	if(isKeyPressed(176))
	    	{
	    		if(actionChosen) {
	    			switch(skillIndex) {
	    				case 0:
	    					talentsOpen = false;
							slotMenuOpen = false;
							itemIndex = 0;
							skillIndex = 0;
	    					if(actionTarget == 0)
	    					{
	    						activeActor = (ActorState) actionQueue.get(partyCursor);
	    						attackerUnit = createSprite(activeActor.battleSprite, 0, false);
	    					}else{
	    						targetActor = (ActorState) actionQueue.get(partyCursor);
	    						defenderUnit = createSprite(targetActor.battleSprite, 0, false);
	    					}
	    					
	    					eventType = 39;
	    					break;
	    				case 1:
	    					talentsOpen = true;
	    					itemIndex = 0;
	    					break;
	    				case 2:
	    					if(((ActorState)pets.get(partyCursor)).kind == 0 || ((ActorState)pets.get(partyCursor)).kind == 1)
	    						showTip("该角色不能解雇");
	    					else
	    					{
	    						pets.removeAt(partyCursor);
	    						slotMenuOpen = false;
	    					}
	    					break;
	    				case 3:
	    					slotMenuOpen = false;
						break;
	    			}
	    		} else if(((ActorState) pets.get(partyCursor)).dead){
	    			switch(skillIndex)
					{
					case 0:
		    			if(eventType == 28) {
		    				battleScreen.clearStatus(1);
							for(int i = 0; i < pets.size; i++)
								if(((ActorState)pets.get(i)).dead)
									((ActorState)pets.get(i)).dead = false;
							BattleScreen.pendingSwap = true;
		    			} else {
							for(int i = 0; i < pets.size; i++)
								if(((ActorState)pets.get(i)).dead)
									((ActorState)pets.get(i)).dead = false;
		    			}
						deployedSlot = -1;
						talentsOpen = false;
						slotMenuOpen = false;
						itemIndex = 0;
						skillIndex = 0;
						break;
					case 1:
						talentsOpen = true;
						itemIndex = 0;
						break;
					case 2:
						slotMenuOpen = false;
						break;
					}
	    		} else {
					switch(skillIndex)
					{
					case 0:
	    			if(eventType == 28) {
	    				battleScreen.clearStatus(1);
	    				if(((ActorState)pets.get(partyCursor)).hp > 0)
		    			{
							for(int i = 0; i < pets.size; i++)
								if(((ActorState)pets.get(i)).dead)
									((ActorState)pets.get(i)).dead = false;
							((ActorState)pets.get(partyCursor)).dead = true;
							BattleScreen.pendingSwap = true;
				    		deployedSlot = partyCursor;
				    	} else {
									addMessage("血量不足无法出战。");
				    				}
	    			} else {
							for(int i = 0; i < pets.size; i++)
								if(((ActorState)pets.get(i)).dead)
									((ActorState)pets.get(i)).dead = false;
							((ActorState)pets.get(partyCursor)).dead = true;
				    		deployedSlot = partyCursor;
	    			}
					talentsOpen = false;
					slotMenuOpen = false;
					itemIndex = 0;
					skillIndex = 0;
					break;
					case 1:
						talentsOpen = true;
						itemIndex = 0;
						break;
					case 2:
						if(((ActorState)pets.get(partyCursor)).kind == 0 || ((ActorState)pets.get(partyCursor)).kind == 1)
							showTip("该角色不能解雇");
						else
						{
							pets.removeAt(partyCursor);
							slotMenuOpen = false;
						}
						break;
					case 3:
						slotMenuOpen = false;
						break;
					}
	    		}
	    		return;
	    	}
    	}
    	else if(slotOfferOpen)
    	{
	    	if(isKeyPressed(64))
	    	{
	    		slotOfferOpen = false;
				return;
	    	}
	    	if(isKeyPressed(176))
			{
	    		if(money >= 2500)
	    		{
	    			partySlots += 5;	    			
	    			money -= 2500;
	    			slotOfferOpen = false;
	    		}else{
					addMessage("金钱不足");
				}
				return;
			}
    	} else {
	    	if(isKeyPressed(64))
	    	{
	    		if(eventType != 28)
			{
				enterMode((byte) 15, 2);
	    		}
				return;
	    	}
	    	if(isKeyPressed(513))
	    	{
		    	if(--partyCursor < (partyCursor+1)/5*5)
					partyCursor += 5;
		    	return;
	    	}
	    	if(isKeyPressed(1026))
	    	{
				partyCursor = (byte)((partyCursor + 1) % 5 + (partyCursor/5*5));
				return;
	    	}
	    	if(isKeyPressed(260))
	    	{
		    	partyCursor -= 5;
				if(partyCursor < 0)
					partyCursor += 45;
				return;
	    	}
	    	if(isKeyPressed(2056))
	    	{
	    		partyCursor += 5;
				if(partyCursor >= 45)
					partyCursor -= 45;
				return;
	    	}
	    	if(isKeyPressed(176))
			{
	    		if(actionChosen) {
	    			if(partyCursor < actionQueue.size)
	    			{
	    				slotMenuOpen = true;
	    				skillIndex = 0;
	    			}
	    		}else{
					if(partyCursor < pets.size)
					{
						slotMenuOpen = true;
						skillIndex = 0;
					}else{
						// an empty slot beyond the unlocked ones offers to unlock more
						if(partySlots != 45 && partyCursor >= partySlots)
						{
							slotOfferOpen = true;
							confirmLabels = wrapText("队友格不够用？开启5个队友格，共需2500金币。使你获得更大空间。是否现在开启？", smallFont, 310, '~');
						}
					}
				}
				return;
			}

    	}
    }

    // Buff index granted for fusing two heroes of the given ranks, -1 if none
    private static int lookupFusionType(int a, int b)
    {
        int i = -1;
        if(a == 1 && b == 2)
            i = 4;
        else
        if(a == 1 && b == 3)
            i = 6;
        else
        if(a == 4 && b == 3)
            i = 7;
        else
        if(a == 2 && b == 3)
            i = 9;
        else
        if(a == 1 && b == 4)
            i = 8;
        else
        if(a == 2 && b == 4)
            i = 5;
        else
        if(b == 1 && a == 2)
            i = 4;
        else
        if(b == 1 && a == 3)
            i = 6;
        else
        if(b == 4 && a == 3)
            i = 7;
        else
        if(b == 2 && a == 3)
            i = 9;
        else
        if(b == 1 && a == 4)
            i = 8;
        else
        if(b == 2 && a == 4)
            i = 5;
        else
        if(a == 2 && b == 2)
            i = 1;
        else
        if(a == 4 && b == 4)
            i = 3;
        else
        if(a == 3 && b == 3)
            i = 2;
        else
        if(a == 1 && b == 1)
            i = 0;
        return i;
    }

    private static void updateSlotStats(Equipment newItem, Equipment oldItem)
    {
        int i = player.hp;
        int j = player.mp;
        if(oldItem != null)
        {
            if(oldItem.slot == 1)
            {
                player.defense -= itemInfos[oldItem.type].defenseBonus;
                player.maxHp -= itemInfos[oldItem.type].hpBonus;
            } else
            if(oldItem.slot == 0)
            {
                player.attack -= itemInfos[oldItem.type].attackBonus;
                player.maxMp -= itemInfos[oldItem.type].mpBonus;
            }
            for(int k = 0; k < equipment.size; k++)
            {
                Equipment item = (Equipment)equipment.get(k);
                if(oldItem.id == item.id)
                    item.equipped = false;
            }
        }
        if(newItem != null)
        {
            if(newItem.slot == 1)
            {
                player.defense += itemInfos[newItem.type].defenseBonus;
                player.maxHp += itemInfos[newItem.type].hpBonus;
            } else
            if(newItem.slot == 0)
            {
                player.attack += itemInfos[newItem.type].attackBonus;
                player.maxMp += itemInfos[newItem.type].mpBonus;
            }
            for(int k = 0; k < equipment.size; k++)
            {
                Equipment item = (Equipment)equipment.get(k);
                if(newItem.id == item.id)
                    item.equipped = true;
            }
        }
        if(i > player.maxHp)
            player.hp = player.maxHp;
        if(j > player.maxMp)
            player.mp = player.maxMp;
    }

    private void drawSaveMenu(Graphics g)
    {
    	drawFramedButton(g, 92, 16, 136, 206, 0xe7cc82, 0);
        drawImageFrame(g, null, 108, 61, 104, 120, 0xc2922e, 0);
        drawImageFrame(g, null, 110, 63, 100, 116, 0xc2922e, 0xe7cc82);

        drawTile(g, 0, getCachedImage(57), 196, 60, 0, 0, 17, 15);
        drawTile(g, 0, getCachedImage(57), 107, 167, 3, 0, 17, 15);
        g.drawImage(getCachedImage(35), 92, 16, 0);
        for(int i = 0; i < GameData.optionLabels.length; i++) 
		{
        	drawPanelWithCorners(g, getCachedImage(98), 119, 70 + i * 27, 80, 25, 0xf5eaac, 0xc2922e);
  
			if(menuTimer == i)
			{
				drawImageFrame(g, null, 123, 74 + i * 27, 72, 17, 0xCFD3C9, 0xc2922e);
				drawSmallText(g, GameData.optionLabels[i], (320 - 15 * GameData.optionLabels[i].length()) / 2 + 2, 77 + i * 27, 13);
			} else {
				drawSmallText(g, GameData.optionLabels[i], (320 - 15 * GameData.optionLabels[i].length()) / 2 + 2, 77 + i * 27, 16);
			}
		}
        if(optionChanged)
        {
            drawImageFrame(g, null, 0, noticeY, 320, noticeHeight, 0xeae4ca, 0xfeff80);
            drawOutlinedText(g, "\u662F\u5426\u4FDD\u5B58\u5E76\u66FF\u6362\u539F\u6709\u5B58\u6863\uFF1F", (320 - smallFont.stringWidth("\u662F\u5426\u4FDD\u5B58\u5E76\u66FF\u6362\u539F\u6709\u5B58\u6863\uFF1F")) / 2, noticeTextY);
        }
        if(optionConfirmed)
        {
            drawImageFrame(g, null, 0, noticeY, 320, noticeHeight, 0xeae4ca, 0xfeff80);
            drawOutlinedText(g, "\u662F\u5426\u8FD4\u56DE\u4E3B\u83DC\u5355?", (320 - smallFont.stringWidth("\u662F\u5426\u8FD4\u56DE\u4E3B\u83DC\u5355?")) / 2, noticeTextY);
        }
    }
    
    private static void drawClippedImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h) {
    	g.setClip(x, y, w, h);
    	g.drawImage(image, x - srcX, y - srcY, 0);
    	g.setClip(0, 0, 320, 240);
    }

    private void updateMenuInput()
    {
    	if(optionChanged || optionConfirmed)
    	{
	    	if(isKeyPressed(64))
	    	{
	    		optionChanged = false;
				optionConfirmed = false;
				return;
	    	}
	    	if(isKeyPressed(176))
			{
				if(optionConfirmed)
				{
					player = null;
					armor = null;
					weapon = null;
							tutorialDone = false;
							inBattle = false;
							textFinished = false;
							heroKind = 4;
							hoverIndex = -1;
							optionConfirmed = false;
							enterMode((byte) 4, 7);
							resetGame();
				}
				if(optionChanged)
				{
					saveGame();
					showTip("保存成功");
					optionChanged = false;
					enterMode((byte) 10, 2);
					return;
				}
			}
    	} else {
	    	if(isKeyPressed(260))
	    	{
		    	if(--menuTimer < 0)
					menuTimer = optionCount - 1;
		    	return;
	    	}
	    	if(isKeyPressed(2056))
	    	{
	    		menuTimer = (byte)((menuTimer + 1) % optionCount);
	    		return;
	    	}
	    	if(isKeyPressed(176))
			{
				if(soundOn)
				{
					if(vibrateOn)
					{
						switch(menuTimer)
						{
						case 0:
							optionChanged = true;
							return;

						case 1:
							enterMode((byte) 7, 4);
							return;
						case 2:
							enterMode((byte) 6, 4);
							return;
						case 3:
							optionConfirmed = true;
							return;
						}
					} else {
						switch(menuTimer)
						{
						case 0:
							optionChanged = true;
							return;
						case 1:
							enterMode((byte) 6, 4);
							return;
						case 2:
							optionConfirmed = true;
							return;
						}
					}
				} else {
					if(vibrateOn)
					{
						switch(menuTimer)
						{
						case 0:
							optionChanged = true;
							return;
						case 1:
							enterMode((byte) 30, 4);
							return;
						case 2:
							enterMode((byte) 7, 4);
							return;
						case 3:
							enterMode((byte) 6, 4);
							return;
						case 4:
							optionConfirmed = true;
							return;
						}
					} else {
						switch(menuTimer)
						{
						case 0:
							optionChanged = true;
							return;
						case 1:
							enterMode((byte) 30, 4);
							return;
						case 2:
							enterMode((byte) 6, 4);
							return;
						case 3:
							optionConfirmed = true;
							return;
						}
					}
				}
				return;
			}
	    	if(isKeyPressed(64))
	    	{
				enterMode((byte) 10, 2);
	    		return;
	    	}
    	}
    }

    private void drawFlash(Graphics g)
    {
        npcIndex++;
        if(npcIndex > 60)
        {
            enterMode((byte)2, 6);
            return;
        }
        fillScreen(g, 0xff9000);
        if(npcIndex >= 30 && npcIndex >= 60)
            fillScreen(g, 0xffffff);
    }
    
    public final void run()
    {
        while(!keyReleased) 
        {
            try
            {
                updateKeyState();
                handleKeys();
                lastFrameTime = System.currentTimeMillis();
                if(npcMoving)
                {
                	updateTransition();
                    continue;
                }

                repaint();
                serviceRepaints();
                long l;
                // sleep for the rest of the frame to hold the frame rate
                if((l = System.currentTimeMillis() - lastFrameTime) < 1000L / frameDelay)
                    try
                    {
                        Thread.sleep(1000L / frameDelay - l);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
            }
            catch(Exception error)
            {
                error.printStackTrace();
            }
        }
        stopSound(musicIndex, true);
        game.exit();
    }

  // 逐行展开绘制图片，展开完成后整幅绘制
  private static void drawScrollingImage(Graphics g, Image img, int x, int y)
  {
    if (boxBorder < boxColor)
    {
      boxBorder += 1;
      for (int i = boxWidth - 1; --i >= 0;)
      {
        drawClippedImage(g, img, x, y + i * boxColor, 0, i * boxColor, img.getWidth(), boxBorder);
      }
    } else
    {
      boxX = -1;
      g.drawImage(img, x, y, 0);
    }
  }

  private static void runCommand(short[] command)
 { 
  if ((Display.getDisplay(game).getCurrent() == Main.screen) && !slotOfferOpen  && !alertShown && messages.isEmpty())
  {
    switch (command[0])
    {
      case 5:
        switch (command[4])
        {
          case 1:
            if (eventPaused)
            {
              showTip(readString(command[2]));
              eventPaused = false;
              return;
            }

            if (tipClosed)
            {
              hideTip();
              advanceCommand();
            }
            return;

          case 2:
            if (eventPaused)
            {
              showScroll(readString(command[2]));
              eventPaused = false;
              return;
            }

            if (scrollDone)
            {
              hideScroll();
              advanceCommand();
            }

            return;

          case 0:
            if (eventPaused)
            {
              openDialog(readString(command[1]), readString(command[2]), command[3]);
              eventPaused = false;
              return;
            }

            if (firstRun)
            {
              closeDialog();
              advanceCommand();
            }
            return;

          default:
            eventPaused = false;
            return;
        }

      case 6:
        if (isKeyPressed(1 << command[1]))
        {
          advanceCommand();
        }
        return;
 
      case 7:
        if (eventPaused)
        {
          startFade(command[1]);
          if (command[1] == 0){
          showBanner(itemNames[levelIndex]);
          }
          eventPaused = false;
          return;
        }
        else if (transitionDone)
        {
          advanceCommand();
        }
        return;
        
      case 8:
        if (eventPaused)
        {
          switch (command[1])
          {
            case 0:
              startFlash(command[2]);
              break;
            case 1:
              startQuake(command[2]);
              break;
            case 2:
              startWait(command[2]);
              break;
          }
          eventPaused = false;
          return;
        }
        switch (command[1])
        {

          case 0:
            if (flashDone)
            {
              stopFlash();
              advanceCommand();
            }
            break;
          case 1:
            if (quakeDone)
            {
              stopQuake();
              advanceCommand();
            }
            return;
          case 2:
            if (waitDone)
            {
              stopWait();
              advanceCommand();
            }
            return;
        }
        return;
        
      case 9:
        if (showTaskUpdate(command[1]))
        {
          advanceCommand();
        }
        return;
        
      case 10:
        advanceCommand();
        dialogPage = command[1];
        dialogCount = command[2];
        return;
        
      case 11:
        textFinished = false;
        advanceCommand();
        setSceneTarget(command[1], command[2], command[3], command[4]);
        return;
        
      case 12:
        if (!confirmPressed)
        {
          int sfxId = command[1];
          if (command[2] == 0)
          {
            stopCurrentSound();
            playSound(sfxId, -1);
          } else
          {
            stopCurrentSound();
          }
        }
        advanceCommand();
        return;
        
      case 13:
        eventUnit = findSprite(command[1]);
        if (eventUnit.kind == -1 || eventUnit.kind == 4)
        {
          eventUnit = playerUnit;
        }
        eventUnit.setFlag(8, command[2] != 0);
        eventUnit.setFlag(16, command[3] == 0);
        advanceCommand();
        return;
        
      case 14:
        if (eventPaused)
        {
          Counters focusSprite;
          if ((focusSprite = findSprite(command[1])).kind == -1 || focusSprite.kind == 4)
          {
            focusSprite = playerUnit;
          }

          setFocus(focusSprite, command[2] == 1);
            
          eventPaused = false;
          tilesLoaded = true;
          return;
        }
        else if (cameraLocked)
        {
          advanceCommand();
        }
        return;
        
      case 15:
        eventUnit = findSprite(command[1]);
        if (eventUnit.kind == -1 || eventUnit.kind == 4)
        {
          eventUnit = playerUnit;
        }
        if (eventPaused)
        {
          eventWaiting = true;
          if (command[3] == 0)
          {
            eventUnit.setActionFlags(command[2], true, true);
          } else
          {
            eventUnit.setActionFlags(command[2], true, false);
          }
          eventPaused = false; 
          return;
        }
        eventWaiting = false;
        advanceCommand();
        
        return;
        
      case 16:
        Counters placedSprite;
        if ((placedSprite = findSprite(command[1])).kind == -1 || placedSprite.kind == 4)
        {
          placedSprite = playerUnit;
        }
        if (eventPaused)
        {
          placedSprite.offsetX = command[2];
          placedSprite.offsetY = command[3];
          placedSprite.groundY = placedSprite.offsetY;
          eventPaused = false;
          return;
        }
        advanceCommand();
        return;
        
      case 17:
        if (eventPaused)
        {
          hoveredUnit = findSprite(command[1]);
          if (hoveredUnit.kind == -1 || hoveredUnit.kind == 4)
          {
            hoveredUnit = playerUnit;
          }
          cursorX = command[2];
          cursorY = command[3];
          hoveredUnit.stance = directionTo(cursorX, cursorY, hoveredUnit);
          hoveredUnit.setAction(hoveredUnit.stance + 4, true);
          cursorVisible = true;
          eventPaused = false;
          return;
        }
        if (!cursorVisible)
        {
          cursorVisible = false;
          hoveredUnit = null;
          advanceCommand();
        }
        return;
        
      case 18:
        if (eventPaused)
        {
          eventWaiting = true;
          eventUnit = findSprite(command[1]);
          if (eventUnit.kind == -1 || eventUnit.kind == 4)
          {
            eventUnit = playerUnit;
          }
          eventUnit.indicator.setFlag(16, false);
          eventUnit.indicator.setAction(command[2], true);
          eventPaused = false;
          return;
        }
        if (eventUnit.indicator.hasFlag(16))
        {
          advanceCommand();
          eventWaiting = false;
        }
        return;
        
      case 19:
        if (eventPaused)
        {
          switch (command[1])
          {
            case 0:
              if (tutorialDone)
              {
                tutorialDone = false;
                inBattle = true;
              }
              break;
            case 1:
              if (!tutorialDone)
              {
                tutorialDone = true;
                inBattle = true;
              }
              break;
          }
          eventPaused = false;
          return;
        }
        if (!inBattle)
        {
          advanceCommand();
        }
        return;
        
      case 20:
        if (eventPaused)
        {
          enableSaveConfirm();
          eventPaused = false;
          return;
        }
        if (!selectionLocked)
        {
          advanceCommand();
        }
        return;
        
      case 21:
        GameCanvas.getInstance().enterMode((byte) 13, 6);
        return;
        
      case 22:
        if (eventPaused)
        {
          showHint(command[1], command[2] == 0, readString(command[3]));
          eventPaused = false;
          return;
        }
        else if (hintPictureClosed)
        {
          advanceCommand();
        }
        return;
        
      case 23:
        advanceCommand();
        savedHeroKind = heroKind;
        cancelPressed = false;
        selectedIndex = playerUnit.offsetX;
        targetIndex = playerUnit.offsetY;
        pathX = new int[spriteCount];
        pathY = new int[spriteCount];
        for (int i = 0; i < spriteCount; i++)
        {
          pathX[i] = spritePool[i].offsetX;
          pathY[i] = spritePool[i].groundY;
        }
        hoverIndex = playerUnit.getRequestedFrame();
        tickCount = command[1];
        frameCount = command[2];
        animFrame = command[3];
        keyCodes = new int[command[3]];
        keyStates = new int[command[3]];
        for (int i = 0; i < keyCodes.length; i++)
        {
          keyCodes[i] = command[4 + i];
        }

        for (int i = 0; i < keyStates.length; i++)
        {
          keyStates[i] = command[6 + i];
        }
        if (confirmPressed)
        {
          settleBattleRewards();
          return;
        }
        if (frameCount == 0)
        {
          playerUnit.attacker.setFlag(16, true);
        }

        Main.screen.enterMode((byte) 28, 7);
        return;
        
      case 24:
        advanceCommand();
        savedHeroKind = heroKind;
        cancelPressed = true;
        selectedIndex = playerUnit.offsetX;
        targetIndex = playerUnit.offsetY;
        pathX = new int[spriteCount];
        pathY = new int[spriteCount];
        for (int i = 0; i < spriteCount; i++)
        {
          pathX[i] = spritePool[i].offsetX;
          pathY[i] = spritePool[i].groundY;
        }
        hoverIndex = playerUnit.getRequestedFrame();
        tickCount = command[1];
        frameCount = command[2];
        animFrame = command[3];
        keyCodes = new int[command[3]];
        keyStates = new int[command[3]];
        for (int i = 0; i < keyCodes.length; i++)
        {
          keyCodes[i] = command[4 + i];
        }

        for (int i = 0; i < keyStates.length; i++)
        {
          keyStates[i] = command[6 + i];
        }
        tipText = readString(command[8]);
        tipIndex = command[9];
        titleText = readString(command[10]);
        subtitleText = readString(command[11]);
        messageIndex = command[12];
        messageText = readString(command[13]);
        promptText = readString(command[14]);
        Main.screen.enterMode((byte) 28, 7);
        return;
        
      case 25:
        addMoney(command[1], true);
        addExp(command[2], true);
        advanceCommand();
        return;
      case 26:
        addSkill(command[1], true);
        advanceCommand();
        return;
      case 27:
        // 队友格已满时先询问是否开启新的队友格
        if (pets.size == partySlots)
        {
          if (!slotOfferDeclined)
          {
            slotOfferOpen = true;
            confirmLabels = wrapText("\u961f\u53cb\u683c\u5df2\u6ee1\uff0c\u65e0\u6cd5\u63a5\u7eb3\u65b0\u961f\u53cb\u3002\u5f00\u542f5\u4e2a\u961f\u53cb\u683c\uff0c\u5171\u97002500\u91d1\u5e01\u3002\u662f\u5426\u5f00\u542f\uff1f",
                font, 310, '~');
            return;
          }
          slotOfferDeclined = false;
          slotOfferOpen = false;
          advanceCommand();
          return;
        }

        addPet(command[1], true, command[2]);
        advanceCommand();
        
        return;
      case 28:
        addEquip(command[1], true);
        advanceCommand();
        return;
      case 29:
        if (eventPaused)
        {
          switch (command[1])
          {
            case 0:
              heroKind = 4;
              break;
            case 1:
              heroKind = 7;
              break;
            case 2:
              heroKind = 8;
              break;
            case 3:
              heroKind = 9;
              break;
            case 4:
              heroKind = 10;
              break;
          }
          if (heroKind != 4)
          {
            for (int i = 0; i < treasures.size; i++)
            {
              Unit treasure;

              if ((treasure = (Unit) treasures.get(i)).alive)
              {
                treasure.alive = false;
              }
            }

            for (int i = 0; i < treasures.size; i++)
            {
              Unit treasure = (Unit) treasures.get(i);
              if (heroKind == (byte) treasure.heroKind)
              {
                heroKind = (byte) treasure.heroKind;
                treasure.alive = true;
              }
            }
          } else
          {
            for (int i = 0; i < treasures.size; i++)
            {
              Unit treasure;

              if ((treasure = (Unit) treasures.get(i)).alive)
              {
                treasure.alive = false;
              }
            }
          }
          
          if (heroKind != playerUnit.kind)
          {
            Counters.ensureHero();
          }
          eventPaused = false;
          return;
        }
        
        advanceCommand();
        return;
        
      case 30:
        if (eventPaused)
        {
          addItemCount(command[1], true, command[2]);
          eventPaused = false;
          return;
        }
        if (tipClosed)
        {
          hideTip();
          advanceCommand();
        }
        return;
        
      case 31:
        if (eventPaused)
        {
          addItem(command[1], true);
          eventPaused = false;
          return;
        }
        if (tipClosed)
        {
          hideTip();
          advanceCommand();
        }
        return;
        
      case 32:
        if (eventPaused)
        {
          GameCanvas.getInstance().loadStage(command[1]);
          eventPaused = false;
          return;
        }
        if (nameEntered)
        {
          advanceCommand();
        }
        return;
        
      case 33:
        advanceCommand();
        return;
        
      case 34:
        advanceCommand();
        Counters wavedSprite;
        if ((wavedSprite = findSprite(command[2])).kind == -1 || wavedSprite.kind == 4)
        {
          wavedSprite = playerUnit;
        }
        if (command[1] == 0)
        {
          wavedSprite.waving = true;
          wavedSprite.wavePeriod = command[3] + command[4];
          try
          {
            shadowImage = Image.createImage(wavedSprite.width, wavedSprite.height);
            shadowGraphics = shadowImage.getGraphics();
            waveEffect = new WaveEffect(shadowImage);
          }
          catch (Exception e1)
          {
            e1.printStackTrace();
          }
          
          wavedSprite.flashTicks = command[4];
          waveEffect.speed = command[5];
          WaveEffect.setSpeedDivisor(command[6]);
          return;
        }
        if (shadowImage != null)
          shadowImage = null;
        if (waveEffect != null)
          waveEffect = null;
        if (shadowGraphics != null)
          shadowGraphics = null;

        wavedSprite.waving = false;
        return;
        
      case 35:
        advanceCommand();
        speakerUnit = createSprite(command[1], 0, false);
        speakerUnit.setAction(command[2], true);
        dialogIndex = command[3];
        speakerUnit.offsetX = 160;
        speakerUnit.offsetY = 120;
        dialogLine = 0;
        dialogActive = true;
        return;
        
      case 36:
        advanceCommand();
        if (command[1] == 0)
        {
          animPlaying = true;
          return;
        }
        animPlaying = false;
        return;
        
      case 37:
        if (eventPaused)
        {
          if (command[1] == 0)
          {
            textVisible = true;
          } else
          {
            textVisible = false;
          }
          textTimer = command[2];
          if (textTimer == 0)
          {
            textOffset = 0;
          } else if (textTimer == 1)
          {
            textOffset = 255;
          }

          eventPaused = false;
          return;
        }
        if (textTimer == 0)
        {
          if (textOffset >= 250)
          {
            advanceCommand();
            return;
          }
        } else if ((textTimer == 1) && (textOffset <= 10))
        {
          advanceCommand();
          return;
        }
        return;
        
      case 38:
        advanceCommand();
        return;
      case 39:
      {
        ActorState pet = (ActorState) pets.get(command[1]);
        pet.items.add(skillTable[command[2]]);
        advanceCommand();
        return;
      }
    }
    return;
	}
	}

  private static int loadScripts(int off)
  {
    if (off == 0)
    {
      off++;
      return off;
    } else
    {
      scriptCount = readByteAt(mapData, off);
      off += 1;
      eventScripts = new short[scriptCount][][];
      eventArgs = new short[scriptCount];
      for (int i = 0; i < eventScripts.length; i++)
      {
        eventArgs[i] = readShortAt(mapData, off);
        off += 2;
        int commandCount = readShortAt(mapData, off);
        off += 2;
        eventScripts[i] = new short[commandCount][];
        for (int k = 0; k < commandCount; k++)
        {
          byte opcode = readByteAt(mapData, off);
          off += 1;
          int length = readByteAt(mapData, off) + 1;
          off += 1;
          eventScripts[i][k] = new short[length];
          eventScripts[i][k][0] = opcode;
          for (int arg = 1; arg < length; arg++)
          {
            eventScripts[i][k][arg] = readShortAt(mapData, off);
            off += 2;
          }

        }

      }

    }
    return off;
  }

  public static void startScript(int id, int spriteIdx)

  {
    eventRunning = true;
    eventIndex = id;
    eventStep = 0;
    eventPaused = true;
    eventTimer = spriteIdx;
  }

  private static void stopScript()

  {
    eventRunning = false;
    eventStep = -1;
    eventIndex = -1;
    eventPaused = false;
    eventTimer = -1;
  }

  public static void stepScript()
  {
	  if(!eventRunning)
	  {
		  return;
	  }
    dispatchCommand(eventScripts[eventIndex][eventStep]);
  }

  private static void dispatchCommand(short[] command)
  {
    int index1 = 0;
    int index2 = 0;
    switch (command[index1])
    {
      case -1:
        advanceCommand();
        return;

      case 0:
        index1 = command[1];
        index2 = command[2];
        switch (command[3])
        {
          case 0:
            flagTable[index1] = computeValue(flagTable[index1], index2, command[4]);
            break;
          case 1:
            flagTable[index1] = computeValue(flagTable[index1], index2, flagTable[command[5]]);
        }
        advanceCommand();
        return;
        
      case 1:
        boolean b2 = false;
        index1 = command[1];
        index2 = command[2];
        switch (command[3])
        {
          case 0:
            b2 = compareValues(flagTable[index1], index2, command[4]);
            break;
          case 1:
            b2 = compareValues(flagTable[index1], index2, flagTable[command[5]]);
            break;
        }
        if (b2)
        {
          advanceCommand();
          return;
        } else
        {
          eventStep = command[command.length - 1];
          advanceCommand();
          return;
        }


      case 2:
        eventStep = command[1];
        advanceCommand();
        return;

      case 3:
        advanceCommand();
        return;

      case 4:
        Counters sprite = findSprite(eventTimer);
        sprite.engage(command[1]);
        return;
      default:
        runCommand(command);
        return;
    }
  }

  // 执行下一条脚本指令，脚本走完则停止
  private static void advanceCommand()
  {
    eventPaused = true;
    eventStep++;
    if (eventStep < eventScripts[eventIndex].length - 1)
    {
      dispatchCommand(eventScripts[eventIndex][eventStep]);
      return;
    }
    stopScript();
  }

  // 按操作码比较两个值
  private static boolean compareValues(int a, int operation, int b)
  {
    switch (operation)
    {
      case 0:
        return a < b;
      case 1:
        return a <= b;
      case 2:
        return a > b;
      case 3:
        return a >= b;
      case 4:
        return a == b;
      case 5:
        return a != b;
    }
    return false;
  }

  private static short computeValue(int a, int type, int b)

  {
    int result = a;
    switch (type)
    {
      case 0:
        result = b;
        break;
      case 1:
        result = a + b;
        break;
      case 2:
        result = a - b;
        break;
      case 3:
        result = a * b;
        break;
      case 4:
        result = a / b;
        break;
      case 5:
        result = a % b;
        break;
      case 6:
        result = a + b;
        break;
      case 7:
        result = Math.abs(b);
        break;
      case 8:
        result = a & b;
        break;
      case 9:
        result = a | b;
        break;
      case 10:
        result = a ^ b;
        break;
      case 11:
        result = ~b;
        break;
      case 12:
        result = a << b;
        break;
      case 13:
        result = a >> b;
        break;
    }

    if (result > 32767)
    {
      throw new NumberFormatException("\u6570\u636e\u6ea2\u51fa");
    }
    return (short) result;
  }

  public final void hideNotify()
  {
    eventSkipped = true;
    if (!keyPressed)
    {
      keyPressed = true;
      resetKeyState();
    }
    stopSound(musicIndex, false);
  }

  public final void showNotify()
  {
    eventSkipped = false;
  }

  public final void enterMode(byte nextState, int flags)
  {
    resetKeyState();
    npcTimer = flags;
    if ((flags & 8) != 0)
    {
      stopCurrentSound();
    }
    npcIndex = 0;
    npcDirection = nextState;
    eventResult = eventType;
    npcVisible = (flags & 1) != 0;
    startTransition();
  }

  private void startTransition()
  {
    npcTalking = false;
    npcMoving = true;
    helpPage = 0;
    helpPageCount = 1;
    if (npcVisible)
    {
      wrapText(tipTexts[randomInRange(0, 0, tipTexts.length)], font, 310, '^');

     getCachedImage(59);
     getCachedImage(60);
     getCachedImage(61);
     getCachedImage(62);
      new Thread()
      {
    	  public final GameCanvas owner;
    	  {
    	    owner = GameCanvas.this;
    	  }
        public final void run()
        {
          while (owner.helpPage != 140)
          {
            owner.helpPage += owner.helpPageCount;
            if (owner.npcTalking)
            {
              if (owner.npcVisible)
              {
                owner.helpPageCount += 10;
                if (owner.helpPageCount > 10)
                {
                  owner.helpPageCount = 10;
                }
              } else
              {
                owner.helpPage = 140;
              }
            }

            if (owner.helpPage > 140)
            {
              owner.helpPage = 140;
            }
            try
            {
              ((Canvas)owner).repaint();
              ((Canvas)owner).serviceRepaints();
              Thread.sleep(30L);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
        }
      }
      .start();
    }
  }
  
  private static void releaseImages()
  {
	  clearCachedImage(59);
	     clearCachedImage(60);
       clearCachedImage(61);
	     clearCachedImage(62);
  }

  private void updateTransition()
  {
    if (!npcTalking)
    {
      if ((npcTimer & 2) != 0)
      {
        handleAction(eventResult);
      }
      if ((npcTimer & 4) != 0)
      {
        handleCommand(npcDirection);
      }
      if (!npcVisible)
      {
        helpPage = 138;
      }
      npcTalking = true;
    }
    if ((npcTalking && (helpPage >= 140)) || !npcVisible)
    {
      npcMoving = false;
      resetKeyState();
      eventType = npcDirection;
      helpPage = 140;
      resetFade();
      releaseImages();
      if ((npcTimer & 0x10) != 0)
      {
        playSound(musicIndex, currentMusic);
      }
    }
  }

	private void drawLoadingBar(Graphics graphics) {
		if (!npcVisible) {
			return;
		}
		fillScreen(graphics, 0);
		graphics.drawImage(getCachedImage(59), 86, 45, 0);
		graphics.setColor(0);
		graphics.fillRect(75, 115, 140, 10);
		graphics.setColor(9912284);
		graphics.fillRect(75, 115, helpPage, 10);
		graphics.drawImage(getCachedImage(60), 60, 103, 0);
        if (helpPage > 16) {
			graphics.drawImage(getCachedImage(61), 59 + helpPage, 116, 0);
		}
		graphics.drawImage(getCachedImage(62), 133, 194, 0);
		graphics.setColor(6868674);
		if (helpPage % 3 == 0) {
			graphics.fillArc(196, 199, 6, 6, 0, 360);
		}
		if (helpPage % 3 == 1) {
			graphics.fillArc(196, 199, 6, 6, 0, 360);
			graphics.fillArc(206, 199, 6, 6, 0, 360);
		}
		if (helpPage % 3 == 2) {
			graphics.fillArc(196, 199, 6, 6, 0, 360);
			graphics.fillArc(206, 199, 6, 6, 0, 360);
			graphics.fillArc(216, 199, 6, 6, 0, 360);
		}
	}
	
    private static void showPopup(final String text, final boolean showBg, final boolean autoCloseFlag, final Image bgImage) {
        helpLines = wrapText(text, font, 320, '^');
        helpTop = helpLines.length * lineHeight;
        helpScroll = (npcDirection == 6 || npcDirection == 5) ? 240 : 240;
        helpLineCount = 0;
        aboutShown = showBg;
        logoImage = bgImage;
        logoShown = autoCloseFlag;
    }

    private static void scrollText() {
        if (eventType == 6 || eventType == 5) {
            if (isKeyHeld(260)) {
                if (helpScroll < 40) {
                    helpScroll += 8;
                }
            } else if (isKeyHeld(2056)) {
                helpScroll -= 8;
                if (helpScroll + helpTop + 240 < 240) {
                    helpScroll = 240;
                }
            } else {
                int bottom = helpScroll + helpTop + 240;
                helpScroll -= 4;
                if (bottom < 240) {
                    helpScroll = 240;
                }
            }
        } else {
            int bottom = helpScroll + helpTop;
            helpScroll -= 2;
            if (bottom < 240) {
                helpScroll += 2;
                if (logoShown && helpLineCount++ > 40) {
                    closePopup();
                }
            }
        }
    }

    private static void closePopup() {
        helpLines = null;
        removeCachedImage(logoImage);
        logoImage = null;
    }

    private static void drawScrollText(Graphics graphics) {
		if (aboutShown) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
		}
		if (logoImage != null) {
			graphics.drawImage(logoImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
		}
    	for (int i = 0; i < helpLines.length; i++) {
			graphics.setColor(0);
            graphics.drawString(helpLines[i], 160, helpScroll + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
    }

    // 解析对话框消息，初始化参数，加载首个字符块
    public static void openDialog(final String title, final String message, final int iconIdx) {
        if (iconIdx != 0) portraitImage = getCachedImage(portraitIds[iconIdx - 1]);
        if (playerUnit != null && playerUnit.getRequestedFrame() >= 4) {
            playerUnit.setAction(playerUnit.getRequestedFrame()-4, true);
        }
        textX = 0;
        textY = randomInRange(0, 1, 2);
        textWrapped = false;
        if (portraitImage != null) {
            boxX = 1;
            boxColor = 6;
            boxWidth = portraitImage.getHeight() / 5; // 单个图标高度
            boxBorder = 0;
            boxHeight = 0;
            boxY = 0;
            boxTimer = 1;
        }
        splashDone = true;
        firstRun = false;
        GameCanvas.splashText = title;
        splashTimer = iconIdx;
        buttonWidth = charWidth * title.length() + 20; // 对话框宽度
        portraitIndex = 5 + (buttonWidth - font.stringWidth(title)) / 2; // 标题X
        inputFields = new String[4];
        inputChars = new char[2][];
        lineIndex = 0;
        lineCount = 0;
        textAuto = false;
        parseColorMarkup(message);
        loadNextChunk();
        if (!inputFields[2].equals("")) { // 分割颜色字符串
            textColors = new int[inputFields[2].length() / 8];
            for (int i = 0; i < textColors.length; ++i) {
                textColors[i] = Integer.parseInt(inputFields[2].substring(2+i * 8, (i+1) * 8), 16);
            }
        }
        resetKeyState();
    }

    private static void closeDialog() {
        splashDone = false;
        firstRun = true;
        splashText = null;
        portraitImage = null;
        if (splashTimer != 0) {
            clearCachedImage(portraitIds[splashTimer - 1]);
        }
        inputFields = null;
        inputChars = null;
        inputText = null;
    }

    // 填充颜色矩形，不透明时直接fillRect，半透明时画成RGB图片
    // (MicroEmulator's drawRGB copies translucent pixels without blending them; its drawImage blends)
    public static final void fillColorRect(Graphics canvasGraphics, int x, int y, int w, int h, int c) {
		if (w > 0 && h > 0) {
			if ((c & ~0xFFFFFF) == 0xFF000000) {
				canvasGraphics.setColor(c);
				canvasGraphics.fillRect(x, y, w, h);
			} else if ((c & ~0xFFFFFF) != 0) {
				int[] rgbData = new int[w * h];
				rgbData[0] = c;
				int i = 1;
				while (i < rgbData.length) {
					int j = i;
					if (i + j > rgbData.length) {
						j = rgbData.length - i;
					}

					System.arraycopy(rgbData, 0, rgbData, i, j);
					i += j;
				}

				canvasGraphics.drawImage(Image.createRGBImage(rgbData, w, h, true), x, y, 0);
			}
		}
	}

    public static void drawImageFrame(Graphics graphics, Image image, int x, int y,
				int width, int height, int fillColor, int borderColor) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		graphics.drawRect(x - 1, y - 1, width + 1,
				height + 1);
		if (image != null) {
			drawTile(graphics, 0, image, x, y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
			drawTile(graphics, 1, image, x + width - image.getWidth() / 2, y, 0, 0,
					image.getWidth() / 2, image.getHeight() / 2);
			drawTile(graphics, 2, image, x,
					y + height + 1 - image.getHeight() / 2, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
			drawTile(graphics, 3, image, x + width - image.getWidth() / 2, y
					+ height + 1 - image.getHeight() / 2, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
		}
	}
	
	private static void drawPanelWithCorners(Graphics canvasGraphics, Image image, int x, int y, int w,
			int h, int fillColor, int borderColor) {
		canvasGraphics.setColor(fillColor);
		canvasGraphics.fillRect(x, y, w, h);
		if (borderColor != -1) {
			canvasGraphics.setColor(0);
			canvasGraphics.drawRect(x, y, w - 1, h - 1);
			canvasGraphics.setColor(borderColor);
			canvasGraphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		}

		drawTile(canvasGraphics, 0, image, x, y, 0, 0, image.getWidth() / 2,
				image.getHeight() / 2);
		drawTile(canvasGraphics, 1, image, x + w - image.getWidth() / 2, y,
				0, 0, image.getWidth() / 2, image.getHeight() / 2);
		drawTile(canvasGraphics, 2, image, x, y + h - image.getHeight() / 2,
				0, 0, image.getWidth() / 2, image.getHeight() / 2);
		drawTile(canvasGraphics, 3, image, x + w - image.getWidth() / 2, y
				+ h - image.getHeight() / 2, 0, 0, image.getWidth() / 2,
				image.getHeight() / 2);
	}

	public static void drawFramedButton(Graphics graphics, int x, int y,
				int w, int h, int topColor, int borderColor) {
		graphics.setColor(topColor);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(borderColor);
		graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
		if (borderColor != -1) {
			graphics.setColor(borderColor);
			graphics.drawRect(x, y, w - 1, h - 1);
		}

		drawTile(graphics, 0, getCachedImage(56), x - 4, y - 5, 0, 0, 26, 25);
		drawTile(graphics, 0, getCachedImage(56), x + w - 22, y + h
				- 20, 3, 0, 26, 25);
	}

	public static void drawRaisedPanel(Graphics graphics, Image image, int x, int y,
				int width, int height, int topColor, int borderColor) {
		graphics.setColor(topColor);
		graphics.fillRect(x + 1, y + 1, width - 1, height - 1);
		if (borderColor != 0xFFFFFFFF) {
			graphics.setColor(0x171402);
			graphics.drawRect(x + 1, y + 1, width - 2,
					height - 2);
			graphics.setColor(0xC4BEAD);
			graphics.drawRect(x + 2, y + 2, width - 4,
					height - 4);
			graphics.setColor(0x171402);
			graphics.drawRect(x + 3, y + 3, width - 6,
					height - 6);
		}
		if (image != null) {
			drawTile(graphics, 0, image, x, y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
			drawTile(graphics, 1, image, x + width - image.getWidth() / 2, y, 0, 0,
					image.getWidth() / 2, image.getHeight() / 2);
			drawTile(graphics, 2, image, x,
					y + height - image.getHeight() / 2, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
			drawTile(graphics, 3, image, x + width - image.getWidth() / 2, y
					+ height - image.getHeight() / 2, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
		}
	}
	
	private static void drawInsetPanel(Graphics graphics, Image image, int x, int y,
				int width, int height, int topColor, int borderColor) {
		graphics.setColor(topColor);
		graphics.fillRect(x, y, width, height);
		if (borderColor != 0xFFFFFFFF) {
			graphics.setColor(0x171402);
			graphics.drawRect(x, y, width, height);
			graphics.setColor(0xC4BEAD);
			graphics.drawRect(x + 1, y + 1, width - 2, height
					- 2);
			graphics.setColor(0x171402);
			graphics.drawRect(x + 2, y + 2, width - 4, height
					- 4);
		}
		if (image != null) {
			drawTile(graphics, 0, image, x, y, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
			drawTile(graphics, 1, image, x + width - image.getWidth() / 2, y, 0, 0,
					image.getWidth() / 2, image.getHeight() / 2);
			drawTile(graphics, 2, image, x,
					y + height - image.getHeight() / 2, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
			drawTile(graphics, 3, image, x + width - image.getWidth() / 2, y
					+ height - image.getHeight() / 2, 0, 0, image.getWidth() / 2, image.getHeight() / 2);
		}
	}

    private static void drawDialog(Graphics graphics, boolean drawAnimation) {
        if (!splashDone) return;
        if (!drawAnimation) {
            if (splashTimer != 0) drawScrollingImage(graphics, portraitImage, 320 - portraitImage.getWidth(), bottomBarY - portraitImage.getHeight() + 5);
            drawInsetPanel(graphics, null, 0, bottomBarY, 320, bottomBarHeight, 0xDFDAC4, 0xFEFF80);
            if (!splashText.equals("提示")) {
                drawRaisedPanel(graphics, getCachedImage(94), 5, buttonY, buttonWidth, buttonHeight, 0xA39F87, 0xFEFF80);
                drawOutlinedText(graphics, splashText, portraitIndex, buttonTextY+2);
            }
            for (int i = 0; i < textLength; ++i) {
                if (inputChars[0][i] == '&') {
                    drawCharColor(graphics, inputChars[1][i], 10 + i % charsPerLine * charWidth,
                                   bottomTextY + i / charsPerLine * lineHeight + 2,
                                   textColors[Integer.parseInt(inputText.substring(i, i+1))]);

                } else {
                    drawCharColor(graphics, inputChars[0][i], 10 + i % charsPerLine * charWidth,
                                   bottomTextY + i / charsPerLine * lineHeight + 2, 0);
                }
            }
            if (textSpeed++ > textCursor && textLength < inputChars[0].length) {
                textLength++;
                textSpeed = 0;
            }
            return;
        }
        if (textY == 0) {
            fillColorRect(graphics, 0, bottomBarY, textX, bottomBarHeight, 0x500C5AFA);
            if (textX >= 320) { textWrapped = true; } else textX += 40;
        } else if (textY == 1) {
            fillColorRect(graphics, 0, 240 - textX, 320, textX, 0x500C5AFA);
            if (textX >= bottomBarHeight) { textWrapped = true; } else textX += 10;
        }
        if (textWrapped) {
            if (splashTimer != 0) drawScrollingImage(graphics, portraitImage, 320 - portraitImage.getWidth(), bottomBarY - portraitImage.getHeight() + 5);
            drawOutlinedText(graphics, splashText, portraitIndex, buttonTextY);
            for (int i = 0; i < textLength; ++i) {
                if (inputChars[0][i] == '&') {
                    drawCharColor(graphics, inputChars[1][i], 10 + i % charsPerLine * charWidth,
                                   bottomTextY + i / charsPerLine * lineHeight + 2,
                                   textColors[Integer.parseInt(inputText.substring(i, i+1))]);

                } else {
                    drawCharColor(graphics, inputChars[0][i], 10 + i % charsPerLine * charWidth,
                                   bottomTextY + i / charsPerLine * lineHeight + 2, 0xFFFFFF);
                }
            }
            if (textSpeed++ > textCursor && textLength < inputChars[0].length) {
                textLength++;
                textSpeed = 0;
            }
        }
    }
    
	private void paintScene(Graphics graphics) {
		renderScreen(graphics);
	}

	
	private void drawTransition(Graphics graphics) {
		graphics.setClip(0, 0, 320, 240);
		switch (boxX) {
		case -1: // 过渡结束，直接绘制
			renderScreen(graphics);
			return;
		case 0: // 竖条逐列展开，条带数=rowCount
			if (boxHeight < boxY) {
				boxHeight += boxAlpha++;
				for (int z = boxWidth; --z >= 0;) {
					graphics.setClip(z * boxY, 0, boxHeight, 240);
					paintScene(graphics);
					graphics.setClip(0, 0, 320, 240);
				}
			} else {
				boxX = -1;
			}
			return;
			
		case 1: // 横条逐行向下展开，条带高=rowHeight，步长递增transitionStepY
			if (splashDone) {
				paintScene(graphics);
				return;
			} else if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				for (int z = boxWidth; --z >= 0;) {
					graphics.setClip(0, z * boxColor, 320, boxBorder);
					paintScene(graphics);
					graphics.setClip(0, 0, 320, 240);
				}
			} else {
				boxX = -1;
			}
			return;
		case 2:// 网格逐块展开，x步长transitionStepX,y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				boxHeight += boxAlpha++;
				for (int z = boxWidth; --z >= 0;) {
					for (int i = boxWidth; --i >= 0;) {
						graphics.setClip(i * boxY, z * boxColor, boxHeight, boxBorder);
						paintScene(graphics);
						graphics.setClip(0, 0, 320, 240);
					}
				}
			} else {
				boxX = -1;
			}
			return;
		case 3:// 同心矩形展开，x步长transitionStepX,y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				boxHeight += boxAlpha++;
				graphics.setClip(160 - boxHeight, 120 - boxBorder, boxHeight << 1, boxBorder << 1);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 4: // 从四边向中间展开，x步长transitionStepX,y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				boxHeight += boxAlpha++;
				graphics.setClip(0, 0, 320, boxBorder);
				paintScene(graphics);

				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(0, 240 - boxBorder, 320, boxBorder);
				paintScene(graphics);

				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(0, boxBorder, boxHeight, 120 - boxBorder << 1);
				paintScene(graphics);

				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(320 - boxHeight, boxBorder, boxHeight, 120 - boxBorder << 1);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 5: // 从左向右展开，x步长transitionStepX
			if (boxHeight < boxY) {
				boxHeight += boxAlpha++;
				graphics.setClip(0, 0, boxHeight, 240);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 6:  // 从右向左展开，x步长transitionStepX
			
			if (boxHeight < boxY) {
				boxHeight += boxAlpha++;
				graphics.setClip(320 - boxHeight, 0, boxHeight, 240);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 7: // 从上向下展开，y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				graphics.setClip(0, 0, 320, boxBorder);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 8: // 从下向上展开，y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				graphics.setClip(0, 240 - boxBorder, 320, boxBorder);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 9: // 同时从上下两端向中间展开，y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				graphics.setClip(0, 0, 320, boxBorder);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(0, 240 - boxBorder, 320, boxBorder);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 10: // 从中线向上下两端展开，y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				graphics.setClip(0, boxColor - boxBorder, 320, boxBorder << 1);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 11: // 同时从左右两端向中间展开，x步长transitionStepX
			if (boxHeight < boxY) {
				boxHeight += boxAlpha++;
				graphics.setClip(0, 0, boxHeight, 240);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(320 - boxHeight, 0, boxHeight, 240);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 12:// 从中线向左右两侧展开，x步长transitionStepX
			if (boxHeight < boxY) {
				boxHeight += boxAlpha++;
				graphics.setClip(boxY-boxHeight, 0, boxHeight << 1, 240);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 13: // 从中线向上下展开，同时上下两块从中间向左右展开，x步长transitionStepX，y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				boxHeight += boxAlpha++;
				graphics.setClip(0, boxColor - boxBorder, 320, boxBorder << 1);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(boxY - boxHeight, 0, boxHeight << 1, boxColor - boxBorder);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(boxY - boxHeight, boxColor + boxBorder, boxHeight << 1, boxColor - boxBorder);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 14: // 从四角向中间展开，x步长transitionStepX,y步长transitionStepY
			if (boxHeight < boxY) {
				boxBorder += boxTimer++;
				boxHeight += boxAlpha++;
				int width = boxHeight;
				graphics.setClip(0, 0, width, boxBorder);
				paintScene(graphics);

				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(0, 240 - boxBorder, width, boxBorder);
				paintScene(graphics);

				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(320 - boxHeight, 0, width, boxBorder);
				paintScene(graphics);

				graphics.setClip(0, 0, 320, 320);
				graphics.setClip(320 - boxHeight, 240 - boxBorder, width, boxBorder);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 15: // 从左下角展开，x步长transitionStepX,y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				boxHeight += boxAlpha++;
				graphics.setClip(0, 240 - boxBorder, boxHeight, boxBorder);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 16: // 以(transitionWidth, rowHeight)为右下角向左上展开，x步长transitionStepX,y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				boxHeight += boxAlpha++;
				graphics.setClip(boxY - boxHeight, boxColor - boxBorder, boxHeight, boxBorder);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 17: // 从左上角展开，x步长transitionStepX,y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				boxHeight += boxAlpha++;
				graphics.setClip(0, 0, boxHeight, boxBorder);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 18: // 从右上角展开，x步长transitionStepX,y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				boxHeight += boxAlpha++;
				graphics.setClip(320 - boxHeight, 0, boxHeight, boxBorder);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				boxX = -1;
			}
			return;
		case 19: // 横条交替从左右两侧展开，条带高=rowHeight，步长transitionStepX
			if (boxHeight < boxY) {
				boxHeight += boxAlpha++;
				for (int z = boxState; --z >= 0;) {
					if ((z & 1) == 0) {
						graphics.setClip(0, z * boxColor, boxHeight, boxColor);
					} else {
						graphics.setClip(320 - boxHeight, z * boxColor, boxHeight, boxColor);
					}
					paintScene(graphics);
					graphics.setClip(0, 0, 320, 240);
				}
			} else {
				boxX = -1;
			}
			return;
		case 20: // 竖条交替从上方和rowHeight处展开，y步长transitionStepY
			if (boxBorder < boxColor) {
				boxBorder += boxTimer++;
				for (int z = boxLines; --z >= 0;) {
					if ((z & 1) == 0) {
						graphics.setClip(z * boxY, 0, boxY, boxBorder);
					} else {
						graphics.setClip(z * boxY, boxColor - boxBorder, boxY, boxBorder);
					}
					paintScene(graphics);
					graphics.setClip(0, 0, 320, 240);
				}
			} else {
				boxX = -1;
			}
			return;
		default:
			break;
		}
	}

	private static void handlePageKey() {
		if (GameCanvas.isKeyPressed(144)) {
			if (GameCanvas.boxX != -1) {
				GameCanvas.boxX = -1;
			}
			if (GameCanvas.textLength < GameCanvas.inputChars[0].length)
				GameCanvas.textLength = GameCanvas.inputChars[0].length;
			else {
				if (GameCanvas.textAuto) {
					GameCanvas.firstRun = true;
					if (GameCanvas.eventType == 28) {
						GameCanvas.closeDialog();
						GameCanvas.tipText = null;
					}
					if (!GameCanvas.eventRunning)
						GameCanvas.closeDialog();
				} else
					GameCanvas.loadNextChunk();
			}
			GameCanvas.resetKeyState();
		}
	}

	private static void parseColorMarkup(String input) {
		StringBuffer textBuf = new StringBuffer(input), colorBuf = new StringBuffer(), separatorBuf = new StringBuffer(),
				colorMap = new StringBuffer(), positionBuf = new StringBuffer();
		int tagCount = 0;
		boolean inTag = false, prevWasSep = false;
		for (int i = 0; i < textBuf.length(); i++) {
			char c = textBuf.charAt(i);
			if (inTag == false && c == '@')
				inTag = true;
			else if (inTag == true && c == '@') {
				inTag = false;
				prevWasSep = false;
				tagCount++;
			} else {
				if (inTag == false) {
					colorBuf.append(c);
					positionBuf.append(c);
					separatorBuf.append('\u6211');
				} else {
					if (c == '0')
						prevWasSep = true;
					if (prevWasSep == true)
						if ((colorMap.length() / 8) == tagCount)
							colorMap.append(c);
						else {
							positionBuf.append(tagCount);
							colorBuf.append('&');
							separatorBuf.append(c);
						}
					else {
						colorMap.append("0xff0000");
						positionBuf.append(tagCount);
						colorBuf.append('&');
						separatorBuf.append(c);
						prevWasSep = true;
					}
				}
			}
		}
		GameCanvas.inputFields[0] = colorBuf.toString();
		GameCanvas.inputFields[1] = separatorBuf.toString();
		GameCanvas.inputFields[2] = colorMap.toString();
		GameCanvas.inputFields[3] = positionBuf.toString();
	}

	private static void loadNextChunk() {
		GameCanvas.textLength = 0;
		GameCanvas.inputChars[0] = new char[GameCanvas.charsPerLine * 2];
		GameCanvas.lineIndex = GameCanvas.lineCount;
		GameCanvas.lineCount = GameCanvas.lineCount + GameCanvas.inputChars[0].length;
		if (GameCanvas.lineCount >= GameCanvas.inputFields[0].length()) {
			GameCanvas.lineCount = GameCanvas.inputFields[0].length();
			GameCanvas.textAuto = true;
		}
		GameCanvas.inputChars[0] = GameCanvas.inputFields[0].substring(GameCanvas.lineIndex, GameCanvas.lineCount).toCharArray();
		GameCanvas.inputChars[1] = GameCanvas.inputFields[1].substring(GameCanvas.lineIndex, GameCanvas.lineCount).toCharArray();
		GameCanvas.inputText = GameCanvas.inputFields[3].substring(GameCanvas.lineIndex, GameCanvas.lineCount);
	}

	private static void drawCharColor(Graphics g, char ch, int x, int y, int color) {
		g.setColor(color);
		g.drawChar(ch, x, y, 20);
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y) {// 画字且有边框
		g.setColor(16777215);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(0);
		g.drawString(text, x, y, 20);
	}

	public static void drawImageRotated(Graphics g, Image img, int x, int y, int angle) {
		switch (angle) {
		case 1:
			angle = 16384;
			break;
		case 2:
			angle = 8192;
			break;
		case 3:
			angle = 180;
			break;
		case 5:
			angle = 270;
			break;
		case 6:
			angle = 90;
			break;
		}
		DirectUtils.getDirectGraphics(g).drawImage(img, x, y, 20, angle);
	}

	private static void drawTitle(Graphics g) {// 画标题
		drawOutlinedText(g, GameCanvas.boxText, GameCanvas.boxTextIndex, GameCanvas.popupTextY);
	}

	private static void showMessage(String msg) {// 显示长信息
		GameCanvas.popupShown = true;
		GameCanvas.popupLines = wrapText(msg, GameCanvas.font, 310, '~');
		GameCanvas.resetKeyState();
	}

	private static void hideMessage() {
		GameCanvas.popupShown = false;
		GameCanvas.popupLines = null;
		messages.removeAt(0);
	}

	private static void drawMessage(Graphics g) {// 画长信息
		int h = GameCanvas.lineHeight * (GameCanvas.popupLines.length + 1) + 10, y = 120 - h / 2;

		drawImageFrame(g, null, 0, y, 320, h, 15393994, 16711552);
		for (int i = 0; i < GameCanvas.popupLines.length; ++i) {
			int x = (320 - GameCanvas.font.stringWidth(GameCanvas.popupLines[i])) >> 1;
			drawOutlinedText(g, GameCanvas.popupLines[i], x, y + 5 + i * GameCanvas.lineHeight);
		}
		String prompt = "按确认键继续";
		drawOutlinedText(g, prompt, (320 - GameCanvas.font.stringWidth(prompt)) >> 1,
				y + 5 + GameCanvas.popupLines.length * GameCanvas.lineHeight);
	}

	private static void updateMessage() {
		if (GameCanvas.isKeyPressed(144)) {
			GameCanvas.hideMessage();
			GameCanvas.resetKeyState();
		}
	}

	public static void showTip(String msg) {
		GameCanvas.alertShown = true;
		GameCanvas.alertText = msg;
		GameCanvas.tipClosed = false;
		GameCanvas.alertTimer = 0;
		GameCanvas.tipX = (320 - GameCanvas.font.stringWidth(msg)) / 2;
		GameCanvas.resetKeyState();
	}

	private static void hideTip() {// 隐藏信息提示
		GameCanvas.alertShown = false;
		GameCanvas.alertText = null;
		GameCanvas.tipClosed = true;
		GameCanvas.alertTimer = 0;
	}

	private static void drawTip(Graphics g) {// 画信息提示
		drawImageFrame(g, null, 0, noticeY, 320, noticeHeight, 15393994, 16711552);
		drawOutlinedText(g, GameCanvas.alertText, GameCanvas.tipX, noticeTextY);
	}

	private static void updateTip() {// 实现每帧更新
		if (GameCanvas.isKeyPressed(144)) {
			GameCanvas.resetKeyState();
			GameCanvas.hideTip();
		} else if (GameCanvas.alertTimer++ > 30)
			GameCanvas.hideTip();
	}

	private static void showBanner(String msg) {// 显示横幅提示
		GameCanvas.noticeShown = true;
		GameCanvas.noticeText = msg;
		GameCanvas.noticeTimer = 0;
		GameCanvas.bannerX = (320 - GameCanvas.font.stringWidth(msg)) / 2;
		GameCanvas.resetKeyState();
	}

	private static void hideBanner() {// 关闭横幅提示
		GameCanvas.noticeShown = false;
		GameCanvas.noticeText = null;
		GameCanvas.noticeTimer = 0;
	}

	private static void drawBanner(Graphics g) {// 画横幅提示
		drawRaisedPanel(g, getCachedImage(94), bannerX - 10, 0, font.stringWidth(noticeText) + 20, buttonHeight, 10723207, 16711552);
		drawOutlinedText(g, GameCanvas.noticeText, GameCanvas.bannerX, 5);
		if (GameCanvas.noticeTimer++ > 45)
			GameCanvas.hideBanner();
	}

	private static void showScroll(String text) {// 显示滚动字幕
		GameCanvas.scrollLines = wrapText(text, GameCanvas.font, 294, '^');
		GameCanvas.scrollTextY = 240 - GameCanvas.scrollLines.length * (GameCanvas.lineHeight + 2) >> 1;
		GameCanvas.scrollHeight = GameCanvas.scrollLines.length * (GameCanvas.lineHeight + 2);
		GameCanvas.scrollLineCount = GameCanvas.scrollLines.length;
		GameCanvas.scrollRevealed = 0;
		GameCanvas.scrollShown = true;
		GameCanvas.scrollDone = false;
		GameCanvas.resetKeyState();
	}

	private static void hideScroll() {// 隐藏滚动字幕
		GameCanvas.scrollShown = false;
		GameCanvas.scrollDone = true;
		GameCanvas.scrollRevealed = 0;
		GameCanvas.scrollLines = null;
		GameCanvas.scrollTextY = 0;
	}

	private static void drawScroll(Graphics g) {// 画滚动字幕
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(16777215);
		g.setClip(0, GameCanvas.scrollTextY, 320, GameCanvas.scrollRevealed);
		for (int i = 0; i < GameCanvas.scrollLineCount; ++i) {
			g.drawString(GameCanvas.scrollLines[i], 12, GameCanvas.scrollTextY + i * (GameCanvas.lineHeight + 2), 0);
		}
		g.setClip(0, 0, 320, 240);
	}

	private static void updateScroll() {// 检查确认按键
		if (GameCanvas.isKeyPressed(144)) {
			if (GameCanvas.scrollRevealed < GameCanvas.scrollHeight)
				GameCanvas.scrollRevealed = GameCanvas.scrollHeight;
			else
				GameCanvas.scrollDone = true;
			GameCanvas.resetKeyState();
		} else if (GameCanvas.scrollRevealed < GameCanvas.scrollHeight)
			GameCanvas.scrollRevealed++;
	}

	private static void showHint(int imageIndex, boolean hasText, String text) {// 显示过场图提示信息
		GameCanvas.hintPictureShown = true;
		GameCanvas.hintPictureTick = 0;
		GameCanvas.hintPictureClosed = false;
		if (imageIndex != -1) {
			GameCanvas.hintImage = null;
			try {
				GameCanvas.hintImage = Image.createImage("/hint" + imageIndex + ".png");
			} catch (IOException e) {
			}
			if (GameCanvas.hintImage != null) {
				GameCanvas.hintImageX = 320 - GameCanvas.hintImage.getWidth() >> 1;
				GameCanvas.hintImageY = 240 - GameCanvas.hintImage.getHeight() >> 1;
			}
		}
		GameCanvas.hintHasText = hasText;
		if (GameCanvas.hintHasText) {
			GameCanvas.hintLines = wrapText(text, GameCanvas.font, 294, '^');
			if (GameCanvas.hintImage != null)
				GameCanvas.hintTextY = GameCanvas.hintImageY + GameCanvas.hintImage.getHeight() + 5;
			else
				GameCanvas.hintTextY = 240 - GameCanvas.hintLines.length * (GameCanvas.lineHeight + 2) >> 1;
		}
	}

	private static void hideHint() {// 隐藏过场图
		if (GameCanvas.transitionStep >= 10)
			GameCanvas.transitionStep = 0;
		GameCanvas.hintImage = null;
		GameCanvas.hintTextY = 0;
		GameCanvas.hintImageX = 0;
		GameCanvas.hintImageY = 0;
		GameCanvas.hintLines = null;
		GameCanvas.hintPictureClosed = true;
		GameCanvas.hintPictureShown = false;
		if (GameCanvas.eventType == 14) {
			GameCanvas.player = null;
			GameCanvas.tutorialDone = false;
			GameCanvas.inBattle = false;
			GameCanvas.textFinished = false;
			GameCanvas.getInstance().enterMode((byte) 4, 6);
		}
	}

	private static void drawHint(Graphics g) {// 过场图
		fillScreen(g, 0);
		if (GameCanvas.hintImage != null)
			g.drawImage(GameCanvas.hintImage, GameCanvas.hintImageX, GameCanvas.hintImageY, 20);
		if (GameCanvas.hintHasText) {
			g.setColor(16777215);
			for (int i = 0; i < GameCanvas.hintLines.length; ++i) {
				g.drawString(GameCanvas.hintLines[i], 10, GameCanvas.hintTextY + i * (GameCanvas.lineHeight + 2), 20);
			}
		}
		GameCanvas.hintPictureTick++;
		if (GameCanvas.hintPictureTick > 60)
			GameCanvas.hideHint();
	}

	private static void updateHint() {
		if (GameCanvas.hintPictureTick > 20 && GameCanvas.isKeyPressed(144))
			GameCanvas.hideHint();
	}

	private static void resetFade() {// 设置过场效果为默认状态
		GameCanvas.transitionType = -1;
		GameCanvas.transitionStep = 0;
		GameCanvas.transitionRunning = true;
		GameCanvas.transitionDone = false;
	}

	private static void startFade(int type) {// 开始过场
		if (type == 0)
			blackedOut = false;
		GameCanvas.transitionType = type;
		GameCanvas.transitionStep = 10;
		if (type % 2 == 1)
			GameCanvas.transitionStep = 0;
		GameCanvas.transitionRunning = true;
		GameCanvas.transitionDone = false;
	}

	private static void updateFade() {
		if (GameCanvas.transitionRunning)
			if (GameCanvas.transitionType % 2 == 1) {
				GameCanvas.transitionStep++;
				if (GameCanvas.transitionStep >= 10) {
					GameCanvas.transitionDone = true;
					GameCanvas.transitionRunning = false;
					GameCanvas.transitionStep = 10;
					blackedOut = true;
				}
			} else {
				GameCanvas.transitionStep--;
				if (GameCanvas.transitionStep < 0) {
					GameCanvas.transitionDone = true;
					GameCanvas.transitionRunning = false;
					GameCanvas.transitionStep = 0;
				}
			}
	}

	private static void drawFade(Graphics g) {// 画过场
		if (GameCanvas.transitionType == -1)
			return;
		g.setColor(0);
		int progress = Math.min(GameCanvas.transitionStep * 65536 / 10, 65536);
		if (!GameCanvas.transitionDone)
			for (int row = 0; row < 20; ++row)
				for (int column = 0; column < 15; ++column) {
					int x = 320 * column / 15, y = 240 * row / 20, bw = 320 * (column + 1) / 15 - x,
							bh = 240 * (row + 1) / 20 - y, rowProg = 2 * progress * (row * column) / 64;
					g.fillRect(x + 0, y + 0, bw * Math.min(progress + rowProg, 65536) / 65536,
							bh * Math.min(progress + rowProg, 65536) / 65536);
				}
		else if (GameCanvas.transitionType % 2 == 1)
			g.fillRect(0, 0, 320, 240);
	}

	private static void startFlash(int duration) {// 开始闪屏效果
		GameCanvas.flashing = true;
		GameCanvas.flashDone = false;
		GameCanvas.flashTick = 0;
		GameCanvas.flashDuration = duration;
	}

	private static void stopFlash() {// 停止闪屏效果
		GameCanvas.flashing = false;
		GameCanvas.flashDone = true;
		GameCanvas.flashTick = -1;
		GameCanvas.flashDuration = -1;
	}

	private static void drawFlashOverlay(Graphics g) {// 画闪屏效果
		if (GameCanvas.flashTick % 2 != 0) {
			g.setColor(16777215);
			g.fillRect(0, 0, 320, 240);
		}
		if (GameCanvas.flashTick++ > GameCanvas.flashDuration)
			GameCanvas.flashDone = true;
	}

	private static void startWait(int duration) {
		GameCanvas.waiting = true;
		GameCanvas.waitDone = false;
		GameCanvas.waitTick = 0;
		GameCanvas.waitDuration = duration;
	}

	private static void stopWait() {
		GameCanvas.waiting = false;
		GameCanvas.waitDone = true;
		GameCanvas.waitTick = -1;
		GameCanvas.waitDuration = -1;
	}

	private static void updateWait() {// 检查等待时间
		if (GameCanvas.waitTick++ > GameCanvas.waitDuration)
			GameCanvas.waitDone = true;
	}

	public static void startQuake(int maxTick) {// 开始昏迷效果
		GameCanvas.quaking = true;
		GameCanvas.quakeDone = false;
		GameCanvas.quakeTick = 0;
		GameCanvas.quakeDuration = maxTick;
	}

	public static void stopQuake() {// 停止眩晕效果
		GameCanvas.quaking = false;
		GameCanvas.quakeDone = true;
		GameCanvas.quakeTick = -1;
		GameCanvas.quakeDuration = -1;
	}

	private static void drawQuake(Graphics g) {// 画昏迷效果
		g.translate(GameCanvas.quakeOffsetsX[GameCanvas.quakeTick % 2], GameCanvas.quakeOffsetsY[GameCanvas.quakeTick % 2]);
		if (GameCanvas.quakeTick++ > GameCanvas.quakeDuration) {
			GameCanvas.quakeDone = true;
			g.translate(0, 0);
		}
	}

	private static boolean showTaskUpdate(int taskIndex) {
		playerName = npcTable[taskIndex].value;
		showTip("任务更新,0键查看。");
		return true;
	}

	private static void setSceneTarget(int target, int startX, int startY, int frame) {
		GameCanvas.levelIndex = target;
		GameCanvas.selectedIndex = startX;
		GameCanvas.targetIndex = startY;
		GameCanvas.hoverIndex = frame;
		Main.screen.enterMode((byte) 10, 7);
	}

	public static boolean addItem(int index, boolean showNotice) {
		int reserved = 0;
		if (armor != null)
			reserved++;
		if (weapon != null)
			reserved++;
		if (inventory.count + equipment.size - reserved < 20) {
			if (showNotice)
				showTip(new StringBuffer("获得").append(itemInfos[index].label).toString());
			Equipment item;
			(item = itemInfos[index].copy()).type = (short) index;
			item.slot = itemInfos[index].slot;
			++playTime;
			item.id = playTime;
			equipment.add(item);
		}
		if (inventory.count + equipment.size - reserved == 20) {
			addMessage("背包已满。");
		}
		return true;
	}

	public static boolean addItemCount(int index, boolean showNotice, int count) {
		boolean found = false;
		try {
			if (showNotice)
				showTip(new StringBuffer("获得").append(new Item(index).name).append("×").append(String.valueOf(count))
						.toString());
			inventory.addItemById(index);
			if (inventory.findById(index) != null) {
				inventory.findById(index).count += count;
				if (inventory.findById(index).count > 999)
					inventory.findById(index).count = 999;
			}
			found = true;
		} catch (Exception e) {
			logMessage("该物品不存在");
		}
		return found;
	}

	private static void addExp(int exp, boolean showNotice) {
		if (flags2[4] == 1) {
			exp *= 2;
		}
		if (showNotice && exp != 0)
			addMessage(new StringBuffer("获得经验").append(exp).toString());
		boolean playerLeveled = false;
		boolean heroLeveled = false;
		if (GameCanvas.player != null) {
			GameCanvas.player.exp += exp;
			while (GameCanvas.player.exp >= GameCanvas.player.nextExp) {
				GameCanvas.player.exp = GameCanvas.player.exp - GameCanvas.player.nextExp;
				grantLevels(0, 1);
				playerLeveled = true;
			}
		}
		if (getActiveHero() != null) {
			getActiveHero().exp += exp;
			while (getActiveHero().exp >= getActiveHero().nextExp) {
				getActiveHero().exp = getActiveHero().exp - getActiveHero().nextExp;
				grantLevels(1, 1);
				heroLeveled = true;
			}
		}
		if (playerLeveled && GameCanvas.player.exp < GameCanvas.player.nextExp)
			addMessage(new StringBuffer("李辞云等级提升到").append(GameCanvas.player.level).toString());
		if (heroLeveled)
			addMessage(
					new StringBuffer(String.valueOf(getActiveHero().title)).append("等级提升到").append(getActiveHero().level).toString());
	}

	public static void addMoney(int money, boolean showNotice) {
		GameCanvas.money += money;
		if (GameCanvas.money > 9999999)
			GameCanvas.money = 9999999;
		if (GameCanvas.money < 0)
			GameCanvas.money = 0;
		if (showNotice && money != 0)
			addMessage(new StringBuffer("获得金钱").append(money).toString());
	}

	private static void addEquip(int index, boolean showNotice) {
		Unit equip = unitTable[index];
		if (treasures.size == 0) {
			int factor = 2, lv = equip.level;
			while (lv > 1) {
				factor = factor * 2;
				lv--;
			}
			equip.nextExp = 10 * factor;
			treasures.add(equip);
			if (showNotice)
				addMessage(new StringBuffer("获得").append(equip.title).toString());
		} else if (GameCanvas.containsItem(treasures, equip) == false) {
			int factor = 2, lv = equip.level;
			while (lv > 1) {
				factor = factor * 2;
				lv--;
			}
			equip.nextExp = 10 * factor;
			treasures.add(equip);
			if (showNotice)
				addMessage(new StringBuffer("获得").append(equip.title).toString());
		} else if (showNotice)
			GameCanvas.addMessage(new StringBuffer("已经存在").append(equip.title).toString());
	}

	private static void addSkill(int index, boolean showNotice) {
		SkillData skill = GameCanvas.skillTable[index];
		if (GameCanvas.player.skills.size == 0) {
			GameCanvas.player.skills.add(skill);
			if (showNotice)
				GameCanvas.addMessage(new StringBuffer("获得").append(skill.name).toString());
		} else if (GameCanvas.containsItem(GameCanvas.player.skills, skill) == false) {
			GameCanvas.player.skills.add(skill);
			if (showNotice)
				GameCanvas.addMessage(new StringBuffer("获得").append(skill.name).toString());
		} else if (showNotice)
			GameCanvas.addMessage(new StringBuffer("已经存在").append(skill.name).toString());
	}

	public static void addPet(int index, boolean showNotice, int petLevel) {
		try {
			ActorState hero;
			(hero = new ActorState()).copyFrom(GameCanvas.actorTable[index]);
			hero.level = petLevel;
			hero.attack = evaluateExpression(hero, 6, hero.attackGrowth);
			hero.defense = evaluateExpression(hero, 6, hero.defenseGrowth);
			hero.maxHp = evaluateExpression(hero, 6, hero.hpGrowth);
			hero.maxMp = evaluateExpression(hero, 6, hero.mpGrowth);
			hero.critAttack = evaluateExpression(hero, 6, hero.critAttackFormula);
			hero.nextExp = hero.level * 10;
			hero.items.clear();
			hero.items.add(GameCanvas.skillTable[0]);
			hero.items.add(GameCanvas.skillTable[hero.skill.kind]);
			hero.buffs.clear();
			hero.buffs.add(GameCanvas.questTable[hero.talent.kind]);
			applyBuffs(hero);
			if ((byte) randomInRange(0, 0, 100) < 50)
				hero.side = 0;
			else
				hero.side = 1;
			hero.queueOrder = pets.size;
			if (pets.isEmpty() && cancelPressed)
				hero.dead = true;
			pets.add(hero);
			if (!showNotice)
				return;
			GameCanvas.addMessage(new StringBuffer(String.valueOf(hero.title)).append("加入队伍").toString());
		} catch (Exception e) {
			logMessage(new StringBuffer(String.valueOf(e.toString())).append("添加宠物").toString());
		}
	}

	private static void applyBuffs(ActorState hero) {
		for (int i = 0; i < hero.buffs.size; ++i)
			try {
				Quest buff;
				switch ((buff = (Quest) hero.buffs.get(i)).kind) {
				case 0:
					hero.maxHp += evaluateExpression(hero, 6, questTable[buff.kind].formula);
					break;
				case 1:
					hero.maxMp += evaluateExpression(hero, 6, questTable[buff.kind].formula);
					break;
				case 2:
					hero.attack += evaluateExpression(hero, 6, questTable[buff.kind].formula);
					break;
				case 3:
					evaluateExpression(hero, 6, questTable[buff.kind].formula);
					break;
				case 4:
					hero.hpRegen = evaluateExpression(hero, 6, questTable[buff.kind].formula);
					break;
				case 9:
					hero.critAttack += evaluateExpression(hero, 6, questTable[buff.kind].formula);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		hero.baseHp = hero.maxHp;
		hero.baseMp = hero.maxMp;
	}

	private static boolean containsItem(ObjectList list, Object target) {
		boolean found = false;
		for (int i = 0; i < list.size; i++)
			if (list.get(i).equals(target))
				found = true;
		return found;
	}

	private static void setMenuReady() {
		nameEntered = true;
	}

	private void loadStage(int index) {
		GameCanvas.categoryItems.clear();
		this.nameChoices = wrapText(eventTable[index].itemIds, GameCanvas.font, GameCanvas.font.stringWidth("00"), ',');
		GameCanvas.namePos = this.nameChoices.length;
		this.nameParts = wrapText(eventTable[index].equipmentIds, GameCanvas.font, GameCanvas.font.stringWidth("00"), ',');
		for (int i = 0; i < this.nameChoices.length; i++)
			GameCanvas.categoryItems.add(GameCanvas.itemTable[Integer.parseInt(this.nameChoices[i])]);
		for (int i = 0; i < this.nameParts.length; i++)
			GameCanvas.categoryItems.add(GameCanvas.itemInfos[Integer.parseInt(this.nameParts[i])]);
		GameCanvas.itemCursor = 0;
		GameCanvas.nameEditing = true;
		GameCanvas.nameEntered = false;
		this.enterMode((byte) 19, 4);
		GameCanvas.resetKeyState();
	}

	private void finishStage() {
		setMenuReady();
		this.enterMode((byte) 10, 2);
		GameCanvas.resetKeyState();
	}

	private void onFinishKey() {
		if (GameCanvas.isKeyPressed(64)) {
			this.finishStage();
			GameCanvas.resetKeyState();
		}
	}

	// Sets the bonus that matches the unit's kind, scaled by its level.
	private static void applyUnitBonus(Unit unit) {
		if (unit != null) {
			switch (unit.id) {
				case 0:
					unit.attackBonus = unit.level * 4;
					return;
				case 1:
					unit.defenseBonus = unit.level * 2;
					return;
				case 2:
					unit.speedBonus = unit.level * 2;
					return;
				case 3:
					unit.mpRegen = unit.level * 4;
					break;
				default:
					break;
			}
		}
	}

	private static void initPlayerState(int kind, String name, int level) {
		switch (kind) {
			case 4:
			case 7:
			case 8:
			case 9:
			case 10:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
				if (player == null) {
					player = new PlayerCharacter();
					player.exp = 0;
					addSkill(0, false);
					addSkill(1, false);
					addSkill(2, false);
					addSkill(3, false);
				}

				player.level = level;
				player.nextExp = player.level * 10;
				if (kind == 4) {
					player.spriteId = 18;
				} else if (kind == 7) {
					player.spriteId = 19;
				} else if (kind == 8) {
					player.spriteId = 20;
				} else if (kind == 9) {
					player.spriteId = 21;
				} else if (kind == 10) {
					player.spriteId = 22;
				} else {
					player.spriteId = kind;
				}

				try {
					player.attack = evaluateExpression(player, 5, mapTable[0].attackGrowth);
					player.defense = evaluateExpression(player, 5, mapTable[0].defenseGrowth);
					player.maxMp = evaluateExpression(player, 5, mapTable[0].mpGrowth);
					player.maxHp = evaluateExpression(player, 5, mapTable[0].hpGrowth);
					evaluateExpression(player, 5, mapTable[0].critAttackGrowth);
					player.critRate = mapTable[0].critRate;
				} catch (Exception e) {
					e.printStackTrace();
				}

				player.mp = player.maxMp;
				player.hp = player.maxHp;
				player.name = name;
				break;
			default:
				break;
		}
	}

	public static void grantLevels(int type, int amount) {
		if (type == 0) {
			player.level += amount;
			player.nextExp = player.level * 10;
			try {
				player.attack = evaluateExpression(player, 5, mapTable[0].attackGrowth);
				player.defense = evaluateExpression(player, 5, mapTable[0].defenseGrowth);
				player.maxMp = evaluateExpression(player, 5, mapTable[0].mpGrowth);
				player.maxHp = evaluateExpression(player, 5, mapTable[0].hpGrowth);
				evaluateExpression(player, 5, mapTable[0].critAttackGrowth);
				player.critRate = mapTable[0].critRate;
				updateSlotStats(armor, null);
				updateSlotStats(weapon, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			player.mp = player.maxMp;
			player.hp = player.maxHp;
			if (player.level == 99) {
				addMessage(new StringBuffer(String.valueOf(player.name))
						.append("\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7").toString());
				return;
			}
		} else {
			if (type == 1) {
				for (int i = 0; i < pets.size; i++) {
					ActorState state;
					if ((state = (ActorState) pets.get(i)).dead) {
						state.level += amount;
						state.nextExp = state.level * 10;

						try {
							state.attack = evaluateExpression(state, 6, state.attackGrowth);
							state.defense = evaluateExpression(state, 6, state.defenseGrowth);
							state.maxHp = evaluateExpression(state, 6, state.hpGrowth);
							state.maxMp = evaluateExpression(state, 6, state.mpGrowth);
							state.critAttack = evaluateExpression(state, 6, state.critAttackFormula);
							state.nextExp = state.level * 10;
							applyBuffs(state);
							applyFusionBonus(state.fusionBonus, state);
							state.hp = state.maxHp;
							state.mp = state.maxMp;
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (state.level == 99) {
							addMessage(new StringBuffer(String.valueOf(state.title))
									.append("\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7").toString());
						}
					}
				}
				return;
			}
			if (type == 2) {
				for (int i = 0; i < treasures.size; i++) {
					Unit unit;
					if ((unit = (Unit) treasures.get(i)).alive) {
						unit.level += amount;
						int remaining = unit.level;
						int factor = 2;
						for (; remaining > 1; remaining--) {
							factor *= 2;
						}

						unit.nextExp = 10 * factor;
						if (unit.level == 99) {
							addMessage(new StringBuffer(String.valueOf(unit.title))
									.append("\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7").toString());
						}
					}
				}
				return;
			}
		}
	}

	private static void resetGame() {
		animPaused = false;
		textVisible = false;
		closeDialog();
		resetScroll();
		prepareBackground();
		resetAnimState();
		resetGroupData();
		clearAnimCache();
		resetSpriteFlags();
		releaseTiles();
		unloadLevel();
		System.gc();
	}

	private void openSaveScreen() {
		int[][] stats = null;
		if (frameCount == 0) {
			stats = new int[keyCodes.length][4];

			for (int i = 0; i < stats.length; i++) {
				ActorData actor;
				(actor = actorTable[keyCodes[i]]).level = keyStates[i];
				stats[i][0] = actor.kind;
				stats[i][1] = actor.level;
				stats[i][2] = actor.battleSprite;
				stats[i][3] = actor.tier;
			}
		} else {
			stats = new int[keyCodes.length][4];

			for (int i = 0; i < stats.length; i++) {
				ActorData actor;
				(actor = actorTable[keyCodes[i]]).level = keyStates[i];
				stats[i][0] = actor.kind;
				stats[i][1] = actor.level;
				stats[i][2] = actor.battleSprite;
				stats[i][3] = actor.tier;
			}
		}

		animIndex = 0;
		animTimer = 0;
		battleScreen = new BattleScreen(cancelPressed);
		battleScreen.start(this, tickCount, stats, frameCount);
	}

	private void handleKeys() {
		if (keyPressed) {
			if (isKeyPressed(64)) {
				keyPressed = false;
				playSound(musicIndex, currentMusic);
				return;
			}
		} else if (promptShown) {
			if (isKeyPressed(64)) {
				promptShown = false;
				playSound(musicIndex, currentMusic);
				clearCachedImage(75);
				clearCachedImage(76);
				clearCachedImage(79);
				return;
			}
			if (isKeyPressed(32)) {
				promptAnswered = false;
				openWebsite();
				clearCachedImage(75);
				clearCachedImage(76);
				clearCachedImage(79);
				return;
			}
		} else if (promptAnswered) {
			if (isKeyPressed(64)) {
				keyReleased = true;
				promptAnswered = false;
				playSound(musicIndex, currentMusic);
				clearCachedImage(75);
				clearCachedImage(77);
				clearCachedImage(64);
				return;
			}
			if (isKeyPressed(32)) {
				promptAnswered = false;
				openWebsite();
				clearCachedImage(75);
				clearCachedImage(77);
				clearCachedImage(64);
				return;
			}
		} else {
			if (alertShown) {
				updateTip();
				return;
			}
			if (popupShown) {
				updateMessage();
				return;
			}
			if (selectionLocked) {
				handleSaveResult();
				return;
			}
			if (hintPictureShown) {
				updateHint();
				return;
			}
			if (saveDone) {
				return;
			}
			if (!npcMoving && !waiting && !splashDone) {
				if (slotOfferOpen) {
					if (isKeyPressed(64)) {
						if (!eventRunning) {
							slotOfferOpen = false;
							return;
						}
						slotOfferOpen = false;
						slotOfferDeclined = true;
						return;
					}
					if (isKeyPressed(32)) {
						if (money >= 2500) {
							partySlots += 5;
							money -= 2500;
							slotOfferOpen = false;
							return;
						}
						addMessage("\u91d1\u94b1\u4e0d\u8db3");
						return;
					}
				} else if (!systemMenuOpen) {
					switch (eventType) {
						case 1:
							return;
						case 2:
							if (isKeyPressed(32)) {
								enterMode((byte) 4, 7);
								soundPlaying = true;
								return;
							}
							if (isKeyPressed(64)) {
								enterMode((byte) 4, 7);
								soundPlaying = false;
								return;
							}
							break;
						case 3:
							return;
						case 4:
							handleStartKeys();
							return;
						case 5:
						case 6:
							if (isKeyPressed(64)) {
								enterMode(eventResult, 2);
								return;
							}
							break;
						case 7:
							toggleSound();
							return;
						case 9:
							if (isKeyPressed(32)) {
								promptAnswered = true;
								return;
							}
							if (isKeyPressed(64)) {
								enterMode(eventResult, 2);
								return;
							}
							break;
						case 10:
							handleMenuInput();
							return;
						case 13:
						case 14:
							if (isKeyPressed(176)) {
								player = null;
								tutorialDone = false;
								inBattle = false;
								textFinished = false;
								enterMode((byte) 4, 6);
								resetGame();
								return;
							}
							break;
						case 15:
							handleCategoryMenuKeys();
							return;
						case 16:
							handleEquipKeys();
							return;
						case 17:
							handleBattleInput();
							return;
						case 18:
							handleItemKeys();
							return;
						case 19:
							handleMainKeys();
							return;
						case 25:
							updateMenuInput();
							return;
						case 26:
							handleOptionKeys();
							break;
						case 27:
							onFinishKey();
							return;
						case 28:
							if (!splashDone) {
								battleScreen.handleInput();
								return;
							}
							break;
						case 30:
							return;
						case 39:
							handleFusionInput();
							return;
						case 100:
							updateIntro();
							return;
						default:
							break;
					}
				}
			}
		}
	}

	private void openWebsite() {
		try {
			Main.app.platformRequest("http://wap.portal.example");
			keyReleased = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void renderScreen(Graphics g) {
		g.setFont(font);

		if (npcMoving) {
			drawLoadingBar(g);
		} else if (promptShown) {
			fillScreen(g, 0);
			g.drawImage(getCachedImage(75), 52, 12, 0);
			g.drawImage(getCachedImage(79), 0, 212, 0);
			g.drawImage(getCachedImage(76), 262, 212, 0);
		} else if (promptAnswered) {
			fillScreen(g, 0);
			g.drawImage(getCachedImage(75), 52, 12, 0);
			g.drawImage(getCachedImage(77), 0, 212, 0);
			g.drawImage(getCachedImage(64), 262, 212, 0);
		} else if (keyPressed) {
			fillScreen(g, 0);
			drawImageFrame(g, null, 0, 0, 320, 240, 15393994, 16711552);
			g.setColor(0);
			g.drawString("\u6682\u505c",
					(320 - g.getFont().stringWidth("\u6682\u505c")) >> 1,
					120, 20);
			drawRightIcon(g, 320, 240);
		} else if (selectionLocked) {
			paintWorld(g);
			drawSaveDialog(g);
		} else {
			if (!messages.isEmpty() && boxX == -1 && !popupShown) {
				showMessage(((Message) messages.get(0)).text);
			}

			switch (eventType) {
				case 1:
					drawFlash(g);
					break;
				case 2:
					fillScreen(g, 0);
					g.setColor(0x00ffffff);
					g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f",
							(320 - g.getFont().stringWidth("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f")) >> 1,
							120, 20);
					drawHomeIcon(g, 0, 240);
					drawRightIcon(g, 320, 240);
					break;
				case 3:
					drawHeader(g);
					break;
				case 4:
					drawStartMenu(g);
					break;
				case 5:
				case 6:
					fillScreen(g, 0);
					g.setColor(0);
					drawImageFrame(g, null, 0, 0, 320, 240, 15393994, 16711552);
					scrollText();
					if (eventType == 6) {
						drawTile(g, 4, getCachedImage(52), 114, 10, 0, 0, 91, 112 / mainMenuItems.length);
					} else if (eventType == 5) {
						drawTile(g, 5, getCachedImage(52), 114, 10, 0, 0, 91, 112 / mainMenuItems.length);
					}

					g.setClip(0, 40, 320, 240);
					drawScrollText(g);
					g.setClip(0, 0, 320, 240);
					drawRightIcon(g, 320 - 3, 240 - 5);
					break;
				case 7:
					drawSoundMenu(g);
					drawHomeIcon(g, 3, 240 - 5);
					drawRightIcon(g, 320 - 3, 240 - 5);
					break;
				case 9:
					drawExitConfirm(g);
					break;
				case 10:
					updateActors();
					paintWorld(g);
					if (textVisible) {
						int base = 0;
						fillColorRect(g, 0, 0, 320, 240, 0 | (textOffset << 24));
						if (textTimer == 0) {
							textOffset += 10;
						} else if (textTimer == 1) {
							textOffset -= 10;
						}
					}
					if (noticeShown) {
						drawBanner(g);
					}
					if (modeChanged) {
						drawFramedButton(g, 40, 16, 240, 208, 12893869, 0);
						drawOutlinedText(g, "\u83b7\u5f97\u5956\u52b1",
								(320 - font.stringWidth("\u83b7\u5f97\u5956\u52b1")) / 2, 26);
						drawRewardText(g, 72, 26);
						drawOutlinedText(g, "\u6309\u786e\u8ba4\u952e\u7ee7\u7eed",
								(320 - font.stringWidth("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed")) / 2, 214 - lineHeight);
					}
					break;
				case 13:
					fillScreen(g, 0);
					g.drawImage(getCachedImage(41), 160, 120, Graphics.HCENTER | Graphics.VCENTER);
					drawOutlinedText(g, "\u6309\u786e\u8ba4\u952e\u7ee7\u7eed",
							320 - g.getFont().stringWidth("\u6309\u786e\u8ba4\u952e\u7ee7\u7eed") >> 1,
							240 - 2 * lineHeight);
					drawHomeIcon(g, 0, 240);
					break;
				case 15:
					paintWorld(g);
					drawTitleMenu(g);
					if (messages.isEmpty() && !slotOfferOpen && !systemMenuOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 16:
					paintWorld(g);
					drawStatusPanel(g, 176);
					if (messages.isEmpty() && !slotOfferOpen && !systemMenuOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 17:
					paintWorld(g);
					if (actionChosen) {
						drawPartyPanel(g, 176, actionQueue);
					} else {
						drawPartyPanel(g, 176, pets);
					}
					if (messages.isEmpty() && !slotOfferOpen && !systemMenuOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 18:
					paintWorld(g);
					drawPartyScreen(g, 176);
					if (messages.isEmpty() && !slotOfferOpen && !systemMenuOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 19:
					paintWorld(g);
					drawItemPanel(g, 176);
					if (messages.isEmpty() && !slotOfferOpen && !systemMenuOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 25:
					paintWorld(g);
					drawSaveMenu(g);
					if (messages.isEmpty() && !slotOfferOpen && !systemMenuOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 27:
					paintWorld(g);
					drawTitleMenu(g);
					break;
				case 28:
					if (battleScreen != null) {
						battleScreen.paint(g);
					}
					break;
				case 30:
					if (messages.isEmpty() && !slotOfferOpen && !systemMenuOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 39:
					paintWorld(g);
					drawWeddingScreen(g, 176);
					if (messages.isEmpty() && !slotOfferOpen && !systemMenuOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 100:
					drawIntro(g);
					break;
				default:
					break;
			}
		}

		if (!keyPressed) {
			if (!categoryOpen) {
				if (transitionRunning) {
					updateFade();
					drawFade(g);
				}
				if (blackedOut && !npcMoving) {
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
				}
				if (splashDone) {
					handlePageKey();
					drawDialog(g, false);
				}
				if (scrollShown) {
					updateScroll();
					drawScroll(g);
				}
				if (hintPictureShown) {
					drawHint(g);
				}
				if (flashing) {
					drawFlashOverlay(g);
				}
				if (saveExists) {
					drawMenu(g);
				}
			}

			if (alertShown) {
				drawTip(g);
			}

			if (slotOfferOpen && confirmLabels != null) {
				int boxHeight = lineHeight * (confirmLabels.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawImageFrame(g, null, 0, boxTop, 320, boxHeight, 15393994, 16711552);

				for (int line = 0; line < confirmLabels.length; line++) {
					int textX = 320 - font.stringWidth(confirmLabels[line]) >> 1;
					drawOutlinedText(g, confirmLabels[line], textX, boxTop + 5 + line * lineHeight);
				}

				drawHomeIcon(g, 2, boxTop + boxHeight - 3);
				drawRightIcon(g, 320, boxTop + boxHeight - 2);
			}

			if (systemMenuOpen && confirmLabels != null) {
				int boxHeight = lineHeight * (confirmLabels.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawImageFrame(g, null, 0, boxTop, 320, boxHeight, 15393994, 16711552);

				for (int line = 0; line < confirmLabels.length; line++) {
					int textX = 320 - font.stringWidth(confirmLabels[line]) >> 1;
					drawOutlinedText(g, confirmLabels[line], textX, boxTop + 5 + line * lineHeight);
				}

				drawHomeIcon(g, 2, boxTop + boxHeight - 3);
				drawRightIcon(g, 320, boxTop + boxHeight - 2);
			}

			if (popupShown) {
				drawMessage(g);
			}

			if (boxVisible) {
				drawTitle(g);
			}

			if (dialogActive) {
				fillScreen(g, 0);
				speakerUnit.paint(g, speakerUnit.offsetX, speakerUnit.offsetY,
						false, false, false);
				speakerUnit.update();
				dialogLine++;
				if (speakerUnit.finished && dialogLine > dialogIndex) {
					dialogActive = false;
				}
			}
		}
	}

	public final void paint(Graphics g) {
		if (quaking) {
			drawQuake(g);
		}
		applyShake(g);
		if (waiting) {
			updateWait();
		}
		drawTransition(g);
	}

	private static void drawSoundMenu(Graphics g) {
		drawImageFrame(g, null, 0, 0, 320, 240, 15393994, 16711552);
		drawTile(g, 3, getCachedImage(52), 114, 10, 0, 0, 91, 112 / mainMenuItems.length);
		g.setColor(0);
		g.drawString("\u58f0\u97f3:", (320 - g.getFont().stringWidth("\u58f0\u97f3:") >> 1), 120, 20);
		if (soundPlaying) {
			g.drawString("\u5f00",
					(320 - g.getFont().stringWidth("\u58f0\u97f3:") >> 1) + font.stringWidth("\u58f0\u97f3:"),
					120, 20);
		} else {
			g.drawString("\u5173",
					(320 - g.getFont().stringWidth("\u58f0\u97f3:") >> 1) + font.stringWidth("\u58f0\u97f3:"),
					120, 20);
		}
	}

	private void toggleSound() {
		if (!isKeyPressed(260) && !isKeyPressed(2056) && !isKeyPressed(513) && !isKeyPressed(1026)) {
			if (isKeyPressed(64)) {
				enterMode(eventResult, 2);
			} else if (isKeyPressed(176)) {
				soundPlaying = !soundPlaying;
				if (soundPlaying) {
					if (musicIndex == -1) {
						musicIndex = 0;
					}

					stopCurrentSound();
					playSound(musicIndex, currentMusic);
				} else {
					stopCurrentSound();
				}
			}
		}
	}

	// Offsets the whole frame by a step of the current shake pattern.
	private void applyShake(Graphics g) {
		if (shakeRepeats != 0) {
			byte dx = 0;
			byte dy = 0;
			byte[] offsets = new byte[]{-4, 4, -2, 2, -1, 1};
			switch (shakeType) {
				case 1:
					dx = offsets[shakeTick];
					break;
				case 2:
					offsets = new byte[]{-4, 4, -2, 2, -1, 1};
					dy = offsets[shakeTick];
					break;
				case 3:
					offsets = new byte[]{1, -1, -1, 0, 0, 0};
					dx = offsets[shakeTick];
					dy = offsets[shakeTick];
					break;
				case 4:
					offsets = new byte[]{1, -1};
					break;
				case 5:
					offsets = new byte[2];
					offsets[0] = 1;
					break;
				default:
					break;
			}

			g.translate(dx, dy);
			if (shakeTick++ > offsets.length - 2) {
				shakeTick = 0;
				if (shakeRepeats != -1) {
					--shakeRepeats;
					if (shakeRepeats == 0) {
						shakeRepeats = 0;
					}
				}

				g.translate(0, 0);
			}
		}
	}

	private static void drawExitConfirm(Graphics g) {
		fillScreen(g, 0);
		drawImageFrame(g, null, 0, 0, 320, 240, 15393994, 16711552);
		g.setColor(0);
		g.drawString("\u786e\u8ba4\u9000\u51fa\uff1f",
				(320 - g.getFont().stringWidth("\u786e\u8ba4\u9000\u51fa\uff1f")) >> 1,
				120, 20);
		drawHomeIcon(g, 0, 240);
		drawRightIcon(g, 320, 240);
	}

	// Builds an alpha image in which every pixel containing all bits of the mask is reduced to the mask.
	public static Image tintImage(Image image, int mask) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] rawData = new int[width * height];
		image.getRGB(rawData, 0, width, 0, 0, width, height);
		try {
			for (int i = 0; i < rawData.length; i++) {
				if ((rawData[i] & mask) == mask) {
					rawData[i] &= mask;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		shadowImage = Image.createRGBImage(rawData, width, height, true);
		return shadowImage;
	}

    private static void drawTitleMenu(Graphics g) {
        drawFramedButton(g, 92, 16, 136, 208, 15191170, 0);
        drawImageFrame(g, null, 108, 41, 104, 150, 12751406, 0);
        drawImageFrame(g, null, 110, 43, 100, 146, 12751406, 15191170);
        drawTile(g, 0, getCachedImage(57), 196, 40, 0, 0, 17, 15);
        drawTile(g, 0, getCachedImage(57), 107, 177, 3, 0, 17, 15);
        g.drawImage(getCachedImage(35), 92, 16, 0);
        for (int i = 0; i < categoryLabels.length; i++) {
            drawPanelWithCorners(g, getCachedImage(98), 119, 65 + i * 27, 80, 25, 16116396, 12751406);
            if (categoryCursor == i) {
                drawImageFrame(g, null, 123, 69 + i * 27, 72, 17, 13620169, 12751406);
                drawSmallText(g, categoryLabels[i], (320 - 15 * categoryLabels[i].length()) / 2 + 2, 71 + i * 27, 13);
            } else
                drawSmallText(g, categoryLabels[i], (320 - 15 * categoryLabels[i].length()) / 2 + 2, 71 + i * 27, 16);
        }
    }

    public static void drawSmallText(Graphics g, String s, int x, int y, int color) {
        for (int i = 0; i < s.length(); i++)
            try {
                FontRenderer.drawGlyph(smallGlyph(s.substring(i, i + 1)), g, 12, x + i * 15 + 1, y, color);
                FontRenderer.drawGlyph(smallGlyph(s.substring(i, i + 1)), g, 12, x + i * 15, y, color);
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("\u5b57\u5e93\u4e2d\u627e\u4e0d\u5230\uff1a" + s.substring(i, i + 1));
            }
    }

    public static void drawLargeText(Graphics g, String s, int x, int y, int color) {
        for (int i = 0; i < s.length(); i++)
            try {
                FontRenderer.drawGlyph(largeGlyph(s.substring(i, i + 1)), g, 16, x + i * 20 + 1, y, color);
                FontRenderer.drawGlyph(largeGlyph(s.substring(i, i + 1)), g, 16, x + i * 20, y, color);
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("\u5b57\u5e93\u4e2d\u627e\u4e0d\u5230\uff1a" + s.substring(i, i + 1));
            }
    }

    private static void drawScaledText(Graphics g, String s, int x, int y, int color, int charGap) {
        for (int i = 0; i < s.length(); i++)
            try {
                FontRenderer.drawGlyph(largeGlyph(s.substring(i, i + 1)), g, 16, x + i * charGap + 1, y + 1, 13);
                FontRenderer.drawGlyph(largeGlyph(s.substring(i, i + 1)), g, 16, x + i * charGap, y, color);
            } catch (Exception e) {
                e.printStackTrace();
                logMessage("\u5b57\u5e93\u4e2d\u627e\u4e0d\u5230\uff1a" + s.substring(i, i + 1));
            }
    }

    private void handleCategoryMenuKeys() {
        if (isKeyPressed(260)) {
            if (--categoryCursor < 0)
                categoryCursor = categoryCount - 1;
        } else if (isKeyPressed(2056)) {
            categoryCursor = (byte) ((categoryCursor + 1) % categoryCount);
        } else if (isKeyPressed(176)) {
            handleMenuAction(categoryCursor);
        } else if (isKeyPressed(64))
            enterMode((byte) 10, 2);
    }

    private static boolean moveActorToTarget() {
        hoveredUnit.updatePosition();
        switch (hoveredUnit.stance) {
            case 2:
                if (hoveredUnit.offsetY > cursorY) {
                    hoveredUnit.offsetY -= 4;
                    if (hoveredUnit.offsetY < cursorY) {
                        hoveredUnit.offsetY = cursorY;
                        hoveredUnit.groundY = hoveredUnit.offsetY;
                    }
                } else if (hoveredUnit.offsetY < cursorY) {
                    hoveredUnit.offsetY += 4;
                    if (hoveredUnit.offsetY > cursorY) {
                        hoveredUnit.offsetY = cursorY;
                        hoveredUnit.groundY = hoveredUnit.offsetY;
                    }
                }
                if (hoveredUnit.offsetX < cursorX)
                    hoveredUnit.offsetX = cursorX;
                break;
            case 3:
                if (hoveredUnit.offsetY > cursorY) {
                    hoveredUnit.offsetY -= 4;
                    if (hoveredUnit.offsetY < cursorY) {
                        hoveredUnit.offsetY = cursorY;
                        hoveredUnit.groundY = hoveredUnit.offsetY;
                    }
                } else if (hoveredUnit.offsetY < cursorY) {
                    hoveredUnit.offsetY += 4;
                    if (hoveredUnit.offsetY > cursorY) {
                        hoveredUnit.offsetY = cursorY;
                        hoveredUnit.groundY = hoveredUnit.offsetY;
                    }
                }
                if (hoveredUnit.offsetX > cursorX)
                    hoveredUnit.offsetX = cursorX;
                break;
            case 0:
                if (hoveredUnit.offsetX > cursorX) {
                    hoveredUnit.offsetX -= 4;
                    if (hoveredUnit.offsetX < cursorX)
                        hoveredUnit.offsetX = cursorX;
                } else if (hoveredUnit.offsetX < cursorX) {
                    hoveredUnit.offsetX += 4;
                    if (hoveredUnit.offsetX > cursorX)
                        hoveredUnit.offsetX = cursorX;
                }
                if (hoveredUnit.offsetY < cursorY) {
                    hoveredUnit.offsetY = cursorY;
                    hoveredUnit.groundY = hoveredUnit.offsetY;
                }
                break;
            case 1:
                if (hoveredUnit.offsetX > cursorX) {
                    hoveredUnit.offsetX -= 4;
                    if (hoveredUnit.offsetX < cursorX)
                        hoveredUnit.offsetX = cursorX;
                } else if (hoveredUnit.offsetX < cursorX) {
                    hoveredUnit.offsetX += 4;
                    if (hoveredUnit.offsetX > cursorX)
                        hoveredUnit.offsetX = cursorX;
                }
                if (hoveredUnit.offsetY > cursorY) {
                    hoveredUnit.offsetY = cursorY;
                    hoveredUnit.groundY = hoveredUnit.offsetY;
                }
                break;
        }
        if (hoveredUnit.offsetX == cursorX && hoveredUnit.offsetY == cursorY) {
            hoveredUnit.groundY = hoveredUnit.offsetY;
            hoveredUnit.setAction(hoveredUnit.getRequestedFrame() - 4, true);
            return true;
        }
        return false;
    }

    // Direction along the dominant axis from the unit to (x1, y1): 0 up, 1 down, 2 left, 3 right.
    private static int directionTo(int x1, int y1, Counters mc) {
        int direction = -1;
        if (y1 >= mc.offsetY && x1 >= mc.offsetX) {
            if (y1 - mc.offsetY > x1 - mc.offsetX) {
                direction = 1;
            } else {
                direction = 3;
            }
        } else if (y1 <= mc.offsetY && x1 <= mc.offsetX) {
            if (mc.offsetY - y1 > mc.offsetX - x1) {
                direction = 0;
            } else {
                direction = 2;
            }
        } else if (y1 <= mc.offsetY && x1 >= mc.offsetX) {
            if (mc.offsetY - y1 > x1 - mc.offsetX) {
                direction = 0;
            } else {
                direction = 3;
            }
        } else if (y1 >= mc.offsetY && x1 <= mc.offsetX)
            if (y1 - mc.offsetY > mc.offsetX - x1) {
                direction = 1;
            } else {
                direction = 2;
            }
        return direction;
    }

    // Same as above, measured from (x2, y2).
    private static int directionTo(int x1, int y1, int x2, int y2) {
        int direction = -1;
        if (y1 >= y2 && x1 >= x2) {
            if (y1 - y2 > x1 - x2) {
                direction = 1;
            } else {
                direction = 3;
            }
        } else if (y1 <= y2 && x1 <= x2) {
            if (y2 - y1 > x2 - x1) {
                direction = 0;
            } else {
                direction = 2;
            }
        } else if (y1 <= y2 && x1 >= x2) {
            if (y2 - y1 > x1 - x2) {
                direction = 0;
            } else {
                direction = 3;
            }
        } else if (y1 >= y2 && x1 <= x2)
            if (y1 - y2 > x2 - x1) {
                direction = 1;
            } else {
                direction = 2;
            }
        return direction;
    }

    private void drawStatusPanel(Graphics g, int width) {
        drawFramedButton(g, 72, 16, 176, 218, 15191170, 0);
        drawImageFrame(g, getCachedImage(94), 80, 31, 90, 90, 10723207, 0);
        drawImageFrame(g, null, 127, 129, width - 70, 6, 10723207, -1);
        g.setColor(16773120);
        g.fillRect(127, 129, player.exp * (width - 70) / player.nextExp, 6);
        g.setColor(10723207);
        g.fillRect(178, 100, 50, 20);
        for (int i = 0; i < 2; i++)
            g.drawImage(getCachedImage(150), 182 + i * 25, 101, 0);
        if (weapon != null)
            g.drawImage(getCachedImage(equipmentIcons[(itemInfos[weapon.type]).icon]), 183, 102, 0);
        if (armor != null)
            g.drawImage(getCachedImage(equipmentIcons[(itemInfos[armor.type]).icon]), 208, 102, 0);
        drawSelectionFrame(g, 182, 101, cursorMode, 25, 0);
        drawTile(g, 0, getCachedImage(157), 172, 106, 0, 0, 5, 7);
        drawTile(g, 0, getCachedImage(157), 230, 106, 2, 0, 5, 7);
        g.setColor(10723207);
        g.fillRect(80, 141, width - 16, 40);
        g.fillRect(80, 183, width - 16, lineHeight);
        g.setClip(80, 183, width - 16, lineHeight);
        scrollingTexts[0].drawScrolling(g, "\u5de6\u53f3\u952e\u9009\u62e9\u88c5\u5907,\u786e\u8ba4\u952e\u66f4\u6362\u88c5\u5907\u3002", 82, 183, font, width - 16, lineHeight / lineHeight);
        g.setClip(0, 0, 320, 240);
        drawSmallText(g, "\u7b49\u7ea7", 177, 61, 13);
        drawNumber(g, getCachedImage(20), String.valueOf(player.level), "0123456789/+", 207, 62, 6, 9, 0, 0, String.valueOf(player.level).length());
        drawSmallText(g, "\u88c5\u5907", 177, 81, 13);
        drawSmallText(g, "\u7ecf\u9a8c", 82, 126, 13);
        drawNumber(g, getCachedImage(20), String.valueOf(player.exp) + "/" + String.valueOf(player.nextExp), "0123456789/+", 132, 126, 6, 9, 0, 0, (String.valueOf(player.exp) + "/" + String.valueOf(player.nextExp)).length());
        drawSmallText(g, "\u751f\u547d", 82, 146, 9);
        drawSmallText(g, "\u9b54\u529b", 82, 166, 10);
        g.setColor(0);
        g.drawRect(112, 148, 50, 10);
        g.setColor(16711937);
        g.fillRect(112, 148, player.hp * 50 / player.maxHp, 10);
        g.setColor(0);
        g.drawRect(112, 168, 40, 10);
        g.setColor(37119);
        g.fillRect(112, 168, player.mp * 40 / player.maxMp, 10);
        drawSmallText(g, "\u653b\u51fb", 172, 146, 1);
        drawNumber(g, getCachedImage(20), String.valueOf(player.totalAttack(findActiveTreasure())), "0123456789/+", 202, 147, 6, 9, 0, 0, String.valueOf(player.totalAttack(findActiveTreasure())).length());
        drawSmallText(g, "\u9632\u5fa1", 172, 166, 1);
        drawNumber(g, getCachedImage(20), String.valueOf(player.totalDefense(findActiveTreasure())), "0123456789/+", 202, 167, 6, 9, 0, 0, String.valueOf(player.totalDefense(findActiveTreasure())).length());
        drawNumber(g, getCachedImage(20), String.valueOf(player.hp) + "/" + String.valueOf(player.maxHp), "0123456789/+", 112, 146, 6, 9, 0, 0, (String.valueOf(player.hp) + "/" + String.valueOf(player.maxHp)).length());
        drawNumber(g, getCachedImage(20), String.valueOf(player.mp) + "/" + String.valueOf(player.maxMp), "0123456789/+", 112, 166, 6, 9, 0, 0, (String.valueOf(player.mp) + "/" + String.valueOf(player.maxMp)).length());
        drawSmallText(g, "\u91d1\u5e01", 152, 208, 15);
        drawNumber(g, getCachedImage(20), String.valueOf(money), "0123456789/+", 182, 209, 6, 9, 0, 0, String.valueOf(money).length());
        (findActorByType(heroKind)).paintFrame(g, 127, 101, 7, false, false, false);
        g.setColor(10723207);
        g.fillRect(178, 31, 60, 23);
        drawLargeText(g, "\u674e\u8f9e\u4e91", 182, 34, 1);
    }

    public final void drawPartyPanel(Graphics g, int width, ObjectList party) {
        int col;
        drawFramedButton(g, 72, 16, 176, 208, 15191170, 0);
        g.setClip(82, 31, 320, 60);
        int numRows = partyCursor / 5;
        int rowOffset = (numRows == 0) ? 1 : numRows;
        int i;
        for (i = 0; i < 9; i++) {
            for (col = 0; col < 5; col++) {
                g.drawImage(getCachedImage(150), 82 + col * 30, 31 + i * 30 - (rowOffset - 1) * 30, 0);
                if (i * 5 + col < party.size) {
                    ActorState actorState = (ActorState) party.get(i * 5 + col);
                    g.drawImage(getCachedImage(fighterIcons[actorState.kind]), 82 + col * 30 + 1, 31 + i * 30 + 1 - (rowOffset - 1) * 30, 0);
                    if (!this.actionChosen && actorState.dead) {
                        g.drawImage(getCachedImage(154), 82 + (i * 5 + col) % 5 * 30 + 10, 31 + (i * 5 + col) / 5 * 30 - (rowOffset - 1) * 30 + 9, 0);
                    }
                } else if (i * 5 + col >= partySlots) {
                    g.drawImage(getCachedImage(151), 82 + col * 30, 31 + i * 30 - (rowOffset - 1) * 30, 0);
                }
            }
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(10723207);
        g.fillRect(80, 84, width - 16, 25);
        for (col = 0; col < 3; col++) {
            g.drawImage(getCachedImage(150), 152 + col * 30, 111, 0);
            if (!party.isEmpty() && partyCursor < party.size) {
                ActorState actorState = (ActorState) party.get(partyCursor);
                if (col < actorState.buffs.size) {
                    Quest quest = (Quest) actorState.buffs.get(col);
                    g.drawImage(getCachedImage(talentIcons[quest.kind]), 152 + col * 30 + 1, 112, 0);
                }
            }
        }
        drawFramedBox(g, 227, 26, 3, 50);
        g.setColor(5520157);
        g.fillRect(228, 34 + partyCursor / 5 * 4, 7, 5);
        g.setColor(10723207);
        g.fillRect(80, 151, width - 16, 40);
        g.fillRect(80, 193, width - 16, lineHeight);
        g.setClip(80, 193, width - 16, lineHeight);
        g.setClip(0, 0, 320, 240);
        ActorState currentActor = null;
        drawSmallText(g, "\u7b49\u7ea7", 82, 116, 13);
        if (!party.isEmpty() && partyCursor < party.size)
            currentActor = (ActorState) party.get(partyCursor);
        drawImageFrame(g, null, 127, 139, width - 70, 6, 10723207, -1);
        drawSmallText(g, "\u7ecf\u9a8c", 82, 136, 13);
        if (currentActor != null) {
            g.setColor(16773120);
            g.fillRect(127, 139, currentActor.exp * (width - 70) / currentActor.nextExp, 6);
            drawNumber(g, getCachedImage(20), String.valueOf(currentActor.level), "0123456789/+", 117, 118, 6, 9, 0, 0, String.valueOf(currentActor.level).length());
            drawNumber(g, getCachedImage(20), String.valueOf(currentActor.exp) + "/" + String.valueOf(currentActor.nextExp), "0123456789/+", 132, 136, 6, 9, 0, 0, (String.valueOf(currentActor.exp) + "/" + String.valueOf(currentActor.nextExp)).length());
            drawScaledText(g, currentActor.title, 84, 87, 0, 13);
        }
        if (!this.talentsOpen) {
            drawSmallText(g, "\u751f\u547d", 82, 156, 9);
            drawSmallText(g, "\u9b54\u529b", 82, 176, 10);
            drawSmallText(g, "\u653b\u51fb", 172, 156, 1);
            drawSmallText(g, "\u9632\u5fa1", 172, 176, 1);
            if (currentActor != null) {
                drawNumber(g, getCachedImage(20), String.valueOf(currentActor.attack), "0123456789/+", 202, 157, 6, 9, 0, 0, String.valueOf(currentActor.attack).length());
                drawNumber(g, getCachedImage(20), String.valueOf(currentActor.defense), "0123456789/+", 202, 177, 6, 9, 0, 0, String.valueOf(currentActor.defense).length());
                drawNumber(g, getCachedImage(20), String.valueOf(currentActor.hp) + "/" + String.valueOf(currentActor.maxHp), "0123456789/+", 112, 156, 6, 9, 0, 0, (String.valueOf(currentActor.hp) + "/" + String.valueOf(currentActor.maxHp)).length());
                drawNumber(g, getCachedImage(20), String.valueOf(currentActor.mp) + "/" + String.valueOf(currentActor.maxMp), "0123456789/+", 112, 176, 6, 9, 0, 0, (String.valueOf(currentActor.mp) + "/" + String.valueOf(currentActor.maxMp)).length());
            }
            if (slotMenuOpen) {
                if (this.actionChosen) {
                    drawImageFrame(g, getCachedImage(94), 77 + partyCursor % 5 * 30 + 9, 26 + partyCursor / 5 * 30 + 9 - (rowOffset - 1) * 30, 40, 55, 10723207, 0);
                    g.setColor(14604995);
                    g.fillRect(82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 + this.skillIndex * 15 - (rowOffset - 1) * 30, 30, 15);
                    drawSmallText(g, "\u9009\u62e9", 82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u5929\u8d4b", 82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 + 15 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u53d6\u6d88", 82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 + 30 - (rowOffset - 1) * 30, 13);
                } else if (((ActorState) pets.get(partyCursor)).dead) {
                    drawImageFrame(g, getCachedImage(94), 77 + partyCursor % 5 * 30 + 9, 26 + partyCursor / 5 * 30 + 9 - (rowOffset - 1) * 30, 40, 55, 10723207, 0);
                    g.setColor(14604995);
                    g.fillRect(82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 + this.skillIndex * 15 - (rowOffset - 1) * 30, 30, 15);
                    drawSmallText(g, "\u4f11\u606f", 82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u5929\u8d4b", 82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 + 15 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u53d6\u6d88", 82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 + 30 - (rowOffset - 1) * 30, 13);
                } else {
                    drawImageFrame(g, getCachedImage(94), 77 + partyCursor % 5 * 30 + 9, 26 + partyCursor / 5 * 30 + 9 - (rowOffset - 1) * 30, 40, 70, 10723207, 0);
                    g.setColor(14604995);
                    g.fillRect(82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 + this.skillIndex * 15 - (rowOffset - 1) * 30, 30, 15);
                    drawSmallText(g, "\u51fa\u6218", 82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u5929\u8d4b", 82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 + 15 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u89e3\u96c7", 82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 + 30 - (rowOffset - 1) * 30, 13);
                    drawSmallText(g, "\u53d6\u6d88", 82 + partyCursor % 5 * 30 + 9, 31 + partyCursor / 5 * 30 + 9 + 45 - (rowOffset - 1) * 30, 13);
                }
            } else if (partyCursor / 5 > 1) {
                drawSelectionFrame(g, 82, 31 - (partyCursor / 5 - 1) * 30, partyCursor, 30, 30);
            } else {
                drawSelectionFrame(g, 82, 31, partyCursor, 30, 30);
            }
            scrollingTexts[0].drawScrolling(g, "\u5de6\u53f3\u952e\u9009\u62e9\u961f\u53cb,\u786e\u8ba4\u952e\u67e5\u770b\u8be6\u60c5\u3002", 82, 193, font, width - 16, lineHeight / lineHeight);
        } else {
            drawSelectionFrame(g, 152, 111, this.itemIndex, 30, 0);
            if (!party.isEmpty()) {
                ActorState actorState = (ActorState) party.get(partyCursor);
                if (itemIndex < actorState.buffs.size) {
                    Quest quest = (Quest) actorState.buffs.get(itemIndex);
                    scrollingTexts[0].drawScrolling(g, String.valueOf(quest.name) + ":" + quest.description, 82, 156, font, width - 16, 40 / lineHeight);
                }
            }
            drawTile(g, 0, getCachedImage(157), 142, 116, 0, 0, 5, 7);
            drawTile(g, 0, getCachedImage(157), 235, 116, 2, 0, 5, 7);
            scrollingTexts[1].drawScrolling(g, "\u5de6\u53f3\u952e\u67e5\u770b\u961f\u53cb\u5929\u8d4b\u8be6\u60c5\u3002", 82, 193, font, width - 16, lineHeight / lineHeight);
        }
    }

    // Splits a text at each separator and wraps what is left to the given pixel width.
    public static String[] wrapText(String text, Font f, int width, char separator) {
        ObjectList lines = new ObjectList();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == separator) {
                lines.add(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = f.charWidth(c);
            if (lineWidth + w > width && i > start) {
                lines.add(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        lines.add(text.substring(start));
        String[] result = new String[lines.size];
        System.arraycopy(lines.items, 0, result, 0, lines.size);
        return result;
    }

    // The lines of a UTF-8 text resource.
    private static String[] readLines(String path) {
        try {
            InputStream in = "".getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            return wrapText(new String(bytes.toByteArray(), "UTF-8"), font, Integer.MAX_VALUE, '\n');
        } catch (Exception e) {
            logMessage(e.toString() + path);
            return new String[] {"", ""};
        }
    }

    // Soft-key labels: confirm at the left soft key, back at the right one, the game menu on the map.
    public static void drawHomeIcon(Graphics g, int x, int y) {
        drawOutlinedText(g, "\u786e\u5b9a", x, y - font.getHeight());
    }

    public static void drawRightIcon(Graphics g, int x, int y) {
        drawOutlinedText(g, "\u8fd4\u56de", x - font.stringWidth("\u8fd4\u56de"), y - font.getHeight());
    }

    private static void drawCenterIcon(Graphics g, int x, int y) {
        drawOutlinedText(g, "\u83dc\u5355", x, y - font.getHeight());
    }

    // The same picture with its colours inverted, alpha kept.
    private static Image invertImage(Image image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] ^= 0xFFFFFF;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    // Offset from an anchor point to the top-left corner of a w x h region drawn with the transform,
    // packed as x << 16 | y.
    private static int packAnchor(int anchor, int transform, int w, int h) {
        if (transform >= 4) {
            int t = w;
            w = h;
            h = t;
        }
        int dx = (anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0;
        int dy = (anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0;
        return dx << 16 | dy & 0xFFFF;
    }

    // A portrait given as the number of its image.
    private static void drawPortrait(Graphics g, String portrait, int x, int y, int anchor) {
        g.drawImage(getCachedImage(Integer.parseInt(portrait)), x, y, anchor);
    }

    private static void resetMenuAnimation() {
        scrollTop = 40;
        scrollBottom = -40;
    }

    private static void prepareBackground() {
        shadowImage = null;
        shadowGraphics = null;
        waveEffect = null;
    }

    private static void clearShakeState() {
        stopWait();
        stopQuake();
    }

    private static void clearTransitionFlags() {
        stopFlash();
        resetFade();
    }

    private static void resetBattleState() {
        battleScreen = null;
    }

    private static void resetStoryState() {
        stopScript();
    }

    private static void resetDialogState() {
        closeDialog();
        closePopup();
    }

    private static void resetTargetState() {
        resetScroll();
    }

    private static void resetLevelState() {
        resetGroupData();
    }

    private static void resetAnimations() {
        clearAnimCache();
    }

    private static void resetEffectState() {
        hideScroll();
        hideBanner();
    }

    private static void resetHud() {
        hideTip();
    }

    private static void resetCursorState() {
        resetKeyState();
    }

    // The choice menu of state 26: the options openOptions set, the chosen one marked.
    private void drawMenu(Graphics g) {
        int h = lineHeight * saveSlot + 10;
        int y = 120 - h / 2;
        drawImageFrame(g, null, 60, y, 200, h, 15393994, 16711552);
        for (int i = 0; i < saveSlot; i++) {
            if (i == saveIndex) {
                g.setColor(16711552);
                g.fillRect(62, y + 5 + i * lineHeight, 196, lineHeight);
            }
            drawOutlinedText(g, saveLabels[i], (320 - font.stringWidth(saveLabels[i])) >> 1, y + 5 + i * lineHeight);
        }
    }

    // Loads the data tables (skills and talents before the fighters that name them) and the scene names.
    private static void initResources() {
        loadItemTemplates();
        loadItemDefs();
        loadTaskDefs();
        loadEffects();
        loadBuffDefs();
        loadFighters();
        loadStageDefs();
        loadLevels();
        loadSkillDefs();
        loadTextTable();
        loadNpcNames();
        loadRuleTable();
        loadStrings();
    }

    // Orders the visible sprites by the y they stand at, so that the nearer ones are drawn over the others.
    private static void sortSprites(Counters[] sprites, int count) {
        for (int i = 1; i < count; i++) {
            for (int j = i; j > 0 && sprites[j - 1].offsetY > sprites[j].offsetY; j--) {
                swapSprites(sprites, j, j - 1);
            }
        }
    }

    // The canvas is full screen (set just before); the device needs nothing more.
    private void initDisplay() {
    }
}
