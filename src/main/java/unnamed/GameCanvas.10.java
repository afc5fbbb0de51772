package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameData
{

  public static Font            smallFont = Font.getFont(
                                                        Font.FACE_SYSTEM,
                                                        Font.STYLE_PLAIN, 8);
  public static Font            font;
  public static final int       screenWidth;
  public static final int       screenHeight;
  public static boolean         gamePaused;
  public static boolean         gameRunning;
  public static Unit2           menu;
  public static Main            screen;
  public boolean                dirty;
  public boolean                keyLocked;
  public static int             pressedKeys;
  public static int             releasedKeys;
  public static boolean         keyHeld;
  public boolean                pointerDown;
  public boolean                pointerDragged;
  public static boolean         battleWon;
  public static boolean         battleLost;
  public static boolean         textMode;
  public static int             currentInstruction;
  public static WaveEffect      currentMenu;
  public static ObjectList      equipBag;
  public static ObjectList      actorList;
  public static ObjectList      pendingList;
  public static int             savedHeroX;
  public static int             savedHeroY;
  public static int             savedHeroAction;
  public static int[]           savedActorX;
  public static int[]           savedActorPrevY;
  public static Image           shadowImage;
  public static Graphics        screenGraphics;
  public static int             fadeAlpha;
  public static boolean         confirmed;
  public static int             fadeMode;
  public static boolean         sceneBusy;
  public static Unit2           bridePanel;
  public static boolean         cutsceneActive;
  public static int             cutsceneDelay;
  public static int             dialogTick;
  public static int             cursorX;
  public static int             cursorY;
  public static int             frameCount;
  public int                    tick;
  public short[]                tempBuffer;
  public static int             saveMode;
  public static int             nextScene;
  public static int             partySize;
  public static int[]           enemyIndexes;
  public static int[]           enemyRounds;
  public static boolean         fadeOut;
  public static boolean         fromScript;
  public static String          titleText;
  public static int             countValue;
  public static String          currentTitle;
  public static String          creditsText;
  public static int             slotIdx;
  public static String          labelText;
  public static String          exitText;
  public static byte            curMode;
  public static byte            prevMode;
  public static boolean         saveConfirmOpen;
  public static Unit2           actor;
  public static int             targetX;
  public static int             targetY;
  public static boolean         confirmOpen;
  public static String[]        messageLines;
  public static byte            maxPartySize;
  public static boolean         confirmOpen3;
  public static boolean         expandConfirmed;
  // 脚本变量表
  public static final short[]   flagTable;
  public static int             scriptCount;
  public static int             scriptId;
  public static int             scriptIndex;
  public static short[][][]     scripts;
  public static short[]         scriptIds;
  public static boolean         canConfirm;
  public static boolean         commandReady;
  public static Unit2           scriptTarget;
  public static boolean         stopped;
  public static int             scriptSlot;
  public static boolean         hidden;
  public static byte            currentState;
  private byte                  lastState;
  public static byte            gameState;
  public static int             messageTimer;
  public int                    transitionFlags;
  public boolean                transitionStarted;
  public boolean                pauseRequested;
  public boolean                animated;
  public int                    progress;
  public int                    progressStep;
  public static boolean         dialogClosed;
  public static int             focusIndex;
  public static int             rowCount;
  public static int             rowHeight;
  public static int             currentScroll;
  public static boolean         hidden2;
  public static boolean         canSkip;
  public static boolean         canConfirm2;
  public static boolean         canSelect;
  public static boolean         canCancel;
  public static boolean         canAccept;
  public static boolean         canStart;
  public static boolean         canNext;
  public static boolean         canExit;
  public static Skill[]         effects;
  public static String[]        textTable;
  public static boolean         canProceed;
  public static boolean         dialogOpened;
  public static byte[]          rawAnimData;
  public static int             objectCount;
  public static boolean         showHud;
  public static Unit2[]         actors;
  public static int             currentSoundId;
  public static int             cursorY2;

  // 逐行展开绘制图片，展开完成后整幅绘制
  private static void drawScrollingImage(Graphics g, Image img, int x, int y)
  {
    if (currentScroll < rowHeight)
    {
      currentScroll += 1;
      for (int i = rowCount - 1; --i >= 0;)
      {
        drawClippedImage(g, img, x, y + i * rowHeight, 0, i * rowHeight, img.getWidth(), currentScroll);
      }
    } else
    {
      focusIndex = -1;
      g.drawImage(img, x, y, 0);
    }
  }

  private static void runCommand(short[] command)
 { 
  if ((Display.getDisplay(screen).getCurrent() == game.Main.screen) && !confirmOpen3  && !hidden2 && pendingList.isEmpty())
  {
    switch (command[0])
    {
      case 5:
        switch (command[4])
        {
          case 1:
            if (commandReady)
            {
              showTip(readString(command[2]));
              commandReady = false;
              return;
            }

            if (canSkip)
            {
              hideTip();
              advanceCommand();
            }
            return;

          case 2:
            if (commandReady)
            {
              showScroll(readString(command[2]));
              commandReady = false;
              return;
            }

            if (canConfirm2)
            {
              hideScroll();
              advanceCommand();
            }

            return;

          case 0:
            if (commandReady)
            {
              openDialog(readString(command[1]), readString(command[2]), command[3]);
              commandReady = false;
              return;
            }

            if (dialogClosed)
            {
              closeDialog();
              advanceCommand();
            }
            return;

          default:
            commandReady = false;
            return;
        }

      case 6:
        if (isEventFlagSet(1 << command[1]))
        {
          advanceCommand();
        }
        return;
 
      case 7:
        if (commandReady)
        {
          startFade(command[1]);
          if (command[1] == 0){
          showBanner(textTable[currentInstruction]);
          }
          commandReady = false;
          return;
        }
        else if (canCancel)
        {
          advanceCommand();
        }
        return;
        
      case 8:
        if (commandReady)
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
              startShake(command[2]);
              break;
          }
          commandReady = false;
          return;
        }
        switch (command[1])
        {

          case 0:
            if (canAccept)
            {
              stopFlash();
              advanceCommand();
            }
            break;
          case 1:
            if (canNext)
            {
              stopQuake();
              advanceCommand();
            }
            return;
          case 2:
            if (canStart)
            {
              stopShake();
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
        cursorX = command[1];
        cursorY = command[2];
        return;
        
      case 11:
        sceneBusy = false;
        advanceCommand();
        setSceneTarget(command[1], command[2], command[3], command[4]);
        return;
        
      case 12:
        if (!fadeOut)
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
        scriptTarget = findSprite(command[1]);
        if (scriptTarget.kind == -1 || scriptTarget.kind == 4)
        {
          scriptTarget = menu;
        }
        scriptTarget.setFlag(8, command[2] != 0);
        scriptTarget.setFlag(16, command[3] == 0);
        advanceCommand();
        return;
        
      case 14:
        if (commandReady)
        {
          Unit2 s3;
          if ((s3 = findSprite(command[1])).kind == -1 || s3.kind == 4)
          {
            s3 = menu;
          }

          setFocus(s3, command[2] == 1);
            
          commandReady = false;
          dialogOpened = true;
          return;
        }
        else if (canProceed)
        {
          advanceCommand();
        }
        return;
        
      case 15:
        scriptTarget = findSprite(command[1]);
        if (scriptTarget.kind == -1 || scriptTarget.kind == 4)
        {
          scriptTarget = menu;
        }
        if (commandReady)
        {
          stopped = true;
          if (command[3] == 0)
          {
            scriptTarget.setActionFlags(command[2], true, true);
          } else
          {
            scriptTarget.setActionFlags(command[2], true, false);
          }
          commandReady = false; 
          return;
        }
        stopped = false;
        advanceCommand();
        
        return;
        
      case 16:
        Unit2 s2;
        if ((s2 = findSprite(command[1])).kind == -1 || s2.kind == 4)
        {
          s2 = menu;
        }
        if (commandReady)
        {
          s2.posX = command[2];
          s2.posY = command[3];
          s2.prevY = s2.posY;
          commandReady = false;
          return;
        }
        advanceCommand();
        return;
        
      case 17:
        if (commandReady)
        {
          actor = findSprite(command[1]);
          if (actor.kind == -1 || actor.kind == 4)
          {
            actor = menu;
          }
          targetX = command[2];
          targetY = command[3];
          actor.stance = directionTo(targetX, targetY, actor);
          actor.setAction(actor.stance + 4, true);
          confirmOpen = true;
          commandReady = false;
          return;
        }
        if (!confirmOpen)
        {
          confirmOpen = false;
          actor = null;
          advanceCommand();
        }
        return;
        
      case 18:
        if (commandReady)
        {
          stopped = true;
          scriptTarget = findSprite(command[1]);
          if (scriptTarget.kind == -1 || scriptTarget.kind == 4)
          {
            scriptTarget = menu;
          }
          scriptTarget.indicator.setFlag(16, false);
          scriptTarget.indicator.setAction(command[2], true);
          commandReady = false;
          return;
        }
        if (scriptTarget.indicator.hasFlag(16))
        {
          advanceCommand();
          stopped = false;
        }
        return;
        
      case 19:
        if (commandReady)
        {
          switch (command[1])
          {
            case 0:
              if (battleWon)
              {
                battleWon = false;
                battleLost = true;
              }
              break;
            case 1:
              if (!battleWon)
              {
                battleWon = true;
                battleLost = true;
              }
              break;
          }
          commandReady = false;
          return;
        }
        if (!battleLost)
        {
          advanceCommand();
        }
        return;
        
      case 20:
        if (commandReady)
        {
          enableSaveConfirm();
          commandReady = false;
          return;
        }
        if (!saveConfirmOpen)
        {
          advanceCommand();
        }
        return;
        
      case 21:
        GameCanvas.getInstance().enterMode((byte) 13, 6);
        return;
        
      case 22:
        if (commandReady)
        {
          showHint(command[1], command[2] == 0, readString(command[3]));
          commandReady = false;
          return;
        }
        else if (canSelect)
        {
          advanceCommand();
        }
        return;
        
      case 23:
        advanceCommand();
        curMode = prevMode;
        fromScript = false;
        savedHeroX = menu.posX;
        savedHeroY = menu.posY;
        savedActorX = new int[objectCount];
        savedActorPrevY = new int[objectCount];
        for (int i19 = 0; i19 < objectCount; i19++)
        {
          savedActorX[i19] = actors[i19].posX;
          savedActorPrevY[i19] = actors[i19].prevY;
        }
        savedHeroAction = menu.getActionId();
        nextScene = command[1];
        saveMode = command[2];
        partySize = command[3];
        enemyIndexes = new int[command[3]];
        enemyRounds = new int[command[3]];
        for (int i20 = 0; i20 < enemyIndexes.length; i20++)
        {
          enemyIndexes[i20] = command[4 + i20];
        }

        for (int i21 = 0; i21 < enemyRounds.length; i21++)
        {
          enemyRounds[i21] = command[6 + i21];
        }
        if (fadeOut)
        {
          settleBattleRewards();
          return;
        }
        if (saveMode == 0)
        {
          menu.attacker.setFlag(16, true);
        }

        Main.screen.enterMode((byte) 28, 7);
        return;
        
      case 24:
        advanceCommand();
        curMode = prevMode;
        fromScript = true;
        savedHeroX = menu.posX;
        savedHeroY = menu.posY;
        savedActorX = new int[objectCount];
        savedActorPrevY = new int[objectCount];
        for (int i22 = 0; i22 < objectCount; i22++)
        {
          savedActorX[i22] = actors[i22].posX;
          savedActorPrevY[i22] = actors[i22].prevY;
        }
        savedHeroAction = menu.getActionId();
        nextScene = command[1];
        saveMode = command[2];
        partySize = command[3];
        enemyIndexes = new int[command[3]];
        enemyRounds = new int[command[3]];
        for (int i23 = 0; i23 < enemyIndexes.length; i23++)
        {
          enemyIndexes[i23] = command[4 + i23];
        }

        for (int i24 = 0; i24 < enemyRounds.length; i24++)
        {
          enemyRounds[i24] = command[6 + i24];
        }
        titleText = readString(command[8]);
        countValue = command[9];
        currentTitle = readString(command[10]);
        creditsText = readString(command[11]);
        slotIdx = command[12];
        labelText = readString(command[13]);
        exitText = readString(command[14]);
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
        if (actorList.size == maxPartySize)
        {
          if (!expandConfirmed)
          {
            confirmOpen3 = true;
            messageLines = wrapText("\u961f\u53cb\u683c\u5df2\u6ee1\uff0c\u65e0\u6cd5\u63a5\u7eb3\u65b0\u961f\u53cb\u3002\u5f00\u542f5\u4e2a\u961f\u53cb\u683c\uff0c\u5171\u97002500\u91d1\u5e01\u3002\u662f\u5426\u5f00\u542f\uff1f",
                font, 310, '~');
            return;
          }
          expandConfirmed = false;
          confirmOpen3 = false;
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
        if (commandReady)
        {
          switch (command[1])
          {
            case 0:
              prevMode = 4;
              break;
            case 1:
              prevMode = 7;
              break;
            case 2:
              prevMode = 8;
              break;
            case 3:
              prevMode = 9;
              break;
            case 4:
              prevMode = 10;
              break;
          }
          if (prevMode != 4)
          {
            for (int i15 = 0; i15 < equipBag.size; i15++)
            {
              Unit unit8;

              if ((unit8 = (Unit) equipBag.get(i15)).alive)
              {
                unit8.alive = false;
              }
            }

            for (int i16 = 0; i16 < equipBag.size; i16++)
            {
              Unit unit9 = (Unit) equipBag.get(i16);
              if (prevMode == (byte) unit9.width)
              {
                prevMode = (byte) unit9.width;
                unit9.alive = true;
              }
            }
          } else
          {
            for (int i17 = 0; i17 < equipBag.size; i17++)
            {
              Unit unit10;

              if ((unit10 = (Unit) equipBag.get(i17)).alive)
              {
                unit10.alive = false;
              }
            }
          }
          
          if (prevMode != menu.kind)
          {
            Unit2.ensureHero();
          }
          commandReady = false;
          return;
        }
        
        advanceCommand();
        return;
        
      case 30:
        if (commandReady)
        {
          addItemCount(command[1], true, command[2]);
          commandReady = false;
          return;
        }
        if (canSkip)
        {
          hideTip();
          advanceCommand();
        }
        return;
        
      case 31:
        if (commandReady)
        {
          addItem(command[1], true);
          commandReady = false;
          return;
        }
        if (canSkip)
        {
          hideTip();
          advanceCommand();
        }
        return;
        
      case 32:
        if (commandReady)
        {
          GameCanvas.getInstance().loadStage(command[1]);
          commandReady = false;
          return;
        }
        if (canExit)
        {
          advanceCommand();
        }
        return;
        
      case 33:
        advanceCommand();
        return;
        
      case 34:
        advanceCommand();
        Unit2 s5;
        if ((s5 = findSprite(command[2])).kind == -1 || s5.kind == 4)
        {
          s5 = menu;
        }
        if (command[1] == 0)
        {
          s5.offscreen = true;
          s5.offscreenEnd = command[3] + command[4];
          try
          {
            shadowImage = Image.createImage(s5.width, s5.height);
            screenGraphics = shadowImage.getGraphics();
            currentMenu = new WaveEffect(shadowImage);
          }
          catch (Exception e1)
          {
            e1.printStackTrace();
          }
          
          s5.offscreenDelay = command[4];
          currentMenu.speed = command[5];
          WaveEffect.setSpeedDivisor(command[6]);
          return;
        }
        if (shadowImage != null)
          shadowImage = null;
        if (currentMenu != null)
          currentMenu = null;
        if (screenGraphics != null)
          screenGraphics = null;

        s5.offscreen = false;
        return;
        
      case 35:
        advanceCommand();
        bridePanel = createSprite(command[1], 0, false);
        bridePanel.setAction(command[2], true);
        cutsceneDelay = command[3];
        bridePanel.posX = 160;
        bridePanel.posY = 120;
        dialogTick = 0;
        cutsceneActive = true;
        return;
        
      case 36:
        advanceCommand();
        if (command[1] == 0)
        {
          showHud = true;
          return;
        }
        showHud = false;
        return;
        
      case 37:
        if (commandReady)
        {
          if (command[1] == 0)
          {
            confirmed = true;
          } else
          {
            confirmed = false;
          }
          fadeMode = command[2];
          if (fadeMode == 0)
          {
            fadeAlpha = 0;
          } else if (fadeMode == 1)
          {
            fadeAlpha = 255;
          }

          commandReady = false;
          return;
        }
        if (fadeMode == 0)
        {
          if (fadeAlpha >= 250)
          {
            advanceCommand();
            return;
          }
        } else if ((fadeMode == 1) && (fadeAlpha <= 10))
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
        ActorState actorState = (ActorState) actorList.get(command[1]);
        ActorState actorState2 = null;
        actorState.items.add(effects[command[2]]);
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
      scriptCount = readByteAt(rawAnimData, off);
      off += 1;
      scripts = new short[scriptCount][][];
      scriptIds = new short[scriptCount];
      for (int i = 0; i < scripts.length; i++)
      {
        scriptIds[i] = readShortAt(rawAnimData, off);
        off += 2;
        int j = readShortAt(rawAnimData, off);
        off += 2;
        scripts[i] = new short[j][];
        for (int k = 0; k < j; k++)
        {
          byte l = readByteAt(rawAnimData, off);
          off += 1;
          int i1 = readByteAt(rawAnimData, off) + 1;
          off += 1;
          scripts[i][k] = new short[i1];
          scripts[i][k][0] = l;
          for (int j1 = 1; j1 < i1; j1++)
          {
            scripts[i][k][j1] = (short) readShortAt(rawAnimData, off);
            off += 2;
          }

        }

      }

    }
    return off;
  }

  public static void startScript(int id, int spriteIdx)

  {
    canConfirm = true;
    scriptId = id;
    scriptIndex = 0;
    commandReady = true;
    scriptSlot = spriteIdx;
  }

  private static void stopScript()

  {
    canConfirm = false;
    scriptIndex = -1;
    scriptId = -1;
    commandReady = false;
    scriptSlot = -1;
  }

  public static void stepScript()
  {
	  if(!canConfirm)
	  {
		  return;
	  }
    dispatchCommand(scripts[scriptId][scriptIndex]);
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
          scriptIndex = command[command.length - 1];
          advanceCommand();
          return;
        }


      case 2:
        scriptIndex = command[1];
        advanceCommand();
        return;

      case 3:
        advanceCommand();
        return;

      case 4:
        Unit2 sprite = findSprite(scriptSlot);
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
    commandReady = true;
    scriptIndex++;
    if (scriptIndex < scripts[scriptId].length - 1)
    {
      dispatchCommand(scripts[scriptId][scriptIndex]);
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
    hidden = true;
    if (!dirty)
    {
      dirty = true;
      resetKeyState();
    }
    stopSound(currentSoundId, false);
  }

  public final void showNotify()
  {
    hidden = false;
  }

  public final void enterMode(byte nextState, int flags)
  {
    resetKeyState();
    transitionFlags = flags;
    if ((flags & 8) != 0)
    {
      stopCurrentSound();
    }
    messageTimer = 0;
    gameState = nextState;
    lastState = currentState;
    animated = (flags & 1) != 0;
    startTransition();
  }

  private void startTransition()
  {
    transitionStarted = false;
    pauseRequested = true;
    progress = 0;
    progressStep = 1;
    if (animated)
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
          while (owner.progress != 140)
          {
            owner.progress += owner.progressStep;
            if (owner.transitionStarted)
            {
              if (owner.animated)
              {
                owner.progressStep += 10;
                if (owner.progressStep > 10)
                {
                  owner.progressStep = 10;
                }
              } else
              {
                owner.progress = 140;
              }
            }

            if (owner.progress > 140)
            {
              owner.progress = 140;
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
    if (!transitionStarted)
    {
      if ((transitionFlags & 2) != 0)
      {
        handleAction(lastState);
      }
      if ((transitionFlags & 4) != 0)
      {
        handleCommand(gameState);
      }
      if (!animated)
      {
        progress = 138;
      }
      transitionStarted = true;
    }
    if ((transitionStarted && (progress >= 140)) || !animated)
    {
      pauseRequested = false;
      resetKeyState();
      currentState = gameState;
      progress = 140;
      resetFade();
      releaseImages();
      if ((transitionFlags & 0x10) != 0)
      {
        playSound(currentSoundId, cursorY2);
      }
    }
  }

}
