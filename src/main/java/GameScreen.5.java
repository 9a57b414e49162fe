/*
 * Draws a two-player word and number game on a 128x160 canvas and keeps its state in static fields
 * shared by every method, with all drawing going into the static graphics context. Sprite helpers
 * paint panels, avatars, badges and sprite-based digits. setMessage fills placeholders in a prompt
 * and wraps it, and updateMessage then reveals that text two characters per frame across at most
 * three lines before starting a fresh page. resetGame and resetRound clear the per-game and
 * per-round tables, advanceStage walks levelData to choose the next mode, and buildTurnOrder
 * decides who plays next. Name entry adds a typed character to the committed text only after a
 * one-second pause, checked each frame by tickCursor.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas
  implements Runnable
{
  public static boolean paused2 = false;
  public static boolean needsRedraw = false;
  public static boolean running2 = true;
  public static int cursorOffset = 11;
  public static int difficulty = 42;
  public static int emptyTileIndex = 12;
  public static int lineSpacing = 13;

  private static Sprite cursorSprite;
  public static int frameCounter = 0;
  public static boolean needsRedraw2 = false;
  public static boolean gameOver = false;
  public static boolean answer1Correct = false;
  public static boolean finished3 = false;
  public static boolean canSave = false;
  public static boolean downHeld = false;
  public static boolean fireHeld = false;
  public static boolean evenRound = false;
  public static boolean hasSeven = false;
  /**
   * Eight names indexed by currentPlayer; setMessage only reads this table when currentPlayer is
   * in 0..7.
   */
  public static String[] playerNames = { "", "", "", "", "", "", "", "" };
  public static int[] counters = { 0, 0, 0 };
  public static int inputLength = 0;
  public static int lowScore = 0;
  public static int[] roundPoints = { 0, 0 };
  public static int[] scores = { 0, 0 };
  public static String answer1 = "";
  public static String answer2 = "";
  public static boolean flagQ = false;
  public static String[] equationLog;
  public static int equationCount = 0;
  public static int currentPlayer = 0;

  public static int activeSlot = -1;
  public static int[] boardCells = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  public static int difficulty2 = 1;
  public static int gameMode = 1;
  public static int lineIndex = 0;
  public static String inputText = "";
  public static int animFrame2 = 0;

  public static int[] chosenValue = { 0, 0 };

  public static int[] slotValues = new int[12];

  /**
   * Eleven flags against twelve slotValues entries; resetGame resets indices 0..10 together and
   * sets slotValues[11] on its own.
   */
  public static boolean[] slotFree = 
    { true, true, true, true, true, true, false, false, false, false, false };

  public static boolean[] bottomAvailable = { true, false, false, false, false, false, 
    false, false, false };
  public static boolean clearBanner = false;
  public static int[] flipTable = { 0, 0, 1 };

  public static int activeRow = 0;

  public static int[][] bestScores = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };

  public static int bankIndex = 2;
  public static int[][] levelData;
  public static int[] itemCounts;
  public static int[] branchStarts;
  public static int[] branchEnds;
  public static int[] blockedItems;
  public static int roundIndex;
  public static int computerScore;

  public static int animationFrame;

  public static boolean[] achieved;

  private static Random random2;

  public static int displayMode;
  public static boolean paintDone = false;

  public int cursor = 0;

  public static char blankChar;
  public static String committedText;
  public static String cursorText;
  public static int cycleLength;
  public static int charCounter;
  public static int charCount;
  public static int lastKey;
  public static long holdStartTime;
  public static boolean nameFull;
  public static int keyState;
  public static boolean endGame;
  public static Random random;
  public static int targetValue;
  public static int bonusValue;
  public static boolean endFlag;
  public static char[] charWidths;

  private static Image backgroundImage;

  private static Sprite backgroundSprite;

  private static Sprite iconSprite2;

  private static Sprite[] sprites;

  private static Sprite titleSprite;

  private static Sprite panelSprite;

  private static Sprite buttonSprite;

  private static Sprite boxSprite2;

  private static Sprite digitSprite;

  private static Sprite smallFont;

  private static Sprite cursorSprite5;

  public static boolean fromSaveGame;

  public static int colorIndex;

  public static String playerName;

  public static int insertSlot;

  public static int[] turnOrder;

  /**
   * Every draw helper paints into this shared context, so it must be assigned before any of them
   * runs.
   */
  public static Graphics graphics;

  public static int lineGap;

  public static String[] messages;

  public static boolean bonusReady;

  public static boolean answersDone;
  public static boolean doubleFlag;

  /**
   * Paints the panel, then either animation type (mirrored when flip is set) or still frame 7 in
   * the same place.
   */
  private static void drawStatusIcon(boolean showIcon, int type, boolean flip)
  {
    panelSprite.paintFrame(graphics, 1, 64, 80, 0);
    if (showIcon)
    {
      titleSprite.paintAnimation(type, graphics, 64, 90, flip);
    }
    else
    {
      titleSprite.paintFrame(graphics, 7, 64, 90, 0);
    }
  }

  /**
   * With full set, both choice animations are clipped to the band that ends at y=110; when choiceA
   * is 1 or choiceB is 7 only the upper half shows. For a 20-pixel sprite the clip runs from y=90
   * with height 10 instead of 20.
   */
  private void drawChoices(boolean full, int choiceA, int choiceB, boolean flipA, boolean flipB)
  {
    if (full)
    {
      int clipHeight = 0;
      if (choiceA != 1 && choiceB != 7)
      {
        clipHeight = getSpriteHeight(sprites[8], 0);
      }
      else
      {
        clipHeight = getSpriteHeight(sprites[8], 0) >> 1;
      }

      graphics.setClip(0, 110 - getSpriteHeight(sprites[8], 0), 128, clipHeight);
      panelSprite.paintFrame(graphics, 1, 64, 80, 0);
      sprites[8].paintAnimation(choiceA, graphics, 64, 110, flipA);
      sprites[8].paintAnimation(choiceB, graphics, 64, 110, flipB);
    }
    else
    {
      panelSprite.paintFrame(graphics, 1, 64, 80, 0);
      sprites[8].paintFrame(graphics, 0, 64, 110, 0);
      sprites[8].paintFrame(graphics, 1, 64, 110, 0);
    }

    drawFrame(64, 110);
    // Restores the full-screen clip so later drawing in the same frame is not cut to the choice
    // band.
    graphics.setClip(0, 0, 128, 160);
  }

  private static void drawFrame(int x, int y)
  {
    boxSprite2.paintFrame(graphics, 3, x, y, 0);
  }

  private void drawMenu()
  {
    setMessage("", 24);

    panelSprite.paintFrame(graphics, 2, 64, 30, 0);

    sprites[8].paintFrame(graphics, 0, 64, 81, 0);
    sprites[8].paintFrame(graphics, 1, 64, 81, 0);
    drawFrame(64, 81);
    drawSymbol(false, 0, 64, 91, 0, 0, 0);
  }

  private void drawPanel(int panelType)
  {
    drawAvatar(panelType);
    drawSymbol(false, 0, 64, 91, 0, 0, 0);
  }

  /**
   * Type 0 paints still frame 0 and rewinds both animations so the next animated call starts from
   * the first frame. Types 1 and 2 play animation 0 or 1 clipped to the rows 30..90. Any other
   * type skips the panel but still draws the badge, name and score.
   */
  private void drawAvatar(int panelType)
  {
    if (panelType == 0)
    {
      panelSprite.paintFrame(graphics, 2, 64, 30, 0);
      sprites[currentPlayer].paintFrame(graphics, 0, 64, 83, 0);
      sprites[currentPlayer].resetAnimation(0);
      sprites[currentPlayer].resetAnimation(1);
    }
    else if (panelType == 1)
    {
      graphics.setClip(0, 30, 128, 61);
      panelSprite.paintFrame(graphics, 2, 64, 30, 0);
      sprites[currentPlayer].paintAnimation(0, graphics, 64, 83, false);
    }
    else if (panelType == 2)
    {
      graphics.setClip(0, 30, 128, 61);
      panelSprite.paintFrame(graphics, 2, 64, 30, 0);
      sprites[currentPlayer].paintAnimation(1, graphics, 64, 83, false);
    }

    drawBadge(64, 81);
    smallFont.setStyle(1);
    smallFont.drawString(playerNames[currentPlayer].toUpperCase(), 64, 73, 17);

    // The score shown here is always scores[1], whoever currentPlayer is.
    smallFont.drawString(new StringBuffer().append("").append(scores[1]).toString(), 64, 82, 17);

    graphics.setClip(0, 0, 128, 160);
  }

  private static void drawBadge(int x, int y)
  {
    boxSprite2.paintFrame(graphics, 2, x, y, 0);
  }

  private static void drawRank(int rank)
  {
    playerNames[currentPlayer].toUpperCase().length();

    // Ranks 0, 1 and 2 use badge frames 9, 8 and 7; any other rank draws only the name.
    switch (rank)
    {
    case 0:
      boxSprite2.paintFrame(graphics, 9, 64, 81, 0);
      break;
    case 1:
      boxSprite2.paintFrame(graphics, 8, 64, 81, 0);
      break;
    case 2:
      boxSprite2.paintFrame(graphics, 7, 64, 81, 0);
      break;
    }

    smallFont.setStyle(1);
    smallFont.drawString(playerNames[currentPlayer].toUpperCase(), 64, 73, 17);
    smallFont.setStyle(1);
  }

  private static void drawSymbol(boolean small, int symbolType, int x, int y, int flags, int reserved, int reserved2)
  {
    if (small)
    {
      digitSprite.paintFrame(graphics, symbolType, x, y, flags);
    }
    else
    {
      boxSprite2.paintFrame(graphics, symbolType, x, y, flags);
    }
  }

  /**
   * For 305 at x=64: digitX starts at 47, frame 6 goes at 41, then the 5 goes at 47, the 0 at 41
   * (over frame 6) and the 3 at 35. Frame 6 is the same frame the loop uses for digit 0, so zero
   * shows one zero and a single digit gets a zero frame on its left.
   */
  private static void drawNumber(int number, int x, int y, boolean center)
  {
    if (center)
    {
      digitSprite.paintFrame(graphics, 5, x, y, 0);
    }

    int value = number;
    int digitX = x - 13 - 4;
    digitSprite.paintFrame(graphics, 6, digitX - 6, y + 6, 0);

    // Digits are drawn right to left, least significant first.
    for (; value > 0; value /= 10)
    {
      digitSprite.paintFrame(graphics, 6 + value % 10, digitX, y + 6, 0);
      digitX -= 6;
    }
  }

  private static void drawBox(int x, int y, int width, int height)
  {
    graphics.setColor(16777215);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(24575);
    graphics.drawRect(x, y, width, height);
    graphics.setColor(15975095);
    graphics.drawLine(x + 10, y + 1, x + 10, y + height - 2);
    graphics.setColor(11730942);
    // Ten ruled lines eight pixels apart, from y+10 down to y+82, between the margin line and the
    // right edge.
    for (int line = 0; line < 10; line++)
    {
      graphics.drawLine(x + 3, y + 10 + line * 8, x + width - 6, y + 10 + line * 8);
    }
  }

  private static void resetGame()
  {
    counters[0] = 0;
    counters[1] = 0;
    roundPoints[0] = 0;
    roundPoints[1] = 0;

    // When equationLog is missing the first pass creates it, and the later passes fill entries
    // with empty strings.
    for (int i = 0; i < 5; i++)
    {
      if (equationLog != null)
      {
        equationLog[i] = "";
      }
      else
      {
        equationLog = new String[5];
      }
    }

    equationCount = 0;

    // Slots 0..5 start free with value 0; slots 6..10 start taken and hold -1.
    for (int i = 0; i < 11; i++)
    {
      slotValues[i] = i < 6 ? 0 : -1;
      slotFree[i] = i < 6;
    }

    slotValues[11] = 0;

    chosenValue[0] = 0;
    chosenValue[1] = 0;
    targetValue = 0;
    bonusValue = 0;

    bottomAvailable[0] = false;
    bottomAvailable[1] = false;
    bottomAvailable[2] = false;

    // -1 in every flipTable entry stands for no choice made yet.
    flipTable[0] = -1;
    flipTable[1] = -1;
    flipTable[2] = -1;

    activeRow = 0;

    for (int i = 0; i < 4; i++)
    {
      for (int j = 0; j < 2; j++)
      {
        bestScores[i][j] = 0;
      }
    }

    clearBanner = false;
    animFrame2 = 0;

    // resetGame may run before sprites load, hence the null check; resetRound has no such check
    // and needs buttonSprite already loaded.
    if (buttonSprite != null)
    {
      buttonSprite.resetAnimation(1);
      buttonSprite.resetAnimation(0);
    }

    keyState = 0;

  }

  private static void resetRound()
  {
    counters[0] = 0;
    counters[1] = 0;
    roundPoints[0] = 0;
    roundPoints[1] = 0;
    animFrame2 = 0;

    answer1 = "";
    answer2 = "";

    for (int i = 0; i < 9; i++)
    {
      boardCells[i] = 0;
      slotFree[i] = true;
    }

    answer1Correct = false;
    finished3 = false;

    buttonSprite.resetAnimation(2);
  }

  /**
   * Placeholders are filled in a fixed order. Names are upper-cased, so their letters cannot match
   * the lowercase placeholders handled after them. The wrap width is 128 - xOffset + 25, which is
   * 129 for xOffset 24.
   */
  private void setMessage(String text, int xOffset)
  {
    inputText = text;
    inputText = replacePlaceholder(inputText, 'p', playerName.toUpperCase());

    if (currentPlayer > -1 && currentPlayer < 8)
    {
      inputText = replacePlaceholder(inputText, 'c', playerNames[currentPlayer].toUpperCase());
    }

    inputText = replacePlaceholder(inputText, 'l', Integer.toString(answer1.length()));
    inputText = replacePlaceholder(inputText, 'n', Integer.toString(answer2.length()));
    inputText = replacePlaceholder(inputText, 't', Integer.toString(scores[0]));
    inputText = replacePlaceholder(inputText, 'u', Integer.toString(scores[1]));
    inputText = replacePlaceholder(inputText, 'r', Integer.toString(roundPoints[0]));
    inputText = replacePlaceholder(inputText, 'w', answer1);
    inputText = replacePlaceholder(inputText, 'v', answer2);
    inputText = inputText.replace('|', ' ');
    smallFont.spacing = lineGap;
    charWidths = smallFont.wrapText(inputText, 128 - xOffset + 25, 30);
    lineIndex = 0;
    // lowScore keeps the left margin that updateMessage uses to draw and rewrap this text.
    lowScore = xOffset;

    // When needsRedraw is set, the revealed count carries over instead of restarting the reveal
    // from zero.
    if (!needsRedraw)
    {
      inputLength = 0;
    }

    cursor = 0;
  }

  // Puts value at the first placeholder; every other occurrence of the placeholder becomes a space.
  private static String replacePlaceholder(String text, char placeholder, String value)
  {
    // Tracing "c vs c" with value "ANA": index is 0, spacing gives "  vs  ", and the result is
    // "ANA vs  ". When the placeholder is absent the text comes back unchanged.
    int index = text.indexOf(placeholder);
    if (index > 0)
    {
      String spaced = text.replace(placeholder, ' ');
      text = new StringBuffer().append(spaced.substring(0, index)).append(value).append(spaced.substring(index + 1, spaced.length())).toString();
    }
    else if (index == 0)
    {
      String spaced = text.replace(placeholder, ' ');
      text = new StringBuffer().append(value).append(spaced.substring(index + 1, spaced.length())).toString();
    }

    return text;
  }

  private void updateMessage()
  {
    // Each flag is cleared only once its sound has started, so a queued sound waits across frames
    // until the previous one ends.
    if (answersDone)
    {
      if (bonusReady)
      {
        if (!isSoundPlaying())
        {
          if (gameMode == 3 || gameMode == 5 || gameMode == 2)
          {
            playSound(29);
          }
          else
          {
            playSound(25);
          }

          answersDone = false;
        }
      }
      else if (!isSoundPlaying())
      {
        playSound(30);
        answersDone = false;
      }

    }

    if (doubleFlag)
    {
      if (!isSoundPlaying())
      {
        playSound(35);
        doubleFlag = false;
      }

    }

    // needsRedraw2 shows the whole message at once instead of revealing it gradually.
    if (needsRedraw2)
    {
      inputLength = inputText.length();
    }

    if (inputText.trim().length() > 0)
    {
      if (displayMode >= 0)
      {
        iconSprite2.paintFrame(graphics, 18, 2, 4, 0);
        iconSprite2.paintFrame(graphics, displayMode, 2, 4, 0);
      }

      // Reveals the text two characters per frame.
      if (inputLength < inputText.length())
      {
        inputLength += 2;
      }

      // Stepping by two can overshoot an odd length, so the count is clamped back to the text
      // length.
      if (inputLength > inputText.length())
      {
        inputLength = inputText.length();
      }

      smallFont.setStyle(1);

      if (endFlag)
      {
        charWidths = smallFont.wrapText(inputText, 128 - lowScore + 25, 30);
        endFlag = false;
      }

      if (inputLength == inputText.length())
      {
        smallFont.drawWrapped(graphics, inputText.substring(0, inputLength).getBytes(), charWidths, lowScore, 3, 0, 3, 20);
      }
      else if (charWidths[lineIndex * 2 + 1] >= inputLength)
      {
        // paintDone forces a repaint of the top 28-pixel dialog and every finished line, then
        // resets cursor to the start of the current line.
        if (paintDone)
        {
          graphics.setClip(0, 0, 128, 28);
          drawDialog(3);
          graphics.setClip(0, 0, 128, 160);

          for (int line = 0; line < lineIndex; line++)
          {
            int lineStart = line > 0 ? charWidths[(line - 1) * 2 + 1] : 0;
            int lineEnd = charWidths[line * 2 + 1];
            smallFont.drawString(inputText.substring(lineStart, lineEnd), lowScore, line * (smallFont.getLineHeight(0) + lineGap) + 3, 20);
          }

          cursor = lineIndex > 0 ? charWidths[(lineIndex - 1) * 2 + 1] : 0;

          paintDone = false;
        }

        smallFont.drawString(inputText.substring(cursor, inputLength).trim(), lowScore, lineIndex * (smallFont.getLineHeight(0) + lineGap) + 3, 20);
      }
      else if (lineIndex < charWidths[0])
      {
        // The count has already passed the line end by at most two, so cursor is stepped back by
        // two to begin the next line. Nothing is drawn on this frame.
        cursor = inputLength - 2;
        lineIndex++;

        // After three lines the remaining text restarts at the top.
        if (lineIndex >= 3)
        {
          inputText = inputText.substring(cursor).trim();
          setMessage(inputText, lowScore);

          graphics.setClip(0, 0, 128, 28);
          drawDialog(3);
          graphics.setClip(0, 0, 128, 160);
        }
      }
    }
  }

  /**
   * Returns a value from min up to max - 1, or min itself when max is not greater than min.
   */
  private static int randomRange(int min, int max)
  {
    int range;
    if ((range = max - min) <= 0)
    {
      return min;
    }

    return min + Math.abs(random2.nextInt()) % range;
  }

  private static void drawGradient(int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue)
  {
    // Rows 0 through 160 inclusive are blended linearly with integer division. For reds going from
    // 0 to 160, row 80 gets red 80.
    for (int row = 0; row <= 160; row++)
    {
      int red = startRed + row * (endRed - startRed) / 160;
      int green = startGreen + row * (endGreen - startGreen) / 160;
      int blue = startBlue + row * (endBlue - startBlue) / 160;
      graphics.setColor(red, green, blue);
      graphics.drawLine(0, row, 128, row);
    }

  }

  private static void drawBackground()
  {
    backgroundSprite.paintFrame(graphics, 0, 64, 80, 0);
  }

  private static void scorePoints(boolean allCorrect)
  {
    // An all-correct round counts only when roundPoints[0] is positive. It marks the mode's flag
    // and scores 1 in modes 1 and 2, or 2 otherwise.
    if (allCorrect)
    {
      if (roundPoints[0] > 0)
      {
        achieved[gameMode - 1] = true;

        if (gameMode == 1 || gameMode == 2)
        {
          computerScore += 1;
        }
        else
        {
          computerScore += 2;
        }
      }
    }
    else if (!endGame && (!achieved[5] || !achieved[6]))
    {
      if (itemCounts[activeSlot] == 1)
      {
        if (itemCounts[turnOrder[roundIndex + 1]] == 0 && !achieved[5])
        {
          achieved[5] = true;
          achieved[7] = true;
          computerScore += 35;
        }
      }
      else if (itemCounts[turnOrder[roundIndex + 1]] == 1 && !achieved[5])
      {
        achieved[5] = true;
        achieved[7] = true;
        computerScore += 35;
      }

      if (itemCounts[turnOrder[roundIndex + 1]] == 2)
      {
        achieved[6] = true;
        achieved[8] = true;
        computerScore += 45;
      }
    }
  }

  private static void advanceStage()
  {
    // animationFrame is a 1-based position in the current levelData row. With a row of length 3,
    // moving from 3 to 4 steps to the next difficulty row at position 1 and takes that row's first
    // mode.
    if (!fromSaveGame)
    {
      animationFrame += 1;

      if (animationFrame > levelData[difficulty2 - 1].length)
      {
        difficulty2 += 1;
        animationFrame = 1;
      }

      gameMode = levelData[difficulty2 - 1][animationFrame - 1];
    }
    else
    {
      difficulty2 += 1;
    }

    switch (gameMode)
    {
    case 1:
      setState(53);
      break;
    case 2:
      setState(60);
      break;
    // Modes 3, 4 and 5 share state 68; mode 5 also picks a new bankIndex.
    case 3:
      setState(68);
      break;
    case 4:
      setState(68);
      break;
    case 5:
      setState(68);
      bankIndex = randomInt(5) + 2;
      break;
    case 6:
      setState(38);
      break;
    case 7:
      setState(76);
    }
  }

  private static boolean isFinalLevel()
  {
    if (roundIndex == 6 && !endGame)
    {
      return true;
    }

    return false;
  }

  /**
   * The active slot is always left out. With a count of 0 the order is the other starts, all ends,
   * then both blocked items. With 1 it is the other ends, all starts, then both blocked. With 2 it
   * is starts, ends, then the blocked item that is not active.
   */
  private static void buildTurnOrder()
  {
    int next = 0;

    if (itemCounts[activeSlot] == 0)
    {
      for (int i = 0; i < branchStarts.length; i++)
      {
        if (branchStarts[i] != activeSlot)
        {
          turnOrder[next++] = branchStarts[i];
        }
      }

      for (int i = 0; i < branchEnds.length; i++)
      {
        turnOrder[next++] = branchEnds[i];
      }

      turnOrder[next++] = blockedItems[0];
      turnOrder[next] = blockedItems[1];

      roundIndex = 0;
    }

    if (itemCounts[activeSlot] == 1)
    {
      for (int i = 0; i < branchEnds.length; i++)
      {
        if (branchEnds[i] != activeSlot)
        {
          turnOrder[next++] = branchEnds[i];
        }
      }

      for (int i = 0; i < branchStarts.length; i++)
      {
        turnOrder[next++] = branchStarts[i];
      }

      turnOrder[next++] = blockedItems[0];
      turnOrder[next] = blockedItems[1];

      roundIndex = 0;
    }

    if (itemCounts[activeSlot] == 2)
    {
      for (int i = 0; i < branchStarts.length; i++)
      {
        turnOrder[next++] = branchStarts[i];
      }

      for (int i = 0; i < branchEnds.length; i++)
      {
        turnOrder[next++] = branchEnds[i];
      }

      if (activeSlot == blockedItems[0])
      {
        turnOrder[next] = blockedItems[1];
      }
      else
      {
        turnOrder[next] = blockedItems[0];
      }

      roundIndex = 0;
    }

    // For counts other than 0..2 the order and roundIndex are left as they were, and the first
    // entry still becomes the current player.
    currentPlayer = turnOrder[0];
  }

  private static void pickNewOpponent()
  {
    do
    {
      // Draws players 0..7 until one differs from activeSlot, so it needs at least one other index
      // in that range.
      currentPlayer = Math.abs(random.nextInt()) % 8;
    }
    while (currentPlayer == activeSlot);
  }

  private static void resetInput()
  {
    blankChar = ' ';
    committedText = "";
    cursorText = " ";
    cycleLength = 0;
    charCounter = 0;
    charCount = 0;
    // -1 in both lastKey and holdStartTime means no character is pending.
    lastKey = -1;
    holdStartTime = -1L;
    nameFull = false;
  }

  private static void drawNameInput()
  {
    // The full-screen setup runs on the first frame, and again on any frame after the else branch
    // below sets needsRedraw2.
    if (needsRedraw2)
    {
      clearScreen();

      if (!fromSaveGame)
      {
        resetSaveData(false);

        insertSlot = -1;

        persistRecordStore(true);
      }

      cursorSprite5.setStyle(0);

      cursorSprite5.spacing = lineGap;

      charWidths = cursorSprite5.wrapText(messages[230], 128, 160);

      cursorSprite5.setStyle(3);

      drawBackground();

      cursorSprite5.drawString(messages[48], 64, 20, 3);

      needsRedraw2 = false;
    }

    // Each frame repaints only the band behind the name field before drawing the current text over
    // it.
    graphics.setClip(0, 110, 128, 20);
    drawBackground();

    graphics.setClip(0, 0, 128, 160);

    graphics.setColor(6625024);
    graphics.fillRect(32, 120 - Sprite.textHeight, 64, 2 * Sprite.textHeight);

    cursorSprite5.drawString(cursorText, 64, 120, 3);

    tickCursor();

    if (committedText.length() < 6)
    {
      cursorSprite5.measure(committedText.getBytes());
      graphics.setColor(16776960);

      // Blinking underline below the character being entered.
      if (frameCounter % 4 > 1)
      {
        // When no character is pending, the underline sits after the committed text. Otherwise it
        // sits under the last character, centred on it.
        if (committedText.equals(cursorText))
        {
          graphics.drawLine(64 + Sprite.textWidth / 2, 120 + Sprite.textHeight / 2 + 2 + 0 - 1, 64 + Sprite.textWidth / 2 + cursorSprite5.getCharWidth(2), 120 + Sprite.textHeight / 2 + 2 + 0 - 1);
          graphics.drawLine(64 + Sprite.textWidth / 2, 120 + Sprite.textHeight / 2 + 3 + 0 - 1, 64 + Sprite.textWidth / 2 + cursorSprite5.getCharWidth(2), 120 + Sprite.textHeight / 2 + 3 + 0 - 1);
        }
        else
        {
          graphics.drawLine(64 + Sprite.textWidth / 2 - cursorSprite5.getCharWidth(2) / 2, 120 + Sprite.textHeight / 2 + 2 + 0 - 1, 64 + Sprite.textWidth / 2 - cursorSprite5.getCharWidth(2) / 2 + cursorSprite5.getCharWidth(2), 120 + Sprite.textHeight / 2 + 2 + 0 - 1);

          graphics.drawLine(64 + Sprite.textWidth / 2 - cursorSprite5.getCharWidth(2) / 2, 120 + Sprite.textHeight / 2 + 3 + 0 - 1, 64 + Sprite.textWidth / 2 - cursorSprite5.getCharWidth(2) / 2 + cursorSprite5.getCharWidth(2), 120 + Sprite.textHeight / 2 + 3 + 0 - 1);
        }

      }

    }

    // Once at least three characters are committed, the 219 prompt replaces 225.
    if (committedText.length() >= 3)
    {
      drawMessages(219, 221);
    }
    else
    {
      graphics.setClip(0, 160 - cursorSprite5.getFontHeight() - 3, 64, cursorSprite5.getFontHeight() + 3);

      drawBackground();

      graphics.setClip(0, 0, 128, 160);

      needsRedraw2 = true;

      drawMessages(225, 221);
    }

    cursorSprite5.setStyle(3);
  }

  // Commits the pending character once its key has not been pressed again for a second.
  private static void tickCursor()
  {
    // The length check keeps commits from going past six characters.
    if (lastKey > -1 && System.currentTimeMillis() - holdStartTime > 1000L && committedText.length() != 6)
    {
      charCounter = 0;
      cycleLength = 0;

      committedText = new StringBuffer().append(committedText).append(blankChar).toString();

      blankChar = ' ';

      charCount++;
      lastKey = -1;

      // charCount reaches 6 on the sixth commit, and nameFull is set at that point.
      if (charCount > 5)
      {
        nameFull = true;
      }

      holdStartTime = -1L;
    }
  }

}
