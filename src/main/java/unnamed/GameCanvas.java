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

public final class GameCanvas extends Canvas implements Runnable, GameData {
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static Font font;
   public static final int charWidth;
   public static final int lineHeight;
   public static boolean showFps;
   public static boolean soundOn;
   public static boolean vibrateOn;
   public static Unit2 playerUnit;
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
   public static Unit2 focusUnit;
   public static PlayerCharacter player;
   public static ObjectList currentPlace;
   public static ObjectList equipItems;
   public static ObjectList playerSkills;
   public static ObjectList reserveList;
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
   public static Unit2 speakerUnit;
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
   public byte promptChoice;
   public byte lastChoice;
   public byte choiceCount;
   public static byte gameMode;
   public static boolean modeChanged;
   public static boolean modeLocked;
   public static boolean[] unlockedModes;
   public static int modeTimer;
   public Item[] shopItems;
   public ItemInfo2[] shopInfos;
   public static byte pageSize;
   public static byte difficulty;
   public static byte pageIndex;
   public static Unit2 selectedUnit;
   public static boolean selectionLocked;
   public static int selectionTimer;
   public static boolean categoryOpen;
   public static int categoryCount;
   public static ObjectList categoryItems;
   public static Unit2 hoveredUnit;
   public static int cursorX;
   public static int cursorY;
   public static boolean cursorVisible;
   public byte cursorMode;
   public static ItemInfo2 selectedInfo;
   public static ItemInfo2 compareInfo;
   public static String[] confirmLabels;
   public int confirmIndex;
   public boolean confirmShown;
   public static byte battlePhase;
   public byte battleStep;
   public static byte battleTurn;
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
   public static Unit2 attackerUnit;
   public static Unit2 defenderUnit;
   public ActorState targetActor;
   public static Unit2 effectUnit;
   public int damageValue;
   public static byte damageType;
   public static boolean criticalHit;
   public byte skillIndex;
   public static byte skillSelected;
   public boolean skillMenuOpen;
   public byte itemIndex;
   public static byte volume;
   public static boolean itemMenuOpen;
   public static boolean statusMenuOpen;
   public static boolean systemMenuOpen;
   public static int menuTimer;
   public int optionCount;
   public boolean optionChanged;
   public boolean optionConfirmed;
   public static long lastFrameTime;
   public static long frameDelay;
   public static final short[] flagTable;
   public static int flagIndex;
   public static int eventIndex;
   public static int eventStep;
   public static short[][][] eventScripts;
   public static short[] eventArgs;
   public static boolean eventRunning;
   public static boolean eventPaused;
   public static Unit2 eventUnit;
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
   public static boolean hintShown;
   public static int hintTimer;
   public static final int noticeHeight;
   public static final int noticeY;
   public static final int noticeTextY;
   public static boolean noticeShown;
   public static String noticeText;
   public static int noticeTimer;
   public static int noticeColor;
   public static boolean questShown;
   public static boolean questUpdated;
   public static int questIndex;
   public static String[] questLines;
   public static int questTop;
   public static int questCount;
   public static int questScroll;
   public static boolean logShown;
   public static String[] logLines;
   public static int logIndex;
   public static boolean mapShown;
   public static boolean mapLoaded;
   public static Image mapImage;
   public static int mapX;
   public static int mapY;
   public static int mapScale;
   public static boolean mapScrolling;
   public static boolean mapFollow;
   public static int weatherType;
   public static int weatherTimer;
   public static boolean raining;
   public static boolean snowing;
   public static boolean lightning;
   public static int flashTimer;
   public static int shakeTimer;
   public static int shakeX;
   public static int shakeY;
   public static boolean fadingIn;
   public static boolean fadingOut;
   public static boolean fadeDone;
   public static boolean screenBlack;
   public static int fadeLevel;
   public static int fadeSpeed;
   public static final int[] fadeSteps;
   public static final int[] flashSteps;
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
   public static ItemInfo2[] itemInfos;
   public static ItemList inventory;
   public static ItemList storage;
   public static Item[] itemTable;
   public static NpcData[] npcTable;
   public static SkillData[] skillTable;
   public static ActorState[] actorTable;
   public static EventData[] eventTable;
   public static MapData[] mapTable;
   public static Unit[] unitTable;
   public static Quest[] questTable;
   public static String[] itemNames;
   public static String[] skillNames;
   public static ShopData[] shopTable;
   public static boolean tablesLoaded;
   public static short[] viewBounds;
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   public static int viewSpeed;
   public static Unit2 cameraTarget;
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
   public static AnimationData[] animationTable;
   public static int animationCount;
   public static int[] animationIds;
   public static final Object[] resourceCache;
   public static Unit2[] enemyUnits;
   public static Unit2[] allyUnits;
   public static int enemyCount;
   public static int allyCount;
   public static int viewportWidth;
   public static int viewportHeight;
   public static int soundIndex;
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
      currentPlace = new ObjectList();
      equipItems = new ObjectList();
      playerSkills = new ObjectList();
      new ObjectList();
      new ObjectList();
      reserveList = new ObjectList();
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
      pageSize = 18;
      difficulty = 4;
      pageIndex = 0;
      selectedUnit = null;
      selectionTimer = 0;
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
      skillSelected = -1;
      volume = 5;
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
      mapFollow = true;
      weatherType = -1;
      int[] fadeInit = new int[2];
      fadeInit[0] = 3;
      fadeSteps = fadeInit;
      int[] flashInit = new int[2];
      flashInit[0] = 3;
      flashSteps = flashInit;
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
      viewportWidth = 240;
      musicIndex = 0;
      currentMusic = -1;
      keyBuffer = new int[32];
      flags2 = new int[9];
   }

   public static GameCanvas getInstance() {
      return Main.screen;
   }

   public GameCanvas(Main main) {
      new ObjectList();
      mainMenuCount = mainMenuItems.length;
      menuFrames = new short[]{6};
      short[] frameSequence = {6, 7, 8, 9, 10};
      byte[] offsets = {-4, 4, -2, 2, -1, 1};
      lastChoice = -1;
      choiceCount = 0;
      actionIndex = 1;
      actionQueue = new ObjectList();
      font.stringWidth(GameData.optionLabels[0]);
      optionCount = GameData.optionLabels.length;
      helpPage = 0;
      helpPageCount = 1;
      game = main;
      setState((byte) 4, 6);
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
         out.writeInt(playerUnit.posX);
         out.writeInt(playerUnit.posY);
         out.writeInt(money);
         out.writeByte(volume);
         out.writeByte(difficulty);
         out.writeBoolean(tutorialDone);
         out.writeInt(player.exp);
         out.writeInt(player.level);
         out.writeInt(player.mp);
         out.writeInt(player.hp);
         out.writeInt(player.gold);
         out.writeInt(player.skills.size);

         for(int index = 0; index < player.skills.size; ++index) {
            out.writeInt(((SkillData)player.skills.get(index)).kind);
         }

         out.writeShort(inventory.count);

         for(int index = 0; index < inventory.count; ++index) {
            Item item = inventory.items[index];
            out.writeShort(item.id);
            out.writeShort(item.cooldown);
         }

         out.writeUTF(playerName);
         out.writeInt(playTime);
         out.writeInt(currentPlace.size);

         for(int index = 0; index < currentPlace.size; ++index) {
            ItemInfo2 info = (ItemInfo2)currentPlace.get(index);
            out.writeShort(info.type);
            out.writeBoolean(info.stackable);
            out.writeInt(info.id);
         }

         out.writeInt(equipItems.size);

         for(int index = 0; index < equipItems.size; ++index) {
            Unit unit = (Unit)equipItems.get(index);
            out.writeInt(unit.type);
            out.writeInt(unit.level);
            out.writeInt(unit.star);
            out.writeBoolean(unit.alive);
         }

         out.writeInt(playerSkills.size);

         for(int index = 0; index < playerSkills.size; ++index) {
            ActorState actor = (ActorState)playerSkills.get(index);
            out.writeByte(actor.kind);
            out.writeInt(actor.level);
            out.writeByte(actor.element);
            out.writeInt(actor.tick);
            out.writeInt(actor.attack);
            out.writeInt(actor.defense);
            out.writeInt(actor.stepCount);
            out.writeInt(actor.speed);
            out.writeInt(actor.gold);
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

}
