package unnamed;

import com.nokia.mid.ui.DirectUtils;

import game.Main;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTask {

	public static Font smallFont = Font.getFont(0, 0, 8), font;
	public static final int screenWidth, lineHeight;

	public static boolean paused, running;
	public static Unit2 menu;
	public static Main game;
	public boolean dirty;
	public static int frameCounter2, coins;
	public static boolean soundOn, dialogOpen;
	public boolean dirty2, dirty3;
	public static boolean battleWon, battleLost, inBattle;
	public static int levelIndex;
	public static WaveEffect currentMenu;
	public static BattleScreen activeMenu;
	public static Unit2 bgSprite;
	public static Character player;
	public static ObjectList bag, equipBag, actorList, labelStrings;
	public static int mapStartX, mapStartY, frameCounter;
	public static int gold;
	public static boolean readyFlag;
	public int cursor;
	public static String[] textTable;
	public int menuItems;
	public short[] codeBuffer;
	public static int saveMode, nextScene, partySize;
	public static int[] enemyRounds, enemyIndexes;
	public static boolean fadeOut;
	public static boolean fromScript;
	public static String titleText;
	public static int countValue;
	public static String currentTitle, creditsText;
	public static int textIndex;
	public static String labelText, creditsText2;
	public static ObjectList animNames;
	public static ItemInfo2 leftItem, rightItem;
	public static byte listCursor;
	public static boolean canConfirm;
	public static byte screenMode;
	public static boolean dialogClosed;
	public static String[] parts;
	public static char[][] chars;
	public static String charLine;
	public static final int charsPerLine;
	public static int charIndex, lineIndex, charIndex2;
	public static boolean textDone;
	public static final int boxHeight;
	public static int focusIndex;
	public static String titleText2, tipText, bannerText, pendingMessage;
	public static int titleX2, tipX, bannerX, quakeTick, quakeMax, shakeTick, shakeMax;
	public static final int titleY2, panelHeight, dialogBoxY, dialogTextY;
	public static boolean blocked, hidden2, bannerShowing, canSkip, fadeFull;
	public static int tipTimer, bannerTimer;
	public static String[] msgLines, scrollLines;
	public static final int[] quakeDX, quakeDY;
	public static boolean scrollShowing, canConfirm2;
	public static int scrollVisible, scrollCount, scrollHeight, scrollTop;
	public static boolean hintVisible;
	public static String[] hintLines;
	public static int hintTimer;
	public static boolean canSelect, hintHasText;
	public static Image hintImage;
	public static int hintTextY, hintImgX, hintImgY;
	public static int fadeType, fadeStep;
	public static boolean fadeActive, canCancel;
	public static boolean flashActive, canAccept;
	public static int flashTick, flashMax;
	public static boolean pendingRepaint, canStart;
	public static boolean pendingPaint, canNext;
	public static int gold3;
	public static boolean canExit, hideCounts;
	public String[] itemIds, monsterIds;
	public static int itemCount;
	public static ItemInfo2[] itemTemplates;
	public static ItemList inventory;
	public static Item[] itemDefs;
	public static TextHolder[] taskDefs;
	public static SkillData[] effects;
	public static ActorState[] fighters;
	public static NamePair[] stageDefs;
	public static Unit[] skillDefs;
	public static Quest[] buffDefs;
	public static int[] flags2;

	private static void handlePageKey() {
		if (GameCanvas.isKeyPressed(144)) {
			if (GameCanvas.focusIndex != -1) {
				GameCanvas.focusIndex = -1;
			}
			if (GameCanvas.charIndex2 < GameCanvas.chars[0].length)
				GameCanvas.charIndex2 = GameCanvas.chars[0].length;
			else {
				if (GameCanvas.textDone) {
					GameCanvas.dialogClosed = true;
					if (GameCanvas.screenMode == 28) {
						GameCanvas.closeDialog();
						GameCanvas.titleText = null;
					}
					if (!GameCanvas.canConfirm)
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
		GameCanvas.parts[0] = colorBuf.toString();
		GameCanvas.parts[1] = separatorBuf.toString();
		GameCanvas.parts[2] = colorMap.toString();
		GameCanvas.parts[3] = positionBuf.toString();
	}

	private static void loadNextChunk() {
		GameCanvas.charIndex2 = 0;
		GameCanvas.chars[0] = new char[GameCanvas.charsPerLine * 2];
		GameCanvas.charIndex = GameCanvas.lineIndex;
		GameCanvas.lineIndex = GameCanvas.lineIndex + GameCanvas.chars[0].length;
		if (GameCanvas.lineIndex >= GameCanvas.parts[0].length()) {
			GameCanvas.lineIndex = GameCanvas.parts[0].length();
			GameCanvas.textDone = true;
		}
		GameCanvas.chars[0] = GameCanvas.parts[0].substring(GameCanvas.charIndex, GameCanvas.lineIndex).toCharArray();
		GameCanvas.chars[1] = GameCanvas.parts[1].substring(GameCanvas.charIndex, GameCanvas.lineIndex).toCharArray();
		GameCanvas.charLine = GameCanvas.parts[3].substring(GameCanvas.charIndex, GameCanvas.lineIndex);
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
		drawOutlinedText(g, GameCanvas.titleText2, GameCanvas.titleX2, GameCanvas.titleY2);
	}

	private static void showMessage(String msg) {// 显示长信息
		GameCanvas.blocked = true;
		GameCanvas.msgLines = wrapText(msg, GameCanvas.font, 310, '~');
		GameCanvas.resetKeyState();
	}

	private static void hideMessage() {
		GameCanvas.blocked = false;
		GameCanvas.msgLines = null;
		labelStrings.removeAt(0);
	}

	private static void drawMessage(Graphics g) {// 画长信息
		int h = GameCanvas.lineHeight * (GameCanvas.msgLines.length + 1) + 10, y = 120 - h / 2;

		drawImageFrame(g, null, 0, y, 320, h, 15393994, 16711552);
		for (int i = 0; i < GameCanvas.msgLines.length; ++i) {
			int x = (320 - GameCanvas.font.stringWidth(GameCanvas.msgLines[i])) >> 1;
			drawOutlinedText(g, GameCanvas.msgLines[i], x, y + 5 + i * GameCanvas.lineHeight);
		}
		String prompt = "按确认键继续";
		drawOutlinedText(g, prompt, (320 - GameCanvas.font.stringWidth(prompt)) >> 1,
				y + 5 + GameCanvas.msgLines.length * GameCanvas.lineHeight);
	}

	private static void updateMessage() {
		if (GameCanvas.isKeyPressed(144)) {
			GameCanvas.hideMessage();
			GameCanvas.resetKeyState();
		}
	}

	public static void showTip(String msg) {
		GameCanvas.hidden2 = true;
		GameCanvas.tipText = msg;
		GameCanvas.canSkip = false;
		GameCanvas.tipTimer = 0;
		GameCanvas.tipX = (320 - GameCanvas.font.stringWidth(msg)) / 2;
		GameCanvas.resetKeyState();
	}

	private static void hideTip() {// 隐藏信息提示
		GameCanvas.hidden2 = false;
		GameCanvas.tipText = null;
		GameCanvas.canSkip = true;
		GameCanvas.tipTimer = 0;
	}

	private static void drawTip(Graphics g) {// 画信息提示
		drawImageFrame(g, null, 0, dialogBoxY, 320, panelHeight, 15393994, 16711552);
		drawOutlinedText(g, GameCanvas.tipText, GameCanvas.tipX, dialogTextY);
	}

	private static void updateTip() {// 实现每帧更新
		if (GameCanvas.isKeyPressed(144)) {
			GameCanvas.resetKeyState();
			GameCanvas.hideTip();
		} else if (GameCanvas.tipTimer++ > 30)
			GameCanvas.hideTip();
	}

	private static void showBanner(String msg) {// 显示横幅提示
		GameCanvas.bannerShowing = true;
		GameCanvas.bannerText = msg;
		GameCanvas.bannerTimer = 0;
		GameCanvas.bannerX = (320 - GameCanvas.font.stringWidth(msg)) / 2;
		GameCanvas.resetKeyState();
	}

	private static void hideBanner() {// 关闭横幅提示
		GameCanvas.bannerShowing = false;
		GameCanvas.bannerText = null;
		GameCanvas.bannerTimer = 0;
	}

	private static void drawBanner(Graphics g) {// 画横幅提示
		drawRaisedPanel(g, getCachedImage(94), bannerX - 10, 0, font.stringWidth(bannerText) + 20, boxHeight, 10723207, 16711552);
		drawOutlinedText(g, GameCanvas.bannerText, GameCanvas.bannerX, 5);
		if (GameCanvas.bannerTimer++ > 45)
			GameCanvas.hideBanner();
	}

	private static void showScroll(String text) {// 显示滚动字幕
		GameCanvas.scrollLines = wrapText(text, GameCanvas.font, 294, '^');
		GameCanvas.scrollTop = 240 - GameCanvas.scrollLines.length * (GameCanvas.lineHeight + 2) >> 1;
		GameCanvas.scrollHeight = GameCanvas.scrollLines.length * (GameCanvas.lineHeight + 2);
		GameCanvas.scrollCount = GameCanvas.scrollLines.length;
		GameCanvas.scrollVisible = 0;
		GameCanvas.scrollShowing = true;
		GameCanvas.canConfirm2 = false;
		GameCanvas.resetKeyState();
	}

	private static void hideScroll() {// 隐藏滚动字幕
		GameCanvas.scrollShowing = false;
		GameCanvas.canConfirm2 = true;
		GameCanvas.scrollVisible = 0;
		GameCanvas.scrollLines = null;
		GameCanvas.scrollTop = 0;
	}

	private static void drawScroll(Graphics g) {// 画滚动字幕
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		g.setColor(16777215);
		g.setClip(0, GameCanvas.scrollTop, 320, GameCanvas.scrollVisible);
		for (int i = 0; i < GameCanvas.scrollCount; ++i) {
			g.drawString(GameCanvas.scrollLines[i], 12, GameCanvas.scrollTop + i * (GameCanvas.lineHeight + 2), 0);
		}
		g.setClip(0, 0, 320, 240);
	}

	private static void updateScroll() {// 检查确认按键
		if (GameCanvas.isKeyPressed(144)) {
			if (GameCanvas.scrollVisible < GameCanvas.scrollHeight)
				GameCanvas.scrollVisible = GameCanvas.scrollHeight;
			else
				GameCanvas.canConfirm2 = true;
			GameCanvas.resetKeyState();
		} else if (GameCanvas.scrollVisible < GameCanvas.scrollHeight)
			GameCanvas.scrollVisible++;
	}

	private static void showHint(int imageIndex, boolean hasText, String text) {// 显示过场图提示信息
		GameCanvas.hintVisible = true;
		GameCanvas.canSelect = false;
		if (imageIndex != -1) {
			GameCanvas.hintImage = null;
			try {
				GameCanvas.hintImage = Image.createImage("/hint" + imageIndex + ".png");
			} catch (IOException e) {
			}
			if (GameCanvas.hintImage != null) {
				GameCanvas.hintImgX = 320 - GameCanvas.hintImage.getWidth() >> 1;
				GameCanvas.hintImgY = 240 - GameCanvas.hintImage.getHeight() >> 1;
			}
		}
		GameCanvas.hintHasText = hasText;
		if (GameCanvas.hintHasText) {
			GameCanvas.hintLines = wrapText(text, GameCanvas.font, 294, '^');
			if (GameCanvas.hintImage != null)
				GameCanvas.hintTextY = GameCanvas.hintImgY + GameCanvas.hintImage.getHeight() + 5;
			else
				GameCanvas.hintTextY = 240 - GameCanvas.hintLines.length * (GameCanvas.lineHeight + 2) >> 1;
		}
	}

	private static void hideHint() {// 隐藏过场图
		if (GameCanvas.fadeStep >= 10)
			GameCanvas.fadeStep = 0;
		GameCanvas.hintImage = null;
		GameCanvas.hintTextY = 0;
		GameCanvas.hintImgX = 0;
		GameCanvas.hintImgY = 0;
		GameCanvas.hintLines = null;
		GameCanvas.canSelect = true;
		GameCanvas.hintVisible = false;
		if (GameCanvas.screenMode == 14) {
			GameCanvas.player = null;
			GameCanvas.battleWon = false;
			GameCanvas.battleLost = false;
			GameCanvas.readyFlag = false;
			GameCanvas.getInstance().enterMode((byte) 4, 6);
		}
	}

	private static void drawHint(Graphics g) {// 过场图
		fillScreen(g, 0);
		if (GameCanvas.hintImage != null)
			g.drawImage(GameCanvas.hintImage, GameCanvas.hintImgX, GameCanvas.hintImgY, 20);
		if (GameCanvas.hintHasText) {
			g.setColor(16777215);
			for (int i = 0; i < GameCanvas.hintLines.length; ++i) {
				g.drawString(GameCanvas.hintLines[i], 10, GameCanvas.hintTextY + i * (GameCanvas.lineHeight + 2), 20);
			}
		}
		GameCanvas.hintTimer++;
		if (GameCanvas.hintTimer > 60)
			GameCanvas.hideHint();
	}

	private static void updateHint() {
		if (GameCanvas.hintTimer > 20 && GameCanvas.isKeyPressed(144))
			GameCanvas.hideHint();
	}

	private static void resetFade() {// 设置过场效果为默认状态
		GameCanvas.fadeType = -1;
		GameCanvas.fadeStep = 0;
		GameCanvas.fadeActive = true;
		GameCanvas.canCancel = false;
	}

	private static void startFade(int type) {// 开始过场
		if (type == 0)
			fadeFull = false;
		GameCanvas.fadeType = type;
		GameCanvas.fadeStep = 10;
		if (type % 2 == 1)
			GameCanvas.fadeStep = 0;
		GameCanvas.fadeActive = true;
		GameCanvas.canCancel = false;
	}

	private static void updateFade() {
		if (GameCanvas.fadeActive)
			if (GameCanvas.fadeType % 2 == 1) {
				GameCanvas.fadeStep++;
				if (GameCanvas.fadeStep >= 10) {
					GameCanvas.canCancel = true;
					GameCanvas.fadeActive = false;
					GameCanvas.fadeStep = 10;
					fadeFull = true;
				}
			} else {
				GameCanvas.fadeStep--;
				if (GameCanvas.fadeStep < 0) {
					GameCanvas.canCancel = true;
					GameCanvas.fadeActive = false;
					GameCanvas.fadeStep = 0;
				}
			}
	}

	private static void drawFade(Graphics g) {// 画过场
		if (GameCanvas.fadeType == -1)
			return;
		g.setColor(0);
		int progress = Math.min(GameCanvas.fadeStep * 65536 / 10, 65536);
		if (!GameCanvas.canCancel)
			for (int row = 0; row < 20; ++row)
				for (int column = 0; column < 15; ++column) {
					int x = 320 * column / 15, y = 240 * row / 20, bw = 320 * (column + 1) / 15 - x,
							bh = 240 * (row + 1) / 20 - y, rowProg = 2 * progress * (row * column) / 64;
					g.fillRect(x + 0, y + 0, bw * Math.min(progress + rowProg, 65536) / 65536,
							bh * Math.min(progress + rowProg, 65536) / 65536);
				}
		else if (GameCanvas.fadeType % 2 == 1)
			g.fillRect(0, 0, 320, 240);
	}

	private static void startFlash(int duration) {// 开始闪屏效果
		GameCanvas.flashActive = true;
		GameCanvas.canAccept = false;
		GameCanvas.flashTick = 0;
		GameCanvas.flashMax = duration;
	}

	private static void stopFlash() {// 停止闪屏效果
		GameCanvas.flashActive = false;
		GameCanvas.canAccept = true;
		GameCanvas.flashTick = -1;
		GameCanvas.flashMax = -1;
	}

	private static void drawFlash2(Graphics g) {// 画闪屏效果
		if (GameCanvas.flashTick % 2 != 0) {
			g.setColor(16777215);
			g.fillRect(0, 0, 320, 240);
		}
		if (GameCanvas.flashTick++ > GameCanvas.flashMax)
			GameCanvas.canAccept = true;
	}

	private static void startShake(int duration) {
		GameCanvas.pendingRepaint = true;
		GameCanvas.canStart = false;
		GameCanvas.shakeTick = 0;
		GameCanvas.shakeMax = duration;
	}

	private static void stopShake() {
		GameCanvas.pendingRepaint = false;
		GameCanvas.canStart = true;
		GameCanvas.shakeTick = -1;
		GameCanvas.shakeMax = -1;
	}

	private static void updateShake() {// 检查等待时间
		if (GameCanvas.shakeTick++ > GameCanvas.shakeMax)
			GameCanvas.canStart = true;
	}

	public static void startQuake(int maxTick) {// 开始昏迷效果
		GameCanvas.pendingPaint = true;
		GameCanvas.canNext = false;
		GameCanvas.quakeTick = 0;
		GameCanvas.quakeMax = maxTick;
	}

	public static void stopQuake() {// 停止眩晕效果
		GameCanvas.pendingPaint = false;
		GameCanvas.canNext = true;
		GameCanvas.quakeTick = -1;
		GameCanvas.quakeMax = -1;
	}

	private static void drawQuake(Graphics g) {// 画昏迷效果
		g.translate(GameCanvas.quakeDX[GameCanvas.quakeTick % 2], GameCanvas.quakeDY[GameCanvas.quakeTick % 2]);
		if (GameCanvas.quakeTick++ > GameCanvas.quakeMax) {
			GameCanvas.canNext = true;
			g.translate(0, 0);
		}
	}

	private static boolean showTaskUpdate(int taskIndex) {
		pendingMessage = taskDefs[taskIndex].value;
		showTip("任务更新,0键查看。");
		return true;
	}

	private static void setSceneTarget(int target, int startX, int startY, int frame) {
		GameCanvas.levelIndex = target;
		GameCanvas.mapStartX = startX;
		GameCanvas.mapStartY = startY;
		GameCanvas.frameCounter = frame;
		Main.screen.enterMode((byte) 10, 7);
	}

	public static boolean addItem(int index, boolean showNotice) {
		int reserved = 0;
		if (leftItem != null)
			reserved++;
		if (rightItem != null)
			reserved++;
		if (inventory.count + bag.size - reserved < 20) {
			if (showNotice)
				showTip(new StringBuffer("获得").append(itemTemplates[index].label).toString());
			new ItemInfo2();
			ItemInfo2 item;
			(item = itemTemplates[index].copy()).type = (short) index;
			item.level = itemTemplates[index].level;
			++gold3;
			item.id = gold3;
			bag.add(item);
		}
		if (inventory.count + bag.size - reserved == 20) {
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
				inventory.findById(index).cooldown += count;
				if (inventory.findById(index).cooldown > 999)
					inventory.findById(index).cooldown = 999;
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
			GameCanvas.player.gold += exp;
			while (GameCanvas.player.gold >= GameCanvas.player.maxLevel) {
				GameCanvas.player.gold = GameCanvas.player.gold - GameCanvas.player.maxLevel;
				grantLevels(0, 1);
				playerLeveled = true;
			}
		}
		if (getActiveHero() != null) {
			getActiveHero().stepCount += exp;
			while (getActiveHero().stepCount >= getActiveHero().moveSpeed) {
				getActiveHero().stepCount = getActiveHero().stepCount - getActiveHero().moveSpeed;
				grantLevels(1, 1);
				heroLeveled = true;
			}
		}
		if (playerLeveled && GameCanvas.player.gold < GameCanvas.player.maxLevel)
			addMessage(new StringBuffer("李辞云等级提升到").append(GameCanvas.player.level).toString());
		if (heroLeveled)
			addMessage(
					new StringBuffer(String.valueOf(getActiveHero().name)).append("等级提升到").append(getActiveHero().level).toString());
	}

	public static void addMoney(int money, boolean showNotice) {
		gold += money;
		if (gold > 9999999)
			gold = 9999999;
		if (gold < 0)
			gold = 0;
		if (showNotice && money != 0)
			addMessage(new StringBuffer("获得金钱").append(money).toString());
	}

	private static void addEquip(int index, boolean showNotice) {
		Unit equip = skillDefs[index];
		if (equipBag.size == 0) {
			int factor = 2, lv = equip.level;
			while (lv > 1) {
				factor = factor * 2;
				lv--;
			}
			equip.ttl = 10 * factor;
			equipBag.add(equip);
			if (showNotice)
				addMessage(new StringBuffer("获得").append(equip.title).toString());
		} else if (GameCanvas.containsItem(equipBag, equip) == false) {
			int factor = 2, lv = equip.level;
			while (lv > 1) {
				factor = factor * 2;
				lv--;
			}
			equip.ttl = 10 * factor;
			equipBag.add(equip);
			if (showNotice)
				addMessage(new StringBuffer("获得").append(equip.title).toString());
		} else if (showNotice)
			GameCanvas.addMessage(new StringBuffer("已经存在").append(equip.title).toString());
	}

	private static void addSkill(int index, boolean showNotice) {
		SkillData skill = GameCanvas.effects[index];
		if (GameCanvas.player.bag.size == 0) {
			GameCanvas.player.bag.add(skill);
			if (showNotice)
				GameCanvas.addMessage(new StringBuffer("获得").append(skill.name).toString());
		} else if (GameCanvas.containsItem(GameCanvas.player.bag, skill) == false) {
			GameCanvas.player.bag.add(skill);
			if (showNotice)
				GameCanvas.addMessage(new StringBuffer("获得").append(skill.name).toString());
		} else if (showNotice)
			GameCanvas.addMessage(new StringBuffer("已经存在").append(skill.name).toString());
	}

	public static void addPet(int index, boolean showNotice, int petLevel) {
		try {
			ActorState hero;
			(hero = new ActorState()).copyFrom(GameCanvas.fighters[index]);
			hero.level = petLevel;
			hero.attack = scaleStat(hero, 6, hero.attackGrowth);
			hero.defense = scaleStat(hero, 6, hero.defenseGrowth);
			hero.maxHp = scaleStat(hero, 6, hero.hpGrowth);
			hero.maxMp = scaleStat(hero, 6, hero.mpGrowth);
			hero.magic = scaleStat(hero, 6, hero.magicGrowth);
			hero.moveSpeed = hero.level * 10;
			hero.items.clear();
			hero.items.add(GameCanvas.effects[0]);
			hero.items.add(GameCanvas.effects[hero.skillRef.kind]);
			hero.buffs.clear();
			hero.buffs.add(GameCanvas.buffDefs[hero.buffRef.kind]);
			applyBuffs(hero);
			if ((byte) randomInRange(0, 0, 100) < 50)
				hero.side = 0;
			else
				hero.side = 1;
			hero.queueOrder = actorList.size;
			if (actorList.isEmpty() && fromScript)
				hero.isHero = true;
			actorList.add(hero);
			if (!showNotice)
				return;
			GameCanvas.addMessage(new StringBuffer(String.valueOf(hero.name)).append("加入队伍").toString());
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
					hero.maxHp += scaleStat(hero, 6, buffDefs[buff.kind].reward);
					break;
				case 1:
					hero.maxMp += scaleStat(hero, 6, buffDefs[buff.kind].reward);
					break;
				case 2:
					hero.attack += scaleStat(hero, 6, buffDefs[buff.kind].reward);
					break;
				case 3:
					scaleStat(hero, 6, buffDefs[buff.kind].reward);
					break;
				case 4:
					hero.exp = scaleStat(hero, 6, buffDefs[buff.kind].reward);
					break;
				case 9:
					hero.magic += scaleStat(hero, 6, buffDefs[buff.kind].reward);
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
		canExit = true;
	}

	private void loadStage(int index) {
		GameCanvas.animNames.clear();
		this.itemIds = wrapText(stageDefs[index].first, GameCanvas.font, GameCanvas.font.stringWidth("00"), ',');
		GameCanvas.itemCount = this.itemIds.length;
		this.monsterIds = wrapText(stageDefs[index].second, GameCanvas.font, GameCanvas.font.stringWidth("00"), ',');
		for (int i = 0; i < this.itemIds.length; i++)
			GameCanvas.animNames.add(GameCanvas.itemDefs[Integer.parseInt(this.itemIds[i])]);
		for (int i = 0; i < this.monsterIds.length; i++)
			GameCanvas.animNames.add(GameCanvas.itemTemplates[Integer.parseInt(this.monsterIds[i])]);
		GameCanvas.listCursor = 0;
		GameCanvas.hideCounts = true;
		GameCanvas.canExit = false;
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
}
