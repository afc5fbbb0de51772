package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTask {
	public static Font smallFont = Font.getFont(
			Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font font;
	public static final int screenWidth;
	public static final int lineHeight;
	public static boolean paused;
	public static boolean soundOn;
	public static Unit2 hero;
	public static Main midlet;
	public boolean dirty;
	public boolean gameOver2;
	public static int cameraX;
	public static int cameraY;
	public static boolean showingMap;
	public boolean dirty2;
	public boolean dirty3;
	public static boolean battleWon;
	public static boolean battleLost;
	public static boolean inBattle;
	public static EarthQuake quakeEffect;
	public static BattleScreen activeMenu;
	public static Unit2 bgSprite;
	public static Character player;
	public static ObjectList bag;
	public static ObjectList equipBag;
	public static ObjectList actorList;
	public static ObjectList labelStrings;
	public static int mapStartX;
	public static int mapStartY;
	public static int gold;
	public static Image shadowImage;
	public static short[][] glyphTable;
	public static ScrollingText[] shopItems;
	public static int fadeAlpha;
	public static boolean fadeActive;
	public static int fadeMode;
	public static boolean battleActive;
	public static Unit2 cutsceneSprite;
	public static boolean cutsceneActive;
	public static int cutsceneDelay;
	public static int dialogTick;
	public static String[][] dialogPages;
	public int menuCursor;
	public static String[] menuItems;
	public static int saveMode;
	public static int nextScene;
	public static int[] enemyIndexes;
	public static int[] enemyRounds;
	public static boolean guiding;
	public static boolean fromScript;
	public static String titleText;
	public static String creditsText;
	public static String exitText;
	public boolean confirmingExit;
	public boolean confirmingSave;
	public byte shakeStep;
	public byte shakeMode;
	public byte shakeCount;
	public static boolean rewardShowing;
	public static byte activeType;
	public static Unit2 effectSprite;
	public static boolean confirmOpen;
	public static int guide;
	public static boolean hidingHud;
	public static ObjectList animNames;
	public static Unit2 bridePanel;
	public static int targetX;
	public static boolean inputLocked;
	public static ItemInfo2 leftItem;
	public static ItemInfo2 rightItem;
	public static String[] confirmText;
	public boolean actionMode;
	public ObjectList altList;
	public int cursor;
	public static byte confirmType;
	public static boolean confirmOpen3;
	public static boolean confirmAnswered;
	public static boolean choiceOpen;
	public static boolean canConfirm;
	public static byte screenMode;
	private byte lastKey;
	public boolean pauseRequested;
	public static boolean dialogActive;
	public static int cursorY2;
	public static boolean rotationActive;
	public static boolean blocked;
	public static boolean hidden2;
	public static boolean bannerShowing;
	public static boolean scrollShowing;
	public static boolean hintVisible;
	public static boolean overlayFadeActive;
	public static boolean fadeFull;
	public static boolean flashActive;
	public static boolean pendingRepaint;
	public static boolean pendingPaint;
	public static boolean menuOpen;
	public static ActorState[] fighters;
	public static ItemInfo[] levelTable;
	public static int battleCounter;
	public static int battleTimer;
	public static boolean gameOver;
	public static boolean soundEnabled;
	public static int currentSoundId;
	public static int currentSoundMode;

	// Sets the bonus that matches the unit's kind, scaled by its level.
	private static void applyUnitBonus(Unit unit) {
		if (unit != null) {
			switch (unit.kind) {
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
					unit.hpBonus = unit.level * 4;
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
					player = new Character();
					player.gold = 0;
					addSkill(0, false);
					addSkill(1, false);
					addSkill(2, false);
					addSkill(3, false);
				}

				player.level = level;
				player.maxLevel = player.level * 10;
				if (kind == 4) {
					player.exp = 18;
				} else if (kind == 7) {
					player.exp = 19;
				} else if (kind == 8) {
					player.exp = 20;
				} else if (kind == 9) {
					player.exp = 21;
				} else if (kind == 10) {
					player.exp = 22;
				} else {
					player.exp = kind;
				}

				try {
					player.attack = scaleStat(player, 5, levelTable[0].attackGrowth);
					player.defense = scaleStat(player, 5, levelTable[0].defenseGrowth);
					player.maxMp = scaleStat(player, 5, levelTable[0].mpGrowth);
					player.maxHp = scaleStat(player, 5, levelTable[0].hpGrowth);
					scaleStat(player, 5, levelTable[0].speedGrowth);
					player.element = levelTable[0].element;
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
			player.maxLevel = player.level * 10;
			try {
				player.attack = scaleStat(player, 5, levelTable[0].attackGrowth);
				player.defense = scaleStat(player, 5, levelTable[0].defenseGrowth);
				player.maxMp = scaleStat(player, 5, levelTable[0].mpGrowth);
				player.maxHp = scaleStat(player, 5, levelTable[0].hpGrowth);
				scaleStat(player, 5, levelTable[0].speedGrowth);
				player.element = levelTable[0].element;
				refreshItem(leftItem, null);
				refreshItem(rightItem, null);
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
				for (int i = 0; i < actorList.size; i++) {
					ActorState state;
					if ((state = (ActorState) actorList.get(i)).dead) {
						state.level += amount;
						state.hp = state.level * 10;

						try {
							state.attack = scaleStat(state, 6, state.id);
							state.defense = scaleStat(state, 6, state.title2);
							state.maxHp = scaleStat(state, 6, state.imagePath);
							state.maxMp = scaleStat(state, 6, state.soundPath);
							state.speed = scaleStat(state, 6, state.baseSpeed);
							state.hp = state.level * 10;
							applyPetBuffs(state);
							applyFusionBonus(state.gold, state);
							state.currentHp = state.maxHp;
							state.currentMp = state.maxMp;
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (state.level == 99) {
							addMessage(new StringBuffer(String.valueOf(state.name))
									.append("\u5df2\u5230\u8fbe\u6700\u5927\u7b49\u7ea7").toString());
						}
					}
				}
				return;
			}
			if (type == 2) {
				for (int i = 0; i < equipBag.size; i++) {
					Unit unit;
					if ((unit = (Unit) equipBag.get(i)).alive) {
						unit.level += amount;
						int remaining = unit.level;
						int factor = 2;
						for (; remaining > 1; remaining--) {
							factor *= 2;
						}

						unit.ttl = 10 * factor;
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
		gameOver = false;
		fadeActive = false;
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
		if (saveMode == 0) {
			stats = new int[enemyIndexes.length][4];

			for (int i = 0; i < stats.length; i++) {
				ActorData actor;
				(actor = fighters[enemyIndexes[i]]).level = enemyRounds[i];
				stats[i][0] = actor.kind;
				stats[i][1] = actor.level;
				stats[i][2] = actor.cost;
				stats[i][3] = actor.tier;
			}
		} else {
			stats = new int[enemyIndexes.length][4];

			for (int i = 0; i < stats.length; i++) {
				ActorData actor;
				(actor = fighters[enemyIndexes[i]]).level = enemyRounds[i];
				stats[i][0] = actor.kind;
				stats[i][1] = actor.level;
				stats[i][2] = actor.cost;
				stats[i][3] = actor.tier;
			}
		}

		battleCounter = 0;
		battleTimer = 0;
		activeMenu = new BattleScreen(fromScript);
		activeMenu.startBattle(this, nextScene, stats, saveMode);
	}

	private void handleKeys() {
		if (dirty) {
			if (isKeyPressed(64)) {
				dirty = false;
				playSound(currentSoundId, currentSoundMode);
				return;
			}
		} else if (confirmingExit) {
			if (isKeyPressed(64)) {
				confirmingExit = false;
				playSound(currentSoundId, currentSoundMode);
				clearCachedImage(75);
				clearCachedImage(76);
				clearCachedImage(79);
				return;
			}
			if (isKeyPressed(32)) {
				confirmingSave = false;
				openWebsite();
				clearCachedImage(75);
				clearCachedImage(76);
				clearCachedImage(79);
				return;
			}
		} else if (confirmingSave) {
			if (isKeyPressed(64)) {
				gameOver2 = true;
				confirmingSave = false;
				playSound(currentSoundId, currentSoundMode);
				clearCachedImage(75);
				clearCachedImage(77);
				clearCachedImage(64);
				return;
			}
			if (isKeyPressed(32)) {
				confirmingSave = false;
				openWebsite();
				clearCachedImage(75);
				clearCachedImage(77);
				clearCachedImage(64);
				return;
			}
		} else {
			if (hidden2) {
				handleTipInput();
				return;
			}
			if (blocked) {
				updateTip2();
				return;
			}
			if (confirmOpen) {
				handleSaveResult();
				return;
			}
			if (hintVisible) {
				updateHint();
				return;
			}
			if (menuOpen) {
				return;
			}
			if (!pauseRequested && !pendingRepaint && !dialogActive) {
				if (confirmOpen3) {
					if (isKeyPressed(64)) {
						if (!canConfirm) {
							confirmOpen3 = false;
							return;
						}
						confirmOpen3 = false;
						confirmAnswered = true;
						return;
					}
					if (isKeyPressed(32)) {
						if (gold >= 2500) {
							confirmType += 5;
							gold -= 2500;
							confirmOpen3 = false;
							return;
						}
						addMessage("\u91d1\u94b1\u4e0d\u8db3");
						return;
					}
				} else if (!choiceOpen) {
					switch (screenMode) {
						case 1:
							return;
						case 2:
							if (isKeyPressed(32)) {
								enterMode((byte) 4, 7);
								soundEnabled = true;
								return;
							}
							if (isKeyPressed(64)) {
								enterMode((byte) 4, 7);
								soundEnabled = false;
								return;
							}
							break;
						case 3:
							return;
						case 4:
							handleOptions();
							return;
						case 5:
						case 6:
							if (isKeyPressed(64)) {
								enterMode(lastKey, 2);
								return;
							}
							break;
						case 7:
							toggleSound();
							return;
						case 9:
							if (isKeyPressed(32)) {
								confirmingSave = true;
								return;
							}
							if (isKeyPressed(64)) {
								enterMode(lastKey, 2);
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
								battleWon = false;
								battleLost = false;
								battleActive = false;
								enterMode((byte) 4, 6);
								resetGame();
								return;
							}
							break;
						case 15:
							handleKeys2();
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
							openSaveDialog();
							break;
						case 27:
							onFinishKey();
							return;
						case 28:
							if (!dialogActive) {
								activeMenu.handleKey();
								return;
							}
							break;
						case 30:
							return;
						case 39:
							runBridgeEvent();
							return;
						case 100:
							startIntro();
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
			gameOver2 = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void renderScreen(Graphics g) {
		g.setFont(font);

		if (pauseRequested) {
			drawLoadingBar(g);
		} else if (confirmingExit) {
			fillScreen(g, 0);
			g.drawImage(getCachedImage(75), 52, 12, 0);
			g.drawImage(getCachedImage(79), 0, 212, 0);
			g.drawImage(getCachedImage(76), 262, 212, 0);
		} else if (confirmingSave) {
			fillScreen(g, 0);
			g.drawImage(getCachedImage(75), 52, 12, 0);
			g.drawImage(getCachedImage(77), 0, 212, 0);
			g.drawImage(getCachedImage(64), 262, 212, 0);
		} else if (dirty) {
			fillScreen(g, 0);
			drawImageFrame(g, null, 0, 0, 320, 240, 15393994, 16711552);
			g.setColor(0);
			g.drawString("\u6682\u505c",
					(320 - g.getFont().stringWidth("\u6682\u505c")) >> 1,
					120, 20);
			drawRightIcon(g, 320, 240);
		} else if (confirmOpen) {
			paintWorld(g);
			drawSaveDialog(g);
		} else {
			if (!labelStrings.isEmpty() && cursorY2 == -1 && !blocked) {
				showLabel(((Message) labelStrings.get(0)).text);
			}

			switch (screenMode) {
				case 1:
					drawSplash(g);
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
					if (screenMode == 6) {
						drawTile(g, 4, getCachedImage(52), 114, 10, 0, 0, 91, 112 / menuItems.length);
					} else if (screenMode == 5) {
						drawTile(g, 5, getCachedImage(52), 114, 10, 0, 0, 91, 112 / menuItems.length);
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
					if (fadeActive) {
						int base = 0;
						fillTranslucentRect(g, 0, 0, 320, 240, 0 | (fadeAlpha << 24));
						if (fadeMode == 0) {
							fadeAlpha += 10;
						} else if (fadeMode == 1) {
							fadeAlpha -= 10;
						}
					}
					if (bannerShowing) {
						drawBanner(g);
					}
					if (rewardShowing) {
						fillColorRect(g, 40, 16, 240, 208, 12893869, 0);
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
					if (labelStrings.isEmpty() && !confirmOpen3 && !choiceOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 16:
					paintWorld(g);
					drawStatusPanel(g, 176);
					if (labelStrings.isEmpty() && !confirmOpen3 && !choiceOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 17:
					paintWorld(g);
					if (actionMode) {
						drawPartyPanel(g, 176, altList);
					} else {
						drawPartyPanel(g, 176, actorList);
					}
					if (labelStrings.isEmpty() && !confirmOpen3 && !choiceOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 18:
					paintWorld(g);
					drawPartyScreen(g, 176);
					if (labelStrings.isEmpty() && !confirmOpen3 && !choiceOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 19:
					paintWorld(g);
					drawItemPanel(g, 176);
					if (labelStrings.isEmpty() && !confirmOpen3 && !choiceOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 25:
					paintWorld(g);
					drawSaveMenu(g);
					if (labelStrings.isEmpty() && !confirmOpen3 && !choiceOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 27:
					paintWorld(g);
					drawTitleMenu(g);
					break;
				case 28:
					if (activeMenu != null) {
						activeMenu.draw(g);
					}
					break;
				case 30:
					if (labelStrings.isEmpty() && !confirmOpen3 && !choiceOpen) {
						drawHomeIcon(g, 0, 240);
						drawRightIcon(g, 320, 240);
					}
					break;
				case 39:
					paintWorld(g);
					drawWeddingScreen(g, 176);
					if (labelStrings.isEmpty() && !confirmOpen3 && !choiceOpen) {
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

		if (!dirty) {
			if (!hidingHud) {
				if (overlayFadeActive) {
					updateFade();
					drawFade(g);
				}
				if (fadeFull && !pauseRequested) {
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
				}
				if (dialogActive) {
					handlePageKey();
					drawDialog(g, false);
				}
				if (scrollShowing) {
					updateScroll();
					drawScroll(g);
				}
				if (hintVisible) {
					drawHint(g);
				}
				if (flashActive) {
					drawFlash2(g);
				}
				if (menuOpen) {
					drawMenu(g);
				}
			}

			if (hidden2) {
				drawTip(g);
			}

			if (confirmOpen3 && confirmText != null) {
				int boxHeight = lineHeight * (confirmText.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawImageFrame(g, null, 0, boxTop, 320, boxHeight, 15393994, 16711552);

				for (int line = 0; line < confirmText.length; line++) {
					int textX = 320 - font.stringWidth(confirmText[line]) >> 1;
					drawOutlinedText(g, confirmText[line], textX, boxTop + 5 + line * lineHeight);
				}

				drawHomeIcon(g, 2, boxTop + boxHeight - 3);
				drawRightIcon(g, 320, boxTop + boxHeight - 2);
			}

			if (choiceOpen && confirmText != null) {
				int boxHeight = lineHeight * (confirmText.length + 1) + 10;
				int boxTop = 120 - boxHeight / 2;
				drawImageFrame(g, null, 0, boxTop, 320, boxHeight, 15393994, 16711552);

				for (int line = 0; line < confirmText.length; line++) {
					int textX = 320 - font.stringWidth(confirmText[line]) >> 1;
					drawOutlinedText(g, confirmText[line], textX, boxTop + 5 + line * lineHeight);
				}

				drawHomeIcon(g, 2, boxTop + boxHeight - 3);
				drawRightIcon(g, 320, boxTop + boxHeight - 2);
			}

			if (blocked) {
				drawMessage(g);
			}

			if (rotationActive) {
				drawImageRotated(g);
			}

			if (cutsceneActive) {
				fillScreen(g, 0);
				cutsceneSprite.draw(g, cutsceneSprite.x, cutsceneSprite.y,
						false, false, false);
				cutsceneSprite.nextFrame();
				dialogTick++;
				if (cutsceneSprite.finished && dialogTick > cutsceneDelay) {
					cutsceneActive = false;
				}
			}
		}
	}

	public final void paint(Graphics g) {
		if (pendingPaint) {
			drawQuake(g);
		}
		applyShake(g);
		if (pendingRepaint) {
			updateShake();
		}
		drawTransition(g);
	}

	private static void drawSoundMenu(Graphics g) {
		drawImageFrame(g, null, 0, 0, 320, 240, 15393994, 16711552);
		drawTile(g, 3, getCachedImage(52), 114, 10, 0, 0, 91, 112 / menuItems.length);
		g.setColor(0);
		g.drawString("\u58f0\u97f3:", (320 - g.getFont().stringWidth("\u58f0\u97f3:") >> 1), 120, 20);
		if (soundEnabled) {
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
				enterMode(lastKey, 2);
			} else if (isKeyPressed(176)) {
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					if (currentSoundId == -1) {
						currentSoundId = 0;
					}

					stopCurrentSound();
					playSound(currentSoundId, currentSoundMode);
				} else {
					stopCurrentSound();
				}
			}
		}
	}

	// Offsets the whole frame by a step of the current shake pattern.
	private void applyShake(Graphics g) {
		if (shakeCount != 0) {
			byte dx = 0;
			byte dy = 0;
			byte[] offsets = new byte[]{-4, 4, -2, 2, -1, 1};
			switch (shakeMode) {
				case 1:
					dx = offsets[shakeStep];
					break;
				case 2:
					offsets = new byte[]{-4, 4, -2, 2, -1, 1};
					dy = offsets[shakeStep];
					break;
				case 3:
					offsets = new byte[]{1, -1, -1, 0, 0, 0};
					dx = offsets[shakeStep];
					dy = offsets[shakeStep];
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
			if (shakeStep++ > offsets.length - 2) {
				shakeStep = 0;
				if (shakeCount != -1) {
					--shakeCount;
					if (shakeCount == 0) {
						shakeCount = 0;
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
}
