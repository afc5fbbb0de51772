package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable,
		GameTask {
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font font;
	public static final int charWidth;
	public static final int lineHeight;
	public static boolean running;
	public static Unit2 menu;
	public static Main game;
	public boolean dirty;
	public static int keyState;
	public static int keyPressed;
	public static boolean soundOn;
	public static boolean dialogOpen;
	public boolean dirty2;
	public static String[][] textTable;
	public int animFrame;
	public int frameCounter;
	public int tickCount;
	public static byte screenMode;
	public static byte gameState;
	public boolean animated;
	public int progress;
	public static String lines[];
	public static int textHeight;
	public static int scrollY;
	public static int scrollTicks;
	public static boolean showBackground;
	public static Image background;
	public static boolean autoClose;
	public static boolean dialogActive;
	public static String title;
	public static int iconIndex;
	public static boolean dialogClosed;
	public static String parts[];
	public static char chars[][];
	public static String charLine;
	public static final int charsPerLine;
	public static int charIndex;
	public static int lineIndex;
	public static int charIndex2;
	public static int charDelay;
	public static int charTicks;
	public static boolean textDone;
	public static int animPos;
	public static int animType;
	public static boolean animDone;
	public static int[] palette;
	public static final int dialogHeight;
	public static final int dialogY;
	public static int dialogWidth;
	public static final int boxHeight;
	public static final int titleBarY;
	public static final int titleY;
	public static final int textY;
	public static int titleX;
	public static Image icon;
	public static int[] iconIds;
	public static int focusIndex;
	public static int transitionWidth;
	public static int rowCount;
	public static int transitionX;
	public static int rowHeight;
	public static int currentScroll;
	public static int transitionStepX;
	public static int transitionStepY;
	public static int stripeRows;
	public static int stripeCols;

	private void drawLoadingBar(Graphics graphics) {
		if (!animated) {
			return;
		}
		fillScreen(graphics, 0);
		graphics.drawImage(getCachedImage(59), 86, 45, 0);
		graphics.setColor(0);
		graphics.fillRect(75, 115, 140, 10);
		graphics.setColor(9912284);
		graphics.fillRect(75, 115, progress, 10);
		graphics.drawImage(getCachedImage(60), 60, 103, 0);
        if (progress > 16) {
			graphics.drawImage(getCachedImage(61), 59 + progress, 116, 0);
		}
		graphics.drawImage(getCachedImage(62), 133, 194, 0);
		graphics.setColor(6868674);
		if (progress % 3 == 0) {
			graphics.fillArc(196, 199, 6, 6, 0, 360);
		}
		if (progress % 3 == 1) {
			graphics.fillArc(196, 199, 6, 6, 0, 360);
			graphics.fillArc(206, 199, 6, 6, 0, 360);
		}
		if (progress % 3 == 2) {
			graphics.fillArc(196, 199, 6, 6, 0, 360);
			graphics.fillArc(206, 199, 6, 6, 0, 360);
			graphics.fillArc(216, 199, 6, 6, 0, 360);
		}
	}
	
    private static void showPopup(final String text, final boolean showBg, final boolean autoCloseFlag, final Image bgImage) {
        lines = wrapText(text, font, 320, '^');
        textHeight = lines.length * lineHeight;
        scrollY = (gameState == 6 || gameState == 5) ? 240 : 240;
        scrollTicks = 0;
        showBackground = showBg;
        background = bgImage;
        autoClose = autoCloseFlag;
    }

    private static void scrollText() {
        if (screenMode == 6 || screenMode == 5) {
            if (isKeyHeld(260)) {
                if (scrollY < 40) {
                    scrollY += 8;
                }
            } else if (isKeyHeld(2056)) {
                scrollY -= 8;
                if (scrollY + textHeight + 240 < 240) {
                    scrollY = 240;
                }
            } else {
                int bottom = scrollY + textHeight + 240;
                scrollY -= 4;
                if (bottom < 240) {
                    scrollY = 240;
                }
            }
        } else {
            int bottom = scrollY + textHeight;
            scrollY -= 2;
            if (bottom < 240) {
                scrollY += 2;
                if (autoClose && scrollTicks++ > 40) {
                    closePopup();
                }
            }
        }
    }

    private static void closePopup() {
        lines = null;
        removeCachedImage(background);
        background = null;
    }

    private static void drawScrollText(Graphics graphics) {
		if (showBackground) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
		}
		if (background != null) {
			graphics.drawImage(background, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
		}
    	for (int i = 0; i < lines.length; i++) {
			graphics.setColor(0);
            graphics.drawString(lines[i], 160, scrollY + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
    }

    // 解析对话框消息，初始化参数，加载首个字符块
    public static void openDialog(final String title, final String message, final int iconIdx) {
        if (iconIdx != 0) icon = getCachedImage(iconIds[iconIdx - 1]);
        if (menu != null && menu.getState() >= 4) {
            menu.setState(menu.getState()-4, true);
        }
        animPos = 0;
        animType = randomInRange(0, 1, 2);
        animDone = false;
        if (icon != null) {
            focusIndex = 1;
            rowHeight = 6;
            rowCount = icon.getHeight() / 5; // 单个图标高度
            currentScroll = 0;
            transitionX = 0;
            transitionWidth = 0;
            transitionStepY = 1;
        }
        dialogActive = true;
        dialogClosed = false;
        GameCanvas.title = title;
        iconIndex = iconIdx;
        dialogWidth = charWidth * title.length() + 20; // 对话框宽度
        titleX = 5 + (dialogWidth - font.stringWidth(title)) / 2; // 标题X
        parts = new String[4];
        chars = new char[2][];
        charIndex = 0;
        lineIndex = 0;
        textDone = false;
        parseColorMarkup(message);
        loadNextChunk();
        if (!parts[2].equals("")) { // 分割颜色字符串
            palette = new int[parts[2].length() / 8];
            for (int i = 0; i < palette.length; ++i) {
                palette[i] = Integer.parseInt(parts[2].substring(2+i * 8, (i+1) * 8), 16);
            }
        }
        resetKeyState();
    }

    private static void closeDialog() {
        dialogActive = false;
        dialogClosed = true;
        title = null;
        icon = null;
        if (iconIndex != 0) {
            clearCachedImage(iconIds[iconIndex - 1]);
        }
        parts = null;
        chars = null;
        charLine = null;
    }

    // 填充颜色矩形，不透明时直接fillRect，半透明时用drawRGB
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

				canvasGraphics.drawRGB(rgbData, 0, w, x, y, w, h, true);
			}
		}
	}

    public static void drawImageFrame(Graphics graphics, Image image, int x, int y,
				int width, int height, int color, int color2) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(color2);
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
        if (!dialogActive) return;
        if (!drawAnimation) {
            if (iconIndex != 0) drawScrollingImage(graphics, icon, 320 - icon.getWidth(), dialogY - icon.getHeight() + 5);
            drawInsetPanel(graphics, null, 0, dialogY, 320, dialogHeight, 0xDFDAC4, 0xFEFF80);
            if (!title.equals("提示")) {
                drawRaisedPanel(graphics, getCachedImage(94), 5, titleBarY, dialogWidth, boxHeight, 0xA39F87, 0xFEFF80);
                drawOutlinedText(graphics, title, titleX, titleY+2);
            }
            for (int i = 0; i < charIndex2; ++i) {
                if (chars[0][i] == '&') {
                    drawCharColor(graphics, chars[1][i], 10 + i % charsPerLine * charWidth,
                                   textY + i / charsPerLine * lineHeight + 2,
                                   palette[Integer.parseInt(charLine.substring(i, i+1))]);

                } else {
                    drawCharColor(graphics, chars[0][i], 10 + i % charsPerLine * charWidth,
                                   textY + i / charsPerLine * lineHeight + 2, 0);
                }
            }
            if (charTicks++ > charDelay && charIndex2 < chars[0].length) {
                charIndex2++;
                charTicks = 0;
            }
            return;
        }
        if (animType == 0) {
            fillColorRect(graphics, 0, dialogY, animPos, dialogHeight, 0x500C5AFA);
            if (animPos >= 320) { animDone = true; } else animPos += 40;
        } else if (animType == 1) {
            fillColorRect(graphics, 0, 240 - animPos, 320, animPos, 0x500C5AFA);
            if (animPos >= dialogHeight) { animDone = true; } else animPos += 10;
        }
        if (animDone) {
            if (iconIndex != 0) drawScrollingImage(graphics, icon, 320 - icon.getWidth(), dialogY - icon.getHeight() + 5);
            drawOutlinedText(graphics, title, titleX, titleY);
            for (int i = 0; i < charIndex2; ++i) {
                if (chars[0][i] == '&') {
                    drawCharColor(graphics, chars[1][i], 10 + i % charsPerLine * charWidth,
                                   textY + i / charsPerLine * lineHeight + 2,
                                   palette[Integer.parseInt(charLine.substring(i, i+1))]);

                } else {
                    drawCharColor(graphics, chars[0][i], 10 + i % charsPerLine * charWidth,
                                   textY + i / charsPerLine * lineHeight + 2, 0xFFFFFF);
                }
            }
            if (charTicks++ > charDelay && charIndex2 < chars[0].length) {
                charIndex2++;
                charTicks = 0;
            }
        }
    }
    
	private void paintScene(Graphics graphics) {
		renderScreen(graphics);
	}

	
	private void drawTransition(Graphics graphics) {
		graphics.setClip(0, 0, 320, 240);
		switch (focusIndex) {
		case -1: // 过渡结束，直接绘制
			renderScreen(graphics);
			return;
		case 0: // 竖条逐列展开，条带数=rowCount
			if (transitionX < transitionWidth) {
				transitionX += transitionStepX++;
				for (int z = rowCount; --z >= 0;) {
					graphics.setClip(z * transitionWidth, 0, transitionX, 240);
					paintScene(graphics);
					graphics.setClip(0, 0, 320, 240);
				}
			} else {
				focusIndex = -1;
			}
			return;
			
		case 1: // 横条逐行向下展开，条带高=rowHeight，步长递增transitionStepY
			if (dialogActive) {
				paintScene(graphics);
				return;
			} else if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				for (int z = rowCount; --z >= 0;) {
					graphics.setClip(0, z * rowHeight, 320, currentScroll);
					paintScene(graphics);
					graphics.setClip(0, 0, 320, 240);
				}
			} else {
				focusIndex = -1;
			}
			return;
		case 2:// 网格逐块展开，x步长transitionStepX,y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				transitionX += transitionStepX++;
				for (int z = rowCount; --z >= 0;) {
					for (int i = rowCount; --i >= 0;) {
						graphics.setClip(i * transitionWidth, z * rowHeight, transitionX, currentScroll);
						paintScene(graphics);
						graphics.setClip(0, 0, 320, 240);
					}
				}
			} else {
				focusIndex = -1;
			}
			return;
		case 3:// 同心矩形展开，x步长transitionStepX,y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				transitionX += transitionStepX++;
				graphics.setClip(160 - transitionX, 120 - currentScroll, transitionX << 1, currentScroll << 1);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 4: // 从四边向中间展开，x步长transitionStepX,y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				transitionX += transitionStepX++;
				graphics.setClip(0, 0, 320, currentScroll);
				paintScene(graphics);

				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(0, 240 - currentScroll, 320, currentScroll);
				paintScene(graphics);

				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(0, currentScroll, transitionX, 120 - currentScroll << 1);
				paintScene(graphics);

				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(320 - transitionX, currentScroll, transitionX, 120 - currentScroll << 1);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 5: // 从左向右展开，x步长transitionStepX
			if (transitionX < transitionWidth) {
				transitionX += transitionStepX++;
				graphics.setClip(0, 0, transitionX, 240);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 6:  // 从右向左展开，x步长transitionStepX
			
			if (transitionX < transitionWidth) {
				transitionX += transitionStepX++;
				graphics.setClip(320 - transitionX, 0, transitionX, 240);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 7: // 从上向下展开，y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				graphics.setClip(0, 0, 320, currentScroll);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 8: // 从下向上展开，y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				graphics.setClip(0, 240 - currentScroll, 320, currentScroll);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 9: // 同时从上下两端向中间展开，y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				graphics.setClip(0, 0, 320, currentScroll);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(0, 240 - currentScroll, 320, currentScroll);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 10: // 从中线向上下两端展开，y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				graphics.setClip(0, rowHeight - currentScroll, 320, currentScroll << 1);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 11: // 同时从左右两端向中间展开，x步长transitionStepX
			if (transitionX < transitionWidth) {
				transitionX += transitionStepX++;
				graphics.setClip(0, 0, transitionX, 240);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(320 - transitionX, 0, transitionX, 240);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 12:// 从中线向左右两侧展开，x步长transitionStepX
			if (transitionX < transitionWidth) {
				transitionX += transitionStepX++;
				graphics.setClip(transitionWidth-transitionX, 0, transitionX << 1, 240);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 13: // 从中线向上下展开，同时上下两块从中间向左右展开，x步长transitionStepX，y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				transitionX += transitionStepX++;
				graphics.setClip(0, rowHeight - currentScroll, 320, currentScroll << 1);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(transitionWidth - transitionX, 0, transitionX << 1, rowHeight - currentScroll);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(transitionWidth - transitionX, rowHeight + currentScroll, transitionX << 1, rowHeight - currentScroll);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 14: // 从四角向中间展开，x步长transitionStepX,y步长transitionStepY
			if (transitionX < transitionWidth) {
				currentScroll += transitionStepY++;
				transitionX += transitionStepX++;
				int width = transitionX;
				graphics.setClip(0, 0, width, currentScroll);
				paintScene(graphics);

				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(0, 240 - currentScroll, width, currentScroll);
				paintScene(graphics);

				graphics.setClip(0, 0, 320, 240);
				graphics.setClip(320 - transitionX, 0, width, currentScroll);
				paintScene(graphics);

				graphics.setClip(0, 0, 320, 320);
				graphics.setClip(320 - transitionX, 240 - currentScroll, width, currentScroll);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 15: // 从左下角展开，x步长transitionStepX,y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				transitionX += transitionStepX++;
				graphics.setClip(0, 240 - currentScroll, transitionX, currentScroll);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 16: // 以(transitionWidth, rowHeight)为右下角向左上展开，x步长transitionStepX,y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				transitionX += transitionStepX++;
				graphics.setClip(transitionWidth - transitionX, rowHeight - currentScroll, transitionX, currentScroll);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 17: // 从左上角展开，x步长transitionStepX,y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				transitionX += transitionStepX++;
				graphics.setClip(0, 0, transitionX, currentScroll);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 18: // 从右上角展开，x步长transitionStepX,y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				transitionX += transitionStepX++;
				graphics.setClip(320 - transitionX, 0, transitionX, currentScroll);
				paintScene(graphics);
				graphics.setClip(0, 0, 320, 240);
			} else {
				focusIndex = -1;
			}
			return;
		case 19: // 横条交替从左右两侧展开，条带高=rowHeight，步长transitionStepX
			if (transitionX < transitionWidth) {
				transitionX += transitionStepX++;
				for (int z = stripeRows; --z >= 0;) {
					if ((z & 1) == 0) {
						graphics.setClip(0, z * rowHeight, transitionX, rowHeight);
					} else {
						graphics.setClip(320 - transitionX, z * rowHeight, transitionX, rowHeight);
					}
					paintScene(graphics);
					graphics.setClip(0, 0, 320, 240);
				}
			} else {
				focusIndex = -1;
			}
			return;
		case 20: // 竖条交替从上方和rowHeight处展开，y步长transitionStepY
			if (currentScroll < rowHeight) {
				currentScroll += transitionStepY++;
				for (int z = stripeCols; --z >= 0;) {
					if ((z & 1) == 0) {
						graphics.setClip(z * transitionWidth, 0, transitionWidth, currentScroll);
					} else {
						graphics.setClip(z * transitionWidth, rowHeight - currentScroll, transitionWidth, currentScroll);
					}
					paintScene(graphics);
					graphics.setClip(0, 0, 320, 240);
				}
			} else {
				focusIndex = -1;
			}
			return;
		default:
			break;
		}
	}

}
