package unnamed;

import game.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, GameData {
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font font;
	public static final int screenWidth;
	public static boolean paused;
	public static boolean running;
	public static Unit2 menu;
	public static Main game;
	public boolean dirty;
	public boolean gameOver2;
	public static int frameCounter2;
	public static int coins;
	public boolean dirty2;
	public static Unit2 bgSprite;
	public static ObjectList bag;
	public static ObjectList equipBag;
	public static ObjectList actorList;
	public static ObjectList labelStrings;
	public static int mapStartX;
	public static int mapStartY;
	public static int frameCounter;
	public static Image shadowImage;
	public static Graphics screenGraphics;
	public int cursor;
	public static ObjectList animNames;
	public static Unit2 actor;
	public static int targetX;
	public static int targetY;
	public static boolean inputLocked;
	public byte equipSlot;
	public static ItemInfo2 leftItem;
	public int blinkCounter;
	public static boolean hidden;
	public static byte gameState;
	public static byte[] rawAnimData;
	public static int animDataOffset;
	public static byte[] rawPlayData;
	public static int objectCount;
	public static int pairCount;
	public static short[] baseTiles;
	public static int[] frameLengths;
	public static short[] frameOffsets;
	public static int animGroupCount;
	public static short[] groupIds;
	public static short[] groupSizes;
	public static short[][] groupSubIds;
	public static byte[][][] groupData;
	public static Image[] animImages;
	public static SpriteData[] animFrames;
	public static int animFrameCount;
	public static int[] animFrameFlags;
	public static final Object[] imageCache;
	public static Unit2[] actors;
	public static Unit2[] visibleActors;
	public static int visibleCount;
	public static int activeSpriteCount;
	public static int poolSize;
	public static int freeIndex;
	public static int pendingAdds;
	public static byte[] indexTable;
	public static int indexEntryCount;
	public static Player[] midiPlayers;
	public static boolean soundEnabled;
	public static int currentSoundId;
	public static int cursorY2;
	public static long lastSoundTime;
	public static int keysHeld;
	public static int keysPressed;
	public static int keysReleased;
	public static int keysDoubleTap;
	public static int lastPressedKeys;
	public static int pressFrames;
	public static int rawKeyState;
	public static int[] keyCooldown;

	private static void resetAnimState() {
		if (gameState == 10) {
			menu = null;
		}
		animDataOffset = 0;
		rawPlayData = null;
		objectCount = 0;
		pairCount = 0;
		baseTiles = null;
		frameLengths = null;
		frameOffsets = null;
	}

	private static void resetGroupData() {
		animGroupCount = 0;
		groupIds = null;
		groupSizes = null;
		groupSubIds = null;
		groupData = null;
	}

	private static int loadGroups(int offset) {
		animGroupCount = readByteAt(rawAnimData, offset);

		if (animGroupCount == 0) {
			return offset + 1;
		}

		offset++;
		groupIds = new short[animGroupCount];
		groupSizes = new short[animGroupCount];
		groupSubIds = new short[animGroupCount][];
		groupData = new byte[animGroupCount][][];

		for (int i = 0; i < animGroupCount; i++) {
			groupIds[i] = readShortAt(rawAnimData, offset);
			offset += 2;
			byte subCount = readByteAt(rawAnimData, offset);
			offset++;
			groupSizes[i] = (short) subCount;
			groupSubIds[i] = new short[subCount];
			groupData[i] = new byte[subCount][];

			for (int j = 0; j < subCount; j++) {
				groupSubIds[i][j] = readShortAt(rawAnimData, offset);
				offset += 2;
				byte entryCount = readByteAt(rawAnimData, offset);
				offset++;
				// each entry takes 10 bytes
				groupData[i][j] = new byte[entryCount * 10];
				copyBytes(rawAnimData, offset, groupData[i][j]);
				offset += groupData[i][j].length;
			}
		}

		return offset;
	}

	public static void clearAnimCache() {
		animImages = null;
		animFrames = null;
		animFrameCount = 0;
		animFrameFlags = null;
	}

	private static SpriteData loadFrame(int index) {
		DataInputStream stream = null;

		if (animFrames == null) {
			try {
				stream = openResource(ResourceIds.paths[0]);
				short size = stream.readShort();
				animFrameCount = size;
				animFrames = new SpriteData[animFrameCount];
				animFrameFlags = new int[animFrameCount];
			} catch (Exception e) {
			} finally {
				if (stream != null) {
					try {
						stream.close();
						stream = null;
						indexTable = null;
						System.gc();
					} catch (IOException e) {
					}
				}
			}
		}

		try {
			if (animFrames[index] == null) {
				stream = openFrameStream(ResourceIds.paths[0], index);
				stream.readUnsignedShort();
				SpriteData frame = new SpriteData();
				frame.load(stream);
				animFrames[index] = frame;
				animFrameFlags[index] = frame.version;
			}
		} catch (Exception e) {
			logMessage("anim");
		} finally {
			if (stream != null) {
				try {
					stream.close();
					indexTable = null;
					System.gc();
				} catch (IOException e) {
				}
			}
		}

		return animFrames[index];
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
			stream = openResource(ResourceIds.paths[0]);

			if (animFrames == null) {
				short size = stream.readShort();
				animFrameCount = size;
				animFrames = new SpriteData[animFrameCount];
				animFrameFlags = new int[animFrameCount];
				indexEntryCount = animFrameCount;
				indexTable = new byte[indexEntryCount * 6];
				stream.readFully(indexTable, 0, indexEntryCount * 6);
			}

			for (int i = 0; i < gaps.length; i++) {
				if (gaps[i] == 0) {
					if (animFrames[ids[i]] == null) {
						stream.readUnsignedShort();
						SpriteData frame = new SpriteData();
						frame.load(stream);
						animFrames[ids[i]] = frame;
						animFrameFlags[ids[i]] = frame.version;
					}
				} else if (gaps[i] > 0) {
					for (int j = 0; j < gaps[i]; j++) {
						stream.skip(stream.readUnsignedShort());
					}

					stream.readUnsignedShort();
					SpriteData frame = new SpriteData();
					frame.load(stream);
					animFrames[ids[i]] = frame;
					animFrameFlags[ids[i]] = frame.version;
				}
			}
		} catch (Exception e) {
			logMessage(new StringBuffer().append(e.toString()).append("anim").toString());
		} finally {
			if (stream != null) {
				try {
					stream.close();
					indexTable = null;
					System.gc();
				} catch (IOException e) {
				}
			}
		}

		return animFrames;
	}


	public static void loadFrameImages(int animId, boolean packed) {
		if (animImages == null) {
			animImages = new Image[GameAssets.imageFiles.length];
		}

		SpriteData anim;

		if (((anim = animFrames[animId]).version & 1) == 0) {
			for (int i = 0; i < anim.idList.length; i++) {
				int imageId = anim.idList[i];

				if (animImages[imageId] == null) {
					if (packed) {
						DataInputStream stream = null;

						try {
							byte[] data = new byte[(stream = openFrameStream("/ai.bin", imageId)).readUnsignedShort()];
							stream.read(data);
							animImages[imageId] = Image.createImage(data, 0, data.length);
						} catch (Exception e) {
						} finally {
							if (stream != null) {
								try {
									stream.close();
									indexTable = null;
									System.gc();
								} catch (IOException e) {
								}
							}
						}
					} else {
						try {
							animImages[imageId] = loadPngImage(joinTokens(new StringBuffer().append("/").append(GameAssets.imageFiles[imageId]).toString(), ".png", ".dat"));
						} catch (Exception e) {
							logMessage("   error animation image");
						}
					}
				}
			}


			for (int i = 0; i < activeSpriteCount; i++) {
				if (actors[i] != null && (actors[i].frameData != null) && (actors[i].kind == animId)) {
					actors[i].images = new Image[anim.idList.length];

					for (int j = 0; j < anim.idList.length; j++) {
						actors[i].images[j] = animImages[anim.idList[j]];
					}
				}
			}

			for (int i = 0; i < visibleCount; i++) {
				if (visibleActors[i] != null && (visibleActors[i].frameData != null) && (visibleActors[i].kind == animId)) {
					visibleActors[i].images = new Image[anim.idList.length];

					for (int j = 0; j < anim.idList.length; j++) {
						visibleActors[i].images[j] = animImages[anim.idList[j]];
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
		if (animFrames == null) {
			return;
		}

		SpriteData frame = animFrames[spriteId];

		for (int i = 0; i < frame.idList.length; i++) {
			int frame_idx = frame.idList[i];
			animImages[frame_idx] = null;

			for (int j = 0; j < activeSpriteCount; j++) {
				if (actors[j].kind == spriteId) {
					actors[j].setFlag(16, true);
					actors[j].images = null;
				}
			}
		}

		System.gc();
	}

	public static Image getCachedImage(int imgIndex) {
		if (imageCache[imgIndex] == null) {
			try {
				imageCache[imgIndex] = loadPngImage(joinTokens(ResourceIds.paths[imgIndex], ".png", ".dat"));
			} catch (Exception e) {
				logMessage(new StringBuffer().append("!!! ").append(ResourceIds.paths[imgIndex]).toString());
			}
		}

		return (Image) imageCache[imgIndex];
	}

	private static void removeCachedImage(Image image) {
		if (image == null) {
			return;
		}

		for (int i = 0; i < imageCache.length; i++) {
			if (image.equals(imageCache[i])) {
				imageCache[i] = null;
				return;
			}
		}
	}

	public static void clearCachedImage(int imgIndex) {
		imageCache[imgIndex] = null;
	}

	private static void resetSpriteFlags() {
		visibleCount = 0;
		activeSpriteCount = 0;

		for (int i = 0; i < poolSize; i++) {
			actors[i].reset2();
			actors[i].images = null;
			actors[i].index = -1;
		}
	}

	private static void initSpritePool() {
		visibleCount = 0;
		activeSpriteCount = 0;
		actors = new Unit2[poolSize];
		visibleActors = new Unit2[poolSize];

		for (int i = 0; i < poolSize; i++) {
			actors[i] = new Unit2();
			actors[i].index = -1;
		}

		freeIndex = poolSize;
		pendingAdds = 0;
	}

	public static Unit2 createSprite(int aClass, int mode, boolean pooled) {
		loadFrame(aClass);
		loadFrameImages(aClass, false);
		Unit2 sprite;

		if (pooled) {
			freeIndex--;
			sprite = actors[freeIndex].spawn(freeIndex, aClass, mode);
			actors[freeIndex].createIndicator();
			pendingAdds++;
		} else {
			sprite = new Unit2();
			sprite.spawn(freeIndex, aClass, mode);
		}

		return sprite;
	}

	private static void swapSprites(Unit2[] sprites, int first, int second) {
		Unit2 temp = sprites[second];
		sprites[second] = sprites[first];
		sprites[first] = temp;
	}

	public static Unit2 findSprite(int id) {
		for (int i = 0; i < actors.length; i++) {
			if (id == actors[i].spawnId) {
				return actors[i];
			}
		}

		return null;
	}

	private static void removeSprite(int slot) {
		int oldIndex = slot;

		if (slot < objectCount) {
			actors[slot].reset2();
			actors[slot].index = oldIndex;
			actors[slot].setFlag(28, true);
		} else {
			int i = slot;

			for (; i < activeSpriteCount && slot < activeSpriteCount; i++) {
				if (actors[i].index > -1) {
					actors[i + 1].index--;
					actors[i].index = -1;
					actors[i].reset2();
					swapSprites(actors, i + 1, i);
				}
			}

			activeSpriteCount--;
		}

		rebuildVisibleList();
	}

	private static void addVisibleSprite(int slot) {
		Unit2 sprite;

		if ((sprite = actors[slot]).index > -1 && !sprite.hasFlag(80) && sprite.frameData != null && (sprite.frameData.version & 1) == 0) {
			visibleActors[visibleCount] = sprite;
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
		indexEntryCount = stream.readUnsignedShort();
		indexTable = new byte[indexEntryCount * 6];
		stream.readFully(indexTable, 0, indexEntryCount * 6);
		short redirect;
		int offset;
		int entry;

		if ((redirect = (short) readBigEndian(indexTable, index * 6 + 4, 2)) == -1) {
			if (index > 0) {
				offset = readBigEndian(indexTable, (index - 1) * 6, 4);
				entry = index - 1;
			} else {
				offset = 0;
				entry = index - 1;
			}

			while (offset == -1) {
				offset = readBigEndian(indexTable, (entry--) * 6, 4);
			}
		} else {
			if (redirect > 0) {
				offset = readBigEndian(indexTable, (redirect - 1) * 6, 4);
				entry = redirect - 1;
			} else {
				offset = 0;
				entry = redirect - 1;
			}

			while (offset == -1) {
				offset = readBigEndian(indexTable, (entry--) * 6, 4);
			}
		}

		stream.skip(offset);
		return stream;
	}

	private static int frameSize(int index) {
		int start = 0;

		if (index > 0) {
			start = readBigEndian(indexTable, (index - 1) * 6, 4);
		}

		return readBigEndian(indexTable, index * 6, 4) - start;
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
		if (midiPlayers[soundId] == null) {
			DataInputStream stream = null;

			try {
				stream = openFrameStream(ResourceIds.paths[87], soundId);
				byte[] data = new byte[frameSize(soundId)];
				stream.readFully(data);
				InputStream input = new ByteArrayInputStream(data);
				midiPlayers[soundId] = Manager.createPlayer(input, "audio/midi");
				midiPlayers[soundId].realize();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
						indexTable = null;
						System.gc();
					} catch (IOException e) {
					}
				}
			}

			lastSoundTime = System.currentTimeMillis();
		}
	}

	public static void playSound(int soundId, int loopCount) {
		if (soundId < 0) {
			return;
		}

		cursorY2 = loopCount;
		currentSoundId = soundId;

		if (soundEnabled && !hidden) {
			if (midiPlayers == null) {
				try {
					DataInputStream stream = openFrameStream(ResourceIds.paths[87], 0);

					stream.close();
					midiPlayers = new Player[indexEntryCount];
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			loadMidi(soundId);

			if (midiPlayers[soundId] == null || midiPlayers[soundId].getState() == Player.STARTED) {
				stopCurrentSound();
			}

			try {
				long elapsed = System.currentTimeMillis() - lastSoundTime;

				if (elapsed < 100) {
					Thread.sleep(100);
				}

				cursorY2 = loopCount;
				currentSoundId = soundId;
				midiPlayers[soundId].setLoopCount(loopCount);
				midiPlayers[soundId].start();
			} catch (Exception e) {
				logMessage("pSd");
			}
		}
	}

	private static void stopSound(int soundId, boolean release) {
		if (soundId >= 0 && midiPlayers != null) {
			Player player;

			if ((player = midiPlayers[soundId]) != null) {
				try {
					player.stop();

					if (release) {
						midiPlayers[soundId].close();
						midiPlayers[soundId] = null;
						currentSoundId = -1;
						cursorY2 = -1;
						System.gc();
					}

					lastSoundTime = System.currentTimeMillis();
				} catch (Exception e) {
					logMessage("sSd");
				}
			}
		}
	}

	private static void stopCurrentSound() {
		stopSound(currentSoundId, false);
	}

	public static void resetKeyState() {
		keysReleased |= keysPressed;
		lastPressedKeys = 0;
		keysDoubleTap = 0;
		keysPressed = 0;
		keysHeld = 0;
		pressFrames = 0;
		rawKeyState = 0;

		for (int i = 0; i < 32; i++) {
			keyCooldown[i] = 0;
		}
	}

	private static int readKeyState() {
		return rawKeyState;
	}

	private static void updateKeyState() {
		int state = readKeyState();
		int pressed = ~keysHeld & state;
		int released = keysHeld & ~state;
		keysPressed = pressed;
		keysReleased = released;
		keysHeld = state;
		pressFrames++;

		if (keysPressed != 0) {
			// the same keys pressed again within 4 frames count as a double tap
			if (lastPressedKeys != 0 && pressFrames < 4 && lastPressedKeys == keysPressed) {
				keysDoubleTap = keysPressed;
				lastPressedKeys = 0;
				return;
			}

			pressFrames = 0;
			keysDoubleTap = 0;
			lastPressedKeys = keysPressed;
			return;
		}

		if (keysDoubleTap != 0) {
			keysDoubleTap = 0;
		}
	}

	public static boolean isKeyHeld(int mask) {
		return (keysHeld & mask) != 0;
	}

	public static boolean isKeyPressed(int mask) {
		return (keysPressed & mask) != 0;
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
		rawKeyState |= mask;
	}

	private static void releaseKeys(int mask) {
		rawKeyState &= ~mask;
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
			screenGraphics.drawRegion(img, regionX, regionY, regionW, regionH, transform, destX - shadowX + shadowImage.getWidth() / 2, destY - shadowY + shadowImage.getHeight(), 20);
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
}
