package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameTask {
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int screenWidth;
    public static boolean paused;
    public static boolean running;
    public static int frameCounter2;
    public boolean dirty2;
    public static int levelIndex;
    public static WaveEffect currentMenu;

    public static BattleScreen activeMenu;

    public static ObjectList equipBag;
    public static ObjectList actorList;
    public static byte activeType;
    public static Counters hero;
    public static boolean confirmOpen;
    public static int experience;

    public static boolean hidingHud;
    public static int menuCount;

    public int blinkCounter;

    public static boolean hasBounds;

    public static short[] bounds;
    /** Camera scroll offset in world pixels. */
    public static int cameraX;
    public static int cameraY;
    /** Point the camera centres on. */
    public static int focusX;
    public static int focusY;
    public static int shakeTicks;
    public static Counters focusTarget;
    public static boolean canProceed;
    public static int tileShiftX;
    public static int tileShiftY;
    public static boolean useBuffer;

    public static short[][][] tileLayers;
    public static Image[] tileImages;
    public static byte[] tilesPerRow;
    public static boolean dialogOpened;

    public static boolean sortEnabled;
    public static int layerCount;
    public static short[] layerCols;
    public static short[] layerRows;
    public static byte[] tileW;
    public static byte[] tileH;
    public static byte[] layerFlags;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int bufferW;
    public static int bufferH;
    public static int mapRows;
    public static int mapCols;
    public static int cellW;
    public static int cellH;
    public static int mapPixelW;
    public static int mapPixelH;
    public static int cellRowsPerView;
    public static int cellColsPerView;
    public static int dirtyX0;
    public static int dirtyX1;
    public static int dirtyY0;
    public static int dirtyY1;
    public static int layer2Cols;
    public static int layer2Rows;
    public static int layer2TileW;
    public static int layer2TileH;
    public static Random rng;

    public static String[] strings;

    public static byte[] rawAnimData;
    public static int animDataOffset;
    public static byte[] rawPlayData;
    public static int objectCount;
    public static int pairCount;
    public static short[] baseTiles;
    public static int[] frameLengths;
    public static short[] frameOffsets;
    public static short[] objectExtents;

    public static int activeSpriteCount;

    public static byte[] indexTable;

    /** Reset the camera to the origin and drop any focus target. */
    private static void resetScroll() {
        cameraX = 0;
        cameraY = 0;
        focusTarget = null;
    }

    public static void setFocus(Counters target, boolean instant) {
        focusTarget = target;
        canProceed = instant;
        dialogOpened = instant;
        updateScroll(instant);
    }

    private static void updateScroll(boolean instant) {
        int newCameraX;
        int newCameraY;
        int clampMinX;
        int clampMinY;
        int clampMaxX;
        int clampMaxY;
        if (focusTarget != null) {
            focusX = focusTarget.posX;
            focusY = focusTarget.posY;
        }
        // Centre camera on focusX, clamping to zone bounds when set.
        newCameraX = focusX - 160;
        clampMinX = hasBounds ? bounds[0] : 0;
        clampMaxX = hasBounds ? bounds[2] : mapPixelW - 320;
        if (newCameraX < clampMinX) {
            newCameraX = clampMinX;
        } else if (newCameraX >= clampMaxX) {
            newCameraX = clampMaxX - 1;
        }
        newCameraY = focusY - 120;
        clampMinY = hasBounds ? bounds[1] : 0;
        clampMaxY = hasBounds ? bounds[3] : mapPixelH - 240;
        if (newCameraY < clampMinY) {
            newCameraY = clampMinY;
        } else if (newCameraY >= clampMaxY) {
            newCameraY = clampMaxY - 1;
            if (newCameraY < 0) {
                newCameraY = 0;
            }
        }
        if (shakeTicks > 0) {
            cameraY += shakeTicks % 2 == 1 ? 4 : -4;
            shakeTicks--;
        }
        if (instant) {
            cameraX = newCameraX;
            cameraY = newCameraY;
            focusX = newCameraX + 160;
            focusY = newCameraY + 120;
        } else {
            int deltaX = newCameraX - cameraX;
            int deltaY = newCameraY - cameraY;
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
            cameraX += deltaX / 2;
            cameraY += deltaY / 2;
        }
        if (newCameraX >> 2 == cameraX >> 2
                || (newCameraX >> 2) - 1 == cameraX >> 2
                || newCameraX >> 2 == (cameraX >> 2) - 1) {
            canProceed = true;
        }
    }

    private static void releaseTiles() {
        tilesPerRow = null;
        layerCols = null;
        layerRows = null;
        tileW = null;
        tileH = null;
        tileLayers = null;
    }

    private static void loadTileLayers(int filePage) {
        DataInputStream inputStream = null;
        try {
            inputStream = openFrameStream(ResourceIds.paths[82], filePage);
            layerCount = inputStream.readUnsignedByte();
            layerFlags = new byte[layerCount];
            layerCols = new short[layerCount];
            layerRows = new short[layerCount];
            tileW = new byte[layerCount];
            tileH = new byte[layerCount];
            tileLayers = new short[layerCount][][];
            for (int layer = 0; layer < layerCount; layer++) {
                layerFlags[layer] = inputStream.readByte();
                layerRows[layer] = inputStream.readShort();
                layerCols[layer] = inputStream.readShort();
                tileW[layer] = inputStream.readByte();
                tileH[layer] = inputStream.readByte();
                tileLayers[layer] = new short[layerCols[layer]][layerRows[layer]];
                int row;
                // The last layer is stored with one byte per cell, the others with two.
                if (layer + 1 == layerCount) {
                    for (row = 0; row < layerCols[layer]; row++) {
                        int col = 0;
                        while (col < layerRows[layer]) {
                            tileLayers[layer][row][col] = inputStream.readByte();
                            col++;
                        }
                    }
                } else {
                    for (row = 0; row < layerCols[layer]; row++) {
                        int col = 0;
                        while (col < layerRows[layer]) {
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
            tilesPerRow = new byte[tileImages.length];
            for (i = 0; i < tileImages.length; i++) {
                try {
                    tmpFile = GameAssets.gridSizes[levelIndex][i];
                    if (i <= 0 || GameAssets.gridSizes[levelIndex][i - 1] != tmpFile) {
                        if (clearOldMap) {
                            DataInputStream stream = null;
                            int len;
                            byte[] data = null;
                            try {
                                stream = openFrameStream(ResourceIds.paths[30], tmpFile);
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
                tilesPerRow[i] = (byte) (tileImages[i].getWidth() / tileW[i]);
            }
        }
    }

    private static void initLayout() {
        int middle1;
        sortEnabled = layerFlags[layerCount - 1] == 1;
        mapRows = layerCols[0];
        mapCols = layerRows[0];
        cellW = tileW[0];
        cellH = tileH[0];
        mapPixelW = mapCols * cellW;
        mapPixelH = mapRows * cellH;
        layer2Cols = layerCols[2];
        layer2Rows = layerRows[2];
        layer2TileW = tileW[2];
        layer2TileH = tileH[2];
        bufferW = 320;
        bufferW += 320 % cellW;
        bufferW = bufferW / cellW * cellW + cellW;
        bufferH = 240;
        bufferH += 240 % cellH;
        bufferH = bufferH / cellH * cellH + cellH;
        cellRowsPerView = bufferH / cellH;
        cellColsPerView = bufferW / cellW;
        if (useBuffer) {
            bufferImage = Image.createImage(bufferW, bufferH);
            bufferGraphics = bufferImage.getGraphics();
        }
        loadTileImages(true);
        if (sortEnabled) {
            middle1 = 4;
            tileShiftX = middle1;
            tileShiftY = 3;
        } else {
            middle1 = 4;
            tileShiftX = middle1;
            tileShiftY = 4;
        }
        dialogOpened = true;
    }

    private static void unloadLevel() {
        tileLayers = null;
        tileImages = null;
        layerCols = null;
        layerRows = null;
        tileW = null;
        tileH = null;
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
            startX = cameraX;
            startY = cameraY;
            if (startY == -1) {
                startY = 0;
            }
            if (startX == -1) {
                startX = 0;
            }
            int startGridX = startX >> tileShiftX;
            int endGridX = startX + 320;
            endGridX >>= tileShiftX;
            int startGridY = startY / cellH;
            int endGridY = startY + 240;
            endGridY >>= tileShiftY;
            if (startGridY < 0) {
                startGridY = 0;
            }
            if (endGridY >= mapRows) {
                endGridY = mapRows - 1;
            }
            if (startGridX < 0) {
                startGridX = 0;
            }
            if (endGridX >= mapCols) {
                endGridX = mapCols - 1;
            }
            if (useBuffer) {
                if (dialogOpened) {
                    dirtyX0 = startGridX;
                    dirtyX1 = endGridX;
                    dirtyY0 = startGridY;
                    dirtyY1 = endGridY;
                    drawTiles(bufferGraphics, dirtyX0, dirtyY0, dirtyX1, dirtyY1, true, 0, 0);
                    dialogOpened = false;
                } else {
                    if (!(startGridX == dirtyX0 && endGridX == dirtyX1)) {
                        if (endGridX > dirtyX1) {
                            drawTiles(bufferGraphics, dirtyX1 + 1, startGridY, endGridX, endGridY, true, 0, 0);
                        } else {
                            drawTiles(bufferGraphics, startGridX, startGridY, dirtyX0 - 1, endGridY, true, 0, 0);
                        }
                        dirtyX0 = startGridX;
                        dirtyX1 = endGridX;
                    }
                    if (!(startGridY == dirtyY0 && endGridY == dirtyY1)) {
                        if (endGridY > dirtyY1) {
                            drawTiles(bufferGraphics, startGridX, dirtyY1 + 1, endGridX, endGridY, true, 0, 0);
                        } else {
                            drawTiles(bufferGraphics, startGridX, startGridY, endGridX, dirtyY0 - 1, true, 0, 0);
                        }
                        dirtyY0 = startGridY;
                        dirtyY1 = endGridY;
                    }
                }
                // The buffer wraps around; blit it in up to four pieces.
                startGridY = (startX + 320) % bufferW;
                endGridY = (startY + 240) % bufferH;
                startX = startX % bufferW;
                startY = startY % bufferH;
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
                    dstX = (i % cellColsPerView) << tileShiftX;
                    dstY = (y % cellRowsPerView) << tileShiftY;
                    srcX = ((tileIndex % tilesPerRow[0]) << tileShiftX);
                    srcY = (tileIndex / tilesPerRow[0]) << tileShiftY;

                    if (tileIndex >= 0) {
                        g.drawRegion(tileImages[0], srcX, srcY, cellW, cellH, flip, dstX, dstY, 0);
                    }

                    tile = tileLayers[1][y][i];
                    tileIndex = (tile & 0xfff) - 1;
                    flip = (tile & 0xf000) >> 12;
                    dstX = (i % cellColsPerView) << tileShiftX;
                    dstY = (y % cellRowsPerView) << tileShiftY;
                    srcX = ((tileIndex % tilesPerRow[1]) << tileShiftX);
                    srcY = (tileIndex / tilesPerRow[1]) << tileShiftY;

                    if (tileIndex >= 0) {
                        g.drawRegion(tileImages[1], srcX, srcY, cellW, cellH, flip, dstX, dstY, 0);
                    }
                }
            }
        } else {
            for (y = y0; y <= y1; y++) {
                for (i = x0; i <= x1; i++) {
                    tile = tileLayers[0][y][i];
                    tileIndex = (tile & 0xfff) - 1;
                    flip = (tile & 0xf000) >> 12;
                    dstX = (i * cellW) - camX;
                    dstY = (y * cellH) - camY;
                    srcX = ((tileIndex % tilesPerRow[0]) << tileShiftX);
                    srcY = (tileIndex / tilesPerRow[0]) << tileShiftY;
                    if (tileIndex >= 0) {
                        g.drawRegion(tileImages[0], srcX, srcY, cellW, cellH, flip, dstX, dstY, 0);
                    }
                    tile = tileLayers[1][y][i];
                    tileIndex = (tile & 0xfff) - 1;
                    flip = (tile & 0xf000) >> 12;
                    dstX = (i << tileShiftX) - camX;
                    dstY = (y << tileShiftY) - camY;
                    srcX = ((tileIndex % tilesPerRow[1]) << tileShiftX);
                    srcY = (tileIndex / tilesPerRow[1]) << tileShiftY;

                    if (tileIndex >= 0) {
                        g.drawRegion(tileImages[1], srcX, srcY, cellW, cellH, flip, dstX, dstY, 0);
                    }
                }
            }
        }
    }

    private static int cellIndexA(int px, int py) {
        int map = 0;
        int my = 0;
        int cx = px / layer2TileW * layer2TileW + layer2TileW / 2;
        int cy = py / layer2TileH * layer2TileH + layer2TileH / 2;
        int dx = (px - cx) * layer2TileH / 2;
        int dy = (py - cy) * layer2TileW / 2;
        if (Math.abs(dx) + Math.abs(dy) <= layer2TileW * layer2TileH / 4) {
            map = px / layer2TileW;
            my = py / layer2TileH * 2;
        } else {
            map = (px - layer2TileW / 2) / layer2TileW;
            my = (py - layer2TileH / 2) / layer2TileH * 2 + 1;
        }
        return map << 16 | my;
    }

    private static int cellIndexB(int px, int py) {
        int pxU = px + mapPixelW;
        int pyU = py + (mapPixelH + (layer2TileH >> 1));
        int half = layer2TileW >> 1;
        int halfX = pxU >> 1;
        return ((pyU + halfX) / half << 16) + (pyU - halfX) / half;
    }

    private static int cellKey(int px, int py) {
        return px / cellW << 16 | py / cellH;
    }

    public static int tileAt(int px, int py, int layer, boolean useIsoLayout, boolean usePixelCoords) {
        if (usePixelCoords) {
            if (px >= 0 && py >= 0 && px < mapCols && py < mapRows) {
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
                key = cellIndexA(px, py);
            }

            // Extract 16-bit values from integer key
            mapX = (key & 0xFFFF0000) >> 16;
            mapY = key & 0xFFFF;

            if (mapX < 0 || mapY < 0 || mapX >= layer2Rows || mapY >= layer2Cols) {
                return -1;
            }
            return tileLayers[layer][mapY][mapX] - 1;
        } else {
            key = (cellKey(px, py));
            mapX = (key & 0xFFFF0000) >> 16;
            mapY = key & 0xFFFF;
            if (mapX >= 0 && mapY >= 0 && mapX < mapCols && mapY < mapRows) {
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
        int randVal2;
        int result;

        if (min <= 0 & max <= 0) {
            return 0;
        }

        randVal = rng.nextInt() >>> 1;
        switch (type) {
            case 0:
                result = randVal % (max - min) + min;
                break;

            case 1:
                result = -randVal % (max - min) - min;
                break;

            case 2:
                randVal2 = rng.nextInt();
                result = randVal2 < 0 ? randVal2 % (max - min) - min : randVal2 % (max - min) + min;
                break;
            case 3:
                result = rng.nextInt() < 0 ? rng.nextInt() % (max - min) - min : rng.nextInt() % (max - min) + min;
                break;
            default:
                return 0;
        }
        return result;
    }

    public static String readString(int id) {
        if (strings != null) {
            return strings[id];
        }
        String result = "";
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(ResourceIds.paths[85]));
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
                indexTable = null;
                System.gc();
            } catch (IOException ex) {
            }
        }
        return result;
    }

    private static void loadStrings() {

        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(ResourceIds.paths[85]));
        try {
            strings = new String[stream.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = stream.readUTF();
            }
        } catch (Exception e) {
            logMessage("s");
        } finally {
            try {
                stream.close();
                indexTable = null;
                System.gc();
            } catch (IOException ex) {
            }
        }
    }

    private static void loadScene(int id) {
        DataInputStream stream = null;
        try {
            stream = openFrameStream(ResourceIds.paths[31], id);
            rawAnimData = new byte[frameSize(id)];
            stream.readFully(rawAnimData, 0, rawAnimData.length);
        } catch (Exception e) {
            logMessage(new StringBuffer("scene").toString());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                    indexTable = null;
                    System.gc();
                } catch (IOException ex) {
                }
            }

        }

    }

    private static int parseScene() {
        int off = 0;
        animDataOffset = readByteAt(rawAnimData, off);
        off += 1;
        rawPlayData = new byte[animDataOffset];
        for (int i = 0; i < animDataOffset; i++) {
            rawPlayData[i] = readByteAt(rawAnimData, off);
            off += 1;
        }
        pairCount = readBigEndian(rawAnimData, off, 2);
        off += 2;
        baseTiles = new short[pairCount];
        for (int i = 0; i < pairCount; i++) {
            baseTiles[i] = (short) readBigEndian(rawAnimData, off, 2);
            off += 2;
        }
        objectCount = readBigEndian(rawAnimData, off, 2);
        off += 2;
        frameLengths = new int[objectCount];
        frameOffsets = new short[objectCount * 4];
        objectExtents = new short[objectCount * 4];
        for (int i = 0; i < objectCount; i++) {
            frameLengths[i] = off;
            frameOffsets[i * 4] = (short) readBigEndian(rawAnimData, off + 12 + 3 + 1, 2);
            frameOffsets[i * 4 + 1] = (short) readBigEndian(rawAnimData, off + 14 + 3 + 1, 2);
            frameOffsets[i * 4 + 2] = (short) readBigEndian(rawAnimData, off + 16 + 3 + 1, 2);
            frameOffsets[i * 4 + 3] = (short) readBigEndian(rawAnimData, off + 18 + 3 + 1, 2);
            objectExtents[i * 4] = (short) readBigEndian(rawAnimData, off + 20 + 3 + 1, 2);
            objectExtents[i * 4 + 1] = (short) readBigEndian(rawAnimData, off + 22 + 3 + 1, 2);
            objectExtents[i * 4 + 2] = (short) readBigEndian(rawAnimData, off + 24 + 3 + 1, 2);
            objectExtents[i * 4 + 3] = (short) readBigEndian(rawAnimData, off + 26 + 3 + 1, 2);
            off += 16 + readBigEndian(rawAnimData, off, 2);
        }
        activeSpriteCount = objectCount;

        return off;
    }
}
