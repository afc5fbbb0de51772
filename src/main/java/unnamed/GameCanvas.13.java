package unnamed;

import game.Main;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameData {
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	public static Font font;

	public static final int screenWidth;

	public static final int lineHeight;

	public static boolean running;

	public static Main game;

	public boolean dirty;

	public boolean gameOver2;

	public static int frameCounter2;

	public static int coins;

	public static boolean soundOn;

	public static boolean dialogOpen;

	public boolean dirty2;

	public boolean dirty3;

	public static ObjectList bag;

	public int cursor2;

	public boolean confirmingExit;

	public boolean confirmingSave;

	public byte shakeStep;

	public byte shakeMode;

	public byte shakeCount;

	public static byte nextState;

	public static boolean loadRequested;

	public static boolean levelUpFlag;

	public static boolean flags[];

	public static int gold2;

	public Item[] items;

	public ItemInfo2[] rewardGoods;

	public static byte prevMode;

	public static byte curMode;

	public static final int dialogTextY;

	public static boolean optionsOpen;

	public int optionCount;

	public String options[];

	public int selection;

	public static ItemInfo2[] itemTemplates;

	public static ItemList itemList;

	public static Item[] itemDefs;

	public static TextHolder[] taskDefs;

	public static SkillData[] effects;

	public static ActorState[] fighters;

	public static NamePair[] stageDefs;

	public static ItemInfo[] levelTable;

	public static Unit[] skillDefs;

	public static Quest[] buffDefs;

	public static String[] textTable;

	public static String[] npcNames;

	public static Trait[] ruleTable;

	public final void openOptions(int count, String option1, String option2, String option3, String option4) {
		optionCount = count;
		options = new String[optionCount];
		if ((!option1.equals("") || option1 != null) && count >= 1) {
			options[0] = option1;
		}
		if ((!option2.equals("") || option2 != null) && count >= 2) {
			options[1] = option2;
		}
		if ((!option3.equals("") || option3 != null) && count >= 3) {
			options[2] = option3;
		}
		if ((!option4.equals("") || option4 != null) && count >= 4) {
			options[3] = option4;
		}
		selection = 0;
		optionsOpen = true;
		enterMode((byte) 26, 4);
	}

	private void closeOptions() {
		options = null;
		optionsOpen = false;
		enterMode((byte) 10, 2);
	}

	private void handleOptionKeys() {
		// key masks: 176 closes, 260 moves up, 2056 moves down
		if (isKeyPressed(176)) {
			closeOptions();
		} else if (isKeyPressed(260)) {
			selection--;
			if (selection < 0) {
				selection = optionCount - 1;
			}
		} else if (isKeyPressed(2056)) {
			selection++;
			if (selection > optionCount - 1) {
				selection = 0;
			}
		}
	}

	private static void drawLockedChestPrompt(Graphics g) {
		String text = "\u5b9d\u7bb1\u6709\u9501\uff0c\u662f\u5426\u5f00\u542f";
		drawOutlinedText(g, text, (320 - font.stringWidth(text)) >> 1, dialogTextY);

		drawHomeIcon(g, 2, 238);
		drawLeftIcon(g, 318, 238);
	}

	public static int evaluateExpression(Object obj, int mode, String s) throws EvalException {
		return (int) (new Evaluator(obj, mode)).evaluate(s);
	}

	public static void setItemList(ItemList itemslist) {
		itemList = itemslist;
	}

	private static void loadItemTemplates() {
		DataInputStream dis = openResource(ResourceIds.files[38]);
		int count;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;) {
				dis.readByte();
			}
			itemTemplates = new ItemInfo2[count = dis.readUnsignedShort()];
			for (int idx = 0; idx < count; idx++) {
				ItemInfo2 t = new ItemInfo2();
				t.type = ((short) idx);
				t.label = dis.readUTF();
				t.description = dis.readUTF();
				t.weight = dis.readShort();
				t.price = dis.readShort();
				t.level = dis.readByte();
				t.slot = dis.readByte();
				t.minX = dis.readShort();
				t.minY = dis.readShort();
				t.maxX = dis.readShort();
				t.maxY = dis.readShort();
				t.category = dis.readByte();
				itemTemplates[idx] = t;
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
		DataInputStream dis = openResource(ResourceIds.files[42]);
		int goodsSize;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;) {
				dis.readByte();
			}

			itemDefs = new Item[goodsSize = dis.readUnsignedShort()];
			for (int idx = 0; idx < goodsSize; idx++) {
				Item goods = new Item();
				goods.id = ((short) idx);
				goods.name = dis.readUTF();
				goods.description = dis.readUTF();
				goods.price = dis.readShort();
				goods.type = dis.readByte();
				goods.subType = dis.readByte();
				goods.target = dis.readByte();
				goods.value = dis.readShort();
				goods.duration = dis.readShort();
				goods.iconName = dis.readUTF();
				goods.useText = dis.readUTF();
				goods.quality = dis.readByte();
				goods.maxStack = dis.readByte();
				goods.flag = dis.readByte();
				itemDefs[idx] = goods;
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
		DataInputStream dis = openResource(ResourceIds.files[90]);
		int taskSize;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;)
				dis.readByte();
			taskDefs = new TextHolder[taskSize = dis.readUnsignedShort()];
			for (int idx = 0; idx < taskSize; idx++) {
				TextHolder taskDef = new TextHolder();
				dis.readUTF();
				taskDef.value = dis.readUTF();
				taskDefs[idx] = taskDef;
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
		DataInputStream dis = openResource(ResourceIds.files[88]);
		int skillSize;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;) {
				dis.readByte();
			}

			effects = new SkillData[skillSize = dis.readUnsignedShort()];
			for (int idx = 0; idx < skillSize; idx++) {
				SkillData data = new SkillData();
				data.id = ((byte) idx);
				data.name = dis.readUTF();
				data.description = dis.readUTF();

				dis.readByte();
				data.type = dis.readByte();
				data.target = dis.readByte();
				data.cost = dis.readShort();
				data.range = dis.readByte();
				data.level = dis.readByte();
				data.power = dis.readShort();
				data.cooldown = dis.readShort();
				data.duration = dis.readShort();
				dis.readByte();
				data.effectValue = dis.readShort();
				data.effectChance = dis.readShort();
				data.effectType = dis.readByte();
				data.castTime = dis.readShort();
				data.animation = dis.readByte();
				data.effectName = dis.readUTF();
				data.offsetX = dis.readShort();
				data.offsetY = dis.readShort();
				data.radius = dis.readShort();
				dis.readShort();
				data.soundId = dis.readByte();
				effects[idx] = data;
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
		DataInputStream dis = openResource(ResourceIds.files[37]);
		int enemyCount;
		try {
			int idx;
			for (idx = dis.readUnsignedByte(); idx-- > 0;) {
				dis.readByte();
			}

			fighters = new ActorState[enemyCount = dis.readUnsignedShort()];
			for (int endx = 0; endx < enemyCount; endx++) {
				ActorState enemy = new ActorState();

				enemy.id = ((byte) endx);
				enemy.name = dis.readUTF();
				enemy.description = dis.readUTF();

				enemy.level = dis.readByte();
				enemy.kind = dis.readByte();
				enemy.spriteId = dis.readShort();

				enemy.hpExpr = dis.readUTF();
				enemy.hp = evaluateExpression(enemy, 1, enemy.hpExpr);

				enemy.attackExpr = dis.readUTF();
				enemy.attack = evaluateExpression(enemy, 1, enemy.attackExpr);

				enemy.defenseExpr = dis.readUTF();
				enemy.defense = evaluateExpression(enemy, 1, enemy.defenseExpr);

				enemy.speedExpr = dis.readUTF();
				enemy.speed = ((byte) evaluateExpression(enemy, 1, enemy.speedExpr));
				enemy.dodgeExpr = dis.readUTF();
				enemy.dodge = ((byte) evaluateExpression(enemy, 1, enemy.dodgeExpr));
				enemy.expExpr = dis.readUTF();
				enemy.exp = evaluateExpression(enemy, 1, enemy.expExpr);
				byte skillIndex = dis.readByte();
				byte talentIndex = dis.readByte();
				enemy.skill = effects[skillIndex];
				enemy.talent = buffDefs[talentIndex];
				enemy.talents.add(enemy.talent);
				enemy.skills.add(enemy.skill);

				enemy.goldExpr = dis.readUTF();
				enemy.gold = evaluateExpression(enemy, 1, enemy.goldExpr);
				enemy.introText = dis.readUTF();
				enemy.attackText = dis.readUTF();
				enemy.defeatText = dis.readUTF();
				fighters[endx] = enemy;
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
		DataInputStream dis = openResource(ResourceIds.files[92]);
		int skillSize;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;)
				dis.readByte();
			stageDefs = new NamePair[skillSize = dis.readUnsignedShort()];
			for (int idx = 0; idx < skillSize; idx++) {
				NamePair skill = new NamePair();
				dis.readUTF();
				skill.first = dis.readUTF();
				skill.second = dis.readUTF();
				stageDefs[idx] = skill;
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
		DataInputStream dis = openResource(ResourceIds.files[84]);
		int itemSize;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;) {
				dis.readByte();
			}
			levelTable = new ItemInfo[itemSize = dis.readUnsignedShort()];
			for (int idx = 0; idx < itemSize; idx++) {
				ItemInfo item = new ItemInfo();
				dis.readUTF();
				dis.readUTF();
				dis.readByte();
				dis.readShort();
				item.name = dis.readUTF();
				item.title = dis.readUTF();
				item.description = dis.readUTF();
				item.portrait = dis.readUTF();
				dis.readByte();
				item.job = dis.readByte();
				item.statExpr = dis.readUTF();
				evaluateExpression(item, 0, item.statExpr);
				dis.readInt();
				levelTable[idx] = item;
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
		DataInputStream dis = openResource(ResourceIds.files[80]);
		int itemSize;
		try {
				int i;
				for (i = dis.readUnsignedByte(); i-- > 0;)
					dis.readByte();

				skillDefs = new Unit[itemSize = dis.readUnsignedShort()];
				for (int idx = 0; idx < itemSize; idx++) {
					Unit item = new Unit();
					item.id = ((byte) idx);
					item.name = dis.readUTF();
					item.description = dis.readUTF();
					dis.readByte();
					item.speed = dis.readShort();
					dis.readUTF();

					item.price = dis.readShort();
					skillDefs[idx] = item;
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
		DataInputStream dis = openResource(ResourceIds.files[83]);

		int itemSize;
		try {
			int i;
			for (i = dis.readUnsignedByte(); i-- > 0;) {
				dis.readByte();
			}

			buffDefs = new Quest[itemSize = dis.readUnsignedShort()];
			for (int idx = 0; idx < itemSize; idx++) {
				Quest item = new Quest();
				item.id = ((byte) idx);

				item.name = dis.readUTF();
				item.description = dis.readUTF();
				dis.readByte();
				dis.readByte();
				dis.readByte();
				item.effectExpr = dis.readUTF();

				item.type = dis.readByte();
				item.value = dis.readByte();
				dis.readByte();
				buffDefs[idx] = item;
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
		DataInputStream dis = openResource(ResourceIds.files[86]);
		int i;
		try {
			for (i = dis.readUnsignedByte(); i-- > 0;)
				dis.readByte();
			textTable = new String[i = dis.readUnsignedShort()];
			for (int idx = 0; idx < i; idx++) {
				textTable[idx] = dis.readUTF();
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
		DataInputStream dis = openResource(ResourceIds.files[81]);

		int i;
		try {
			int idx;
			for (idx = dis.readUnsignedByte(); idx-- > 0;)
				dis.readByte();
			npcNames = new String[i = dis.readUnsignedShort()];
			for (idx = 0; idx < i; idx++) {
				npcNames[idx] = dis.readUTF();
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
		DataInputStream dis = openResource(ResourceIds.files[36]);
		int i;
		try {
			for (i = dis.readUnsignedByte(); i-- > 0;) {
				dis.readByte();
			}

			ruleTable = new Trait[i = dis.readUnsignedShort()];
			for (int idx = 0; idx < i; idx++) {
				Trait trait = new Trait();
				dis.readUTF();
				trait.type = dis.readByte();
				trait.rate = dis.readByte();

				trait.dropList = dis.readUTF();
				trait.count = dis.readByte();
				ruleTable[idx] = trait;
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

}
