/*
 * Drives the in-game screens of a number puzzle: the player combines six starting numbers with + -
 * / * into saved equations that try to reach targetValue, and an opponent's value is then compared
 * against it. handleKey edits the shared selection state (activeRow, flipTable, fillFlag,
 * slotFree, slotValues) and, through gameOver2, switches between building equations and a yes/no
 * confirmation. The update methods run one screen each as a timed phase machine: a step runs when
 * needsRedraw2 is set, picks its message and phaseDuration, and the per-frame tail sets
 * needsRedraw2 again once the time since startTime exceeds phaseDuration. Almost all state is
 * static, so every method reads and writes the same values, and the order in which they are
 * changed matters.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {
  public static boolean paused2;
  
  /**
   * Requests a full repaint. Each update method clears it at its end, and updateRound and
   * updateResults use it to shift startTime so a running phase timer resumes rather than restarts.
   */
  public static boolean needsRedraw;
  
  public static boolean running2 = true;
  
  public static int scrollOffset = 0;
  
  public static int lineSpacing = 13;
  
  public static int frameCounter = 0;
  
  /**
   * Triggers the next phase step. The tail of each update method sets it once the time since
   * startTime passes phaseDuration.
   */
  public static boolean needsRedraw2;
  
  public static boolean gameOver;
  
  public static boolean finished3;
  
  public static boolean hasSeven;
  
  public static boolean exiting;
  
  private static boolean inputBlocked;
  
  private static boolean backPressed;
  
  // player names 
  public static String[] playerNames = {
	"", "", "", "", "", "", "", "" 
  };
  
  /**
   * Entry 2 acts as a per-screen sub-state: the typing-done flag in updateHelpText and the
   * slide-step count in updateMessageScreen.
   */
  public static int[] counters = {
	0, 0, 0 
  };
  
  // position reached in the hint line being typed out 
  public static int inputLength = 0;
  
  // keep track of the points awarded to players per round in the game
  public static int[] roundPoints = {
	0, 0 
  };
  
  /**
   * Running totals, fed from roundPoints. A gap of 40 or more either way sends updateMessageScreen
   * to state 76.
   */
  public static int[] scores = {
	0, 0 
  };
  
  // time keeping related variables 
  public static long startTime = 0, elapsedTime = 0;
  
  public static String answer1 = "", answer2 = "";
  
  public static boolean flagQ;
  
  public static int menuCount = 0;
  
  public static boolean effectsOn;
  
  public static int choiceCount = 0;
  
  /**
   * Text of each saved equation, indexed by the equation count at the time it was saved.
   */
  public static String[] equationLog;
  
  public static int equationCount = 0;
  
  public static int currentPlayer = 0;
  
  public static int activeSlot = -1;
  
  public static int difficulty2 = 1;
  
  public static int gameMode = 1;
  
  public static String inputText = "";
  
  /**
   * Step counter of the current screen. Steps set it to -1 so the shared phase++ restarts it at 0.
   */
  public static int phase = 0;
  
  /**
   * Measured from startTime, which is not reset in every step, so some durations are cumulative
   * rather than per step.
   */
  public static long phaseDuration = 0;
  
  public static boolean gameOver2;
  
  public static int animFrame2 = 0;
  
  /**
   * Entry 0 is the player's answer and entry 1 the opponent's, which updateRound copies from
   * guessValue.
   */
  public static int[] chosenValue = {
	0, 0 
  };
  
  /**
   * Slots 0-5 hold the starting numbers, 6-10 the results of saved equations, and 11 the result of
   * the equation being built.
   */
  public static int[] slotValues = new int[ 12 ] ;
  
  /**
   * Covers slots 0-10 only. Every slot search wraps modulo 11, so slot 11 is never selectable.
   */
  public static boolean[] slotFree = {
	true, true, true, true, true, true, false, false, false, false, false 
  };
  
  /**
   * Entries 0-2 mark whether the left operand, operator and right operand are chosen. An equation
   * can be saved only when all three are set.
   */
  public static boolean[] fillFlag = {
	true, false, false, false, false, false, false, false, false 
  };
  
  public static boolean clearBanner;
  
  // symbols allowed between operands 
  public static char[] operators = {
	'+', '-', '/', '*' 
  };
  
  // selected left operand slot, operator index and right operand slot 
  public static int[] flipTable = {
	0, 0, 1 
  };
  
  /**
   * Row of the equation being edited: 0 left operand, 1 operator, 2 right operand.
   */
  public static int activeRow = 0;
  
  // operand slots used by each saved equation 
  public static int[][] bestScores = {
	{
	    0, 0 
	}, {
	    0, 0 
	}, {
	    0, 0 
	}, {
	    0, 0 
	}, {
	    0, 0 
	} 
  };
  
  public static int bankIndex =2;
  
  public static int [][] levelData;
  
  public static int animationFrame;
  
  public static int keyState;
  
  public static int computerScore;
  
  public static int displayMode;
  
  public static int roundIndex;
  
  public static boolean confirmYes;
  
  public static boolean dirty;
  
  public String[] hintList;
  
  /**
   * flagP2 is the number of hint lines in hintList that updateHelpText shows.
   */
  public static int flagP2,
  // target value
  targetValue,
  guessValue,
  bestDistance;
  
  private static Sprite iconSprite2;
  
  private static Sprite[] sprites;
  
  private static Sprite titleSprite;
  
  private static Sprite panelSprite;
  
  private static Sprite buttonSprite;
  
  private static Sprite textFont;
  
  private static Sprite fontAnswer;
  
  public static boolean fromSaveGame;
  
  public static String playerName;
  
  public static Graphics graphics;
  
  public static int levelIndex;
  
  public static String[] messages;
  
  public static boolean bonusReady,answersDone;
  
  /**
   * Maps a key number to an action. While gameOver2 is false, keys change the equation selection,
   * save it, undo it or open the confirmation. While it is true, they answer that yes/no prompt.
   */
  private void handleKey(int keyNum) {
    if( ! gameOver2) {
	// controls for equation bank 
	if( ! inputBlocked) {
	    switch(keyNum) {
	    case 3:
	    case 13:
		try{
		playSound( 6);
		
		fillFlag[activeRow] = true;
		switch(activeRow) {
		case 0:
		
		    // Once slot 9 is selectable and no operator is chosen, choosing a new left operand
		    // drops any right operand. This forces the pair to be picked again.
		    if( slotFree[9] && ! fillFlag[1]) {
			if( flipTable[2] !=  - 1) {
			
			    flipTable[2] =  - 1;
			    fillFlag[2] = false;
			}
		    }
		    
		    // find previous available (ie unused) slot 
		    animFrame2 = (flipTable[activeRow] + 10) % 11;
		    // Adding 10 modulo 11 steps back one slot with wraparound. From -1 (nothing chosen)
		    // the first candidate is 9, and from 0 it is 10.
		    while( ! slotFree[animFrame2])
			animFrame2 = (animFrame2 + 10) % 11;
		    
		    // The two operands must be different slots, so the right operand's slot is stepped
		    // over.
		    if( flipTable[2] == animFrame2) {	// move further
		    
			animFrame2 = (animFrame2 + 10) % 11;
			while( ! slotFree[animFrame2])
			    animFrame2 = (animFrame2 + 10) % 11;
		    }
		    
		    flipTable[0] = animFrame2;
		    
		    break;
		case 1:
		    
		    // Steps back through the four operators with wraparound. From -1 the pre-decrement
		    // gives -2, plus 4 is 2, so '/' is chosen first.
		    flipTable[activeRow] = (--flipTable[activeRow] + 4) % 4;
		    
		    break;
		    
		case 2:
		    
		    if( slotFree[9] && ! fillFlag[1]) {
			if( flipTable[0] !=  - 1) {
			
			    flipTable[0] =  - 1;
			    fillFlag[0] = false;
			}
		    }
		    animFrame2 = (flipTable[activeRow] + 10) % 11;
		    while( ! slotFree[animFrame2])
			animFrame2 = (animFrame2 + 10) % 11;
		    
		    if( animFrame2 == flipTable[0]) {
		    
			animFrame2 = (animFrame2 + 10) % 11;
			while( ! slotFree[animFrame2])
			    animFrame2 = (animFrame2 + 10) % 11;
		    }
		    flipTable[2] = animFrame2;
		    
		    break;
		default:
		    break;
		}
		
		// A product above 9999 unmarks the operator, e.g. 120 * 90 = 10800.
		if( flipTable[1] > - 1) {
		
		    if( operators[flipTable[1]] == '*') {
			if( flipTable[0] >  - 1 && flipTable[2] >  - 1) {
			
			    if( (slotValues[flipTable[0]] * slotValues[flipTable[2]]) > 9999)
				fillFlag[1] = false;
			}
		    }
		}
		
		if( flipTable[1] > - 1) {
		
		    if( operators[flipTable[1]] == '/') {
			if( flipTable[0] >  - 1 && flipTable[2] >  - 1) {
			
			    // Division is kept only when it is exact and not below 1. The zero test comes
			    // first, so short-circuiting avoids dividing by zero. For 7 / 2, 7 / 2 * 2 = 6,
			    // not 7, so the operator is unmarked.
			    if( slotValues[flipTable[2]] == 0 || slotValues[flipTable[0]] < slotValues[flipTable[2]] || ! ((slotValues[flipTable[0]] / slotValues[flipTable[2]]) * slotValues[flipTable[2]] == slotValues[flipTable[0]])) {
				if( slotFree[9] && slotValues[flipTable[0]] < slotValues[flipTable[2]])
				    fillFlag[1] = false;
				else
				    fillFlag[1] = false;
				
			    }
			}
		    }
		}
		}catch(Exception e) {
		e.printStackTrace();
		}
		break;
	    case 5:
	    case 15:
		playSound( 8);
		activeRow -- ;
		if( activeRow < 0)
		    activeRow = 0;
		
		break;
	    case 6:
	    case 17:
		if( activeRow < 2)
		    activeRow ++ ;
		else if( activeRow == 2) {
		    // From the last row, a complete equation is saved. With only the operands chosen, the
		    // cursor jumps to the operator row instead.
		    if( fillFlag[0] && fillFlag[1] && fillFlag[2]) {
			// The result goes into the next result slot, 6 + equationCount, and becomes selectable
			// as an operand.
			slotValues[6 + equationCount] = slotValues[ 11];
			slotFree[6 + equationCount] = true;
			
			// The remaining bookkeeping runs only while slot 10 is still not free after the store
			// above.
			if( ! slotFree[10 ]) {
			
			    // The two operands are used up. Their slots are recorded so undo can release them.
			    slotFree[flipTable[0]] = slotFree[flipTable[2]] = false;
			    
			    // save fragment 
			    bestScores[equationCount][0] = flipTable[0];
			    bestScores[equationCount][1] = flipTable[2];
			    
			    // Builds text such as "12*5=60" from the operand values, the operator character
			    // and slot 11.
			    equationLog[equationCount] = "" + slotValues[flipTable[0]] + operators[flipTable[1]] + slotValues[flipTable[2]] + "=" + slotValues[11];
			    equationCount ++ ;
			    activeRow = 0;
			    pickOperands();
			    
			    fillFlag[0] = false;
			    fillFlag[1] = false;
			    fillFlag[2] = false;
			    flipTable[0] = -1;
			    flipTable[1] = -1;
			    flipTable[2] = -1;
			}
		    } else if( fillFlag[0] && fillFlag[2])
			activeRow = 1;
		}
		break;
	    case 7:
	    case 16:
		playSound( 8);
		activeRow ++ ;
		if( activeRow > 2)
		    activeRow = 2;
		
		break;
	    case 9:
	    case 14:
		try{
		playSound( 6);
		
		fillFlag[activeRow] = true;
		switch(activeRow) {
		case 0:
		
		    if( slotFree[9] && ! fillFlag[1]) {
			if( flipTable[2] !=  - 1) {
			
			    flipTable[2] =  - 1;
			    fillFlag[2] = false;
			}
		    }
		    
		    // find next available (ie unused) slot 
		    animFrame2 = (flipTable[activeRow] + 1) % 11;
		    while( ! slotFree[animFrame2])
			animFrame2 = (animFrame2 + 1) % 11;
		    
		    if( flipTable[2] == animFrame2) {	// move further
		    
			animFrame2 = (animFrame2 + 1) % 11;
			while( ! slotFree[animFrame2])
			    animFrame2 = (animFrame2 + 1) % 11;
		    }
		    
		    flipTable[0] = animFrame2;
		    
		    break;
		case 1:
		    
		    flipTable[activeRow] = ++flipTable[activeRow] % 4;
		    
		    break;
		    
		case 2:
		    
		    if( slotFree[9] && ! fillFlag[1]) {
			if( flipTable[0] !=  - 1) {
			
			    flipTable[0] =  - 1;
			    fillFlag[0] = false;
			}
		    }
		    animFrame2 = (flipTable[activeRow] + 1) % 11;
		    while( ! slotFree[animFrame2])
			animFrame2 = (animFrame2 + 1) % 11;
		    
		    if( animFrame2 == flipTable[0]) {
		    
			animFrame2 = (animFrame2 + 1) % 11;
			while( ! slotFree[animFrame2])
			    animFrame2 = (animFrame2 + 1) % 11;
		    }
		    flipTable[2] = animFrame2;
		    
		    break;
		default:
		    break;
		}
		
		if( flipTable[1] > - 1) {
		
		    if( operators[flipTable[1]] == '*') {
			if( flipTable[0] >  - 1 && flipTable[2] >  - 1) {
			
			    if( (slotValues[flipTable[0]] * slotValues[flipTable[2]]) > 9999)
				fillFlag[1] = false;
			}
		    }
		}
		
		if( flipTable[1] > - 1) {
		
		    if( operators[flipTable[1]] == '/') {
			
			if( flipTable[0] >  - 1 && flipTable[2] >  - 1) {
			
			    if( slotValues[flipTable[2]] == 0 || slotValues[flipTable[0]] < slotValues[flipTable[2]] || ! ((slotValues[flipTable[0]] / slotValues[flipTable[2]]) * slotValues[flipTable[2]] == slotValues[flipTable[0]])) {
				if( slotFree[9] && slotValues[flipTable[0]] < slotValues[flipTable[2]])
				    fillFlag[1] = false;
				else
				    fillFlag[1] = false;
				
			    }
			}
		    }
		}
		}catch(Exception e) {
		e.printStackTrace();
		}
		break;
	    case 12:
	    
		// undo the last saved equation 
		if( equationCount > 0) {
		    // Reverses a save in the opposite order: it frees the recorded operand slots, disables
		    // the result slot, marks its value -1 and clears the current selection.
		    equationCount -- ;
		    equationLog[equationCount] = "";
		    slotFree[bestScores[equationCount][0]] = true;
		    slotFree[bestScores[equationCount][1]] = true;
		    bestScores[equationCount][0] = bestScores[equationCount][1] = 0;
		    slotFree[6 + equationCount] = false;
		    slotValues[6 + equationCount] =  - 1;
		    
		    pickOperands();
		    fillFlag[0] = false;
		    fillFlag[1] = false;
		    fillFlag[2] = false;
		    flipTable[0] =  - 1;
		    flipTable[1] =  - 1;
		    flipTable[2] =  - 1;
		    clearBanner = true;
		    activeRow = 0;
		    
		}
		break;
	    case 18:
		// Opens the confirmation prompt: the next keys go to the else branch below.
		gameOver2 = true;
		gameOver = true;
		break;
	    default:
		break;
	    } // end inner switch
	} // end 1st if inputBlocked==false
	else if(( keyNum == 6) || ( keyNum == 17))
	    buttonSprite.setFrame(5, buttonSprite.getFrameCount(5));
	
      } else {
	// Confirmation keys: four codes toggle the yes/no choice, three codes accept it.
	switch(keyNum) {
	case 3:
	case 9:
	case 13:
	case 14:
	    // user choices: true:yes, false:no
	    confirmYes = ! confirmYes;
	    dirty = true;
	    break;
	case 6:
	case 17:
	case 18:
	    // On yes, chooseClosest runs and the timer and phase are reset before setState(56). On no,
	    // only backPressed is set.
	    if( confirmYes) {
	    
		playSound( 19);
		
		chooseClosest();
		
		startTime = System.currentTimeMillis();
		
		// reset vars 
		setState( 56);
		phase = 0;
		phaseDuration = 0;
		needsRedraw2 = true;
		dirty = false;
		
	    } else
		backPressed = true;
	    
	    // Slot 10 is made unavailable whether the answer was yes or no.
	    if( slotFree[10]) {
	    
		slotFree[10] = false;
	    }
	    gameOver2 = false;
	    
	    gameOver = true;
	    break;
	default:
	    break;
	}
      }
  }
  
  /**
   * Draws a two-pixel orange vertical bar at x 85-86 from just below frame 0 of panelSprite down
   * to y 89, with a black line at x 87 offset one pixel lower as its shadow.
   */
  private static void drawPointer() {
    graphics.setColor( 0xF2AC43);
    graphics.drawLine( 85, getSpriteHeight(panelSprite, 0) + 1, 85, 89);
    graphics.drawLine( 86, getSpriteHeight(panelSprite, 0) + 1, 86, 89);
    
    graphics.setColor( 0x000000);
    graphics.drawLine( 87, getSpriteHeight(panelSprite, 0) + 2, 87, 90);
  }
  
  /**
   * Reveals the round result in timed steps. Phase 0 scores and announces the player's answer,
   * phase 1 introduces the opponent, phase 2 shows the opponent's value, and the default step adds
   * roundPoints to scores and moves on via setState(levelIndex + 1).
   */
  private void updateRound() {
    if( needsRedraw) {
	drawPanel( 0);
	
	drawDialog( 3);
	// Subtracting the elapsed time makes the phase timer continue from where it was before the
	// repaint.
	startTime = System.currentTimeMillis() - elapsedTime;
    }
    if( needsRedraw2) {
    
	switch(phase) {
	case 1:
	    counters[2] = 1;
	    drawDialog( 3);
	    displayMode = 2;
	    
	    setMessage(playerNames[currentPlayer].toUpperCase() + messages[40], 24);
	    
	    // startTime was last reset in phase 0, so this step ends 5500 ms after phase 0 began, i.e.
	    // 2300 ms after its own 3200 ms slot. Phase 2 ends at 9000 ms.
	    phaseDuration = 5500;
	    break;
	case 2:
	
	    drawDialog( 3);
	    iconSprite2.paint(graphics, currentPlayer + 5, 2, 4, 0);
	    displayMode = currentPlayer + 5;
	    
	    if( chosenValue[1] == targetValue)
		setMessage(messages[55], 24) ;
	    else
		setMessage(messages[56] + '[' + chosenValue[1] + ']' + messages[39], 24);
	    
	    phaseDuration = 9000;
	    break;
	    
	case 0:
	
	    drawPanel( 0);
	    drawDialog( 3);
	    
	    displayMode = 2;
	    
	    // The opponent's value is taken from guessValue, which the comparisons below use.
	    chosenValue[1] = guessValue;
	    
	    // allocate points 
	    
	    // opponent hit the target exactly 
	    if( chosenValue[1] == targetValue) {
	    
		roundPoints[1] = 9;
	} else if( chosenValue[0] != targetValue) {
	
	    // closest to target wins 
	    if( Math.abs(chosenValue[0] - targetValue) < Math.abs(chosenValue[1] - targetValue)) {
	    
		roundPoints[0] = 6;
	    } else {
	    
		// Also reached on ties, because the test is strict. With target 500, answers 490 and 510
		// both miss by 10, so the opponent gets 6.
		roundPoints[1] = 6;
	    }
	}
	
	// user has the correct answer ... 
	if( chosenValue[0] == targetValue) {
	
	    // happy sound 
	    playSound( 10);
	    answersDone = true;
	    
	    // Counts exact answers 0, 1, 2, 3. On the next one the count is above 2, so it resets and
	    // flagQ is set, i.e. on every fourth hit from zero.
	    if( menuCount <= 2)
		menuCount ++ ;
	    else {
		menuCount = 0;
		flagQ = true;
	    }
	    
	    setMessage( playerName.toUpperCase() + messages[53], 24);
	    
	} else {
	
	    playSound( 11);
	    answersDone = true;
	    
	    // Same four-step cycle for misses, setting effectsOn.
	    if( choiceCount <= 2)
		choiceCount ++ ;
	    else {
		choiceCount = 0;
		effectsOn = true;
	    }
	    
	    setMessage(playerName.toUpperCase() + messages[54] + '[' + chosenValue[0] + ']' + messages[39], 24);
	}
	
	startTime = System.currentTimeMillis();
	phaseDuration = 3200;
	
	break;
	
	default:
	
	    // Runs once phase reaches 3. phase = -1 plus the phase++ below restarts at 0 for the next
	    // round.
	    scores[0] += roundPoints[0];
	    scores[1] += roundPoints[1];
	    
	    // reset vars 
	    setState( levelIndex + 1);
	    phase =  - 1;
	    needsRedraw2 = true;
	    
	    counters[2] = 0;
	    break;
	}
	
	phase ++ ;
	
	needsRedraw2 = false;
    }
    
    // local time-keeping 
    elapsedTime = System.currentTimeMillis() - startTime;
    
    if( System.currentTimeMillis() - startTime > phaseDuration)
	needsRedraw2 = true;
    
    // While phase 3 waits, panel 1 is redrawn as long as the current opponent's sprite frame is
    // below its frame count plus one.
    if( phase == 3 && sprites[currentPlayer].getFrame(0) < sprites[currentPlayer].getFrameCount(0) + 1)
	drawPanel( 1);
    
    //drawing the message to players
    updateMessage();
    
    drawMessages( 225, 223);
    
    needsRedraw = false;
  } // end round
  
  // presents choices made by the players and select the closest
  
  private void updateResults() {
    if( needsRedraw2) {
    
	if( needsRedraw) {
	
	    drawChoices( false, 0, 0, false, false);
	    drawDialog( 3);
	    
	    startTime = System.currentTimeMillis() - elapsedTime;
	}
	
	switch(phase) {
	case 0:
	
	    drawChoices( false, 0, 0, false, false);
	    drawDialog( 3);
	    phase ++ ;
	    // falls through
	case 1:
	
	    displayMode = 3;
	
	    drawChoices( true, 3, 7, false, true);
	    // The four branches cover every combination of the two answers matching targetValue, so
	    // exactly one message is set.
	    if( chosenValue[0] == targetValue && chosenValue[1] == targetValue) {	// both players
	    
		setMessage(messages[93], 24);
	    
	} else if( chosenValue[0] != targetValue && chosenValue[1] == targetValue)	// opponent only
	{
	    setMessage(messages[94] + playerNames[currentPlayer].toUpperCase() + messages[95], 24);
	} else if( chosenValue[0] == targetValue && chosenValue[1] != targetValue)	// player only
	{
	    
	    if( fromSaveGame)
		
		setMessage(messages[94] + playerNames[ activeSlot].toUpperCase() + messages[95], 24);
	    else
		
		setMessage(messages[94] + playerName.toUpperCase() + messages[95], 24) ;
	    
	} else if( chosenValue[0] != targetValue && chosenValue[1] != targetValue)	// none
	{
	    setMessage(messages[96], 24);
	}
	
	startTime = System.currentTimeMillis();
	phaseDuration = 5000;
	
	break;
	case 2:
	
	    drawDialog( 3);
	    displayMode = 3;
	    sprites[8].setAnimation(3);
	    
	    drawChoices( true, 3, 7, false, true);
	    if( chosenValue[1] == targetValue)
		setMessage(messages[97] + playerNames[currentPlayer].toUpperCase() + messages[98], 24);
	    else
		setMessage(messages[99], 24);
	    
	    // Measured from phase 1's reset of startTime, so this step lasts 3000 ms beyond phase 1's
	    // 5000 ms.
	    phaseDuration = 8000;
	    
	    break;
	    
	default:
	
	    setState( levelIndex + 1);
	    startTime = System.currentTimeMillis();
	    phase =  - 1;
	    
	    counters[2] = 0;	
	    
	    needsRedraw2 = false;
	    
	    break;
	}
	
	// progress
	needsRedraw2 = ( needsRedraw2) ? false : true ;
	
	// The preceding toggle normally clears needsRedraw2 after a step. Because the default step
	// sets it false first, the toggle turns it true, so the restarted phase 0 runs on the very
	// next frame.
	phase ++ ;
    }
    
    // local time-keeping 
    elapsedTime = System.currentTimeMillis() - startTime;
    
    if( System.currentTimeMillis() - startTime > phaseDuration)
	needsRedraw2 = true;
    
    // After phase 1 has run, the choices are redrawn every frame so messages do not leave them
    // overdrawn.
    if( phase >  1) {
	drawChoices( true, 3, 7, false, true);
    }
    
    //drawing the message to players
    updateMessage();
    drawMessages( 225, 223);
    
    needsRedraw = false;
  }
  
  /** draws the instructions for the game */
  private void updateHelpText() {
    // Initial draw: clears the number frames, draws the six starting numbers and the target, opens
    // the hint frame and resets typing to the first line.
    if( needsRedraw2) {
    
	roundIndex = 0;
	
	// (mainly) to clear numbers frames 
	drawChoices( false, 0, 0, false, false);
	
	drawDialog( 0);
	for( int j = 0; j < 6; j ++ ) {
	    // Buttons are placed one pixel narrower than their frame so neighbours share an edge. Each
	    // number is drawn at the centre of its button.
	    buttonSprite.paint(graphics, 1, 1 + j * (getSpriteWidth(buttonSprite, 1 ) - 1), 4, 0);
	    textFont.drawString("" + slotValues[j], 1 + j * (getSpriteWidth(buttonSprite, 1) - 1) + ((getSpriteWidth(buttonSprite, 1) - 1) >> 1) + 1,
	    4 + (getSpriteHeight(buttonSprite, 6) >> 1), 3);
	}
	
	// target value box 
	buttonSprite.paint(graphics, 6, 99, 4, 0);
	
	textFont.setStyle( 2);
	textFont.drawString( "" + targetValue, 112, 4 + (getSpriteHeight(buttonSprite, 6) >> 1),
	3);
	
	textFont.setStyle( 0);
	startTime = System.currentTimeMillis();
	
	// show help dialog
	drawFrame( 1, 42, 90, 90);
	// Shows the opponent's icon when the opponent hit the target, otherwise frame 3.
	iconSprite2.paint(graphics,  ( chosenValue[1] == targetValue) ? currentPlayer + 5 : 3, 2, 42 - (getSpriteHeight(iconSprite2, 5) >> 1), 0);
	
	drawMessages( 222, 225);
	
	startTime = System.currentTimeMillis();
	
	counters[2] = 0;	// reset counter
	needsRedraw2 = false;
	
	// On a fresh entry the hints are typed out. On a repaint, exiting keeps its value, so hints
	// already shown in full stay that way.
	if( ! needsRedraw)
	    exiting = false;
    }
    
    // either show all lines at once or type them out word by word
    if( exiting)
    	for (int p=0;p<flagP2;p++){
    		// Spaces become char 0 before drawing. Rows are spaced by the width of glyph 2 plus 4
    		// pixels.
    		fontAnswer.drawString(hintList[p].replace(' ',(char)0),8,42 + getSpriteHeight(iconSprite2, 5)  + (p) * (fontAnswer.getCharWidth(2) + 4),Graphics.TOP|Graphics.LEFT);
    	}
    else
	if( counters[2] == 0) {
	    // One word is revealed every 300 ms. Because startTime is reset on each tick, the 5000 ms
	    // exit below counts from the last tick.
	    if( (System.currentTimeMillis() - startTime) > 300) {
		startTime = System.currentTimeMillis();
		
		if(  counters[2] == 0) {
		
		    if( roundIndex < flagP2)
		{
		    if( inputLength < hintList[roundIndex].length()) {
			// advance to the next word, ignoring the last char
			int sp;
			// The search skips the last character and starts at inputLength. For "ADD TWO
			// NUMBERS." from 0 it finds 3, then from 4 it finds 3 again (7), then no space, so the
			// whole 16 characters are taken.
			if(( sp = hintList[roundIndex].substring( inputLength, hintList[roundIndex].length() - 1).trim().indexOf(' ')) > 0)	// found space 
			    inputLength += sp;
			else	// no space
			    inputLength = hintList[roundIndex].length();
		    }
		    
		    if( inputLength > hintList[roundIndex].length())
		    	inputLength = hintList[ roundIndex].length() ;
		    
		    // The post-increment moves inputLength past the space just reached, so the next search
		    // starts at the next word.
		    fontAnswer.drawString( hintList[roundIndex].substring( 0, inputLength ++ ).replace(' ',(char)0),8,42 + getSpriteHeight(iconSprite2, 5)  + roundIndex * (fontAnswer.getCharWidth(2) + 4),Graphics.TOP|Graphics.LEFT);
		    
		} else {
		    counters[2] = 1;
		    
		    inputLength = 0;
		}
		
		// Once the whole line is shown (inputLength 17 > 16 in the example), typing moves to the
		// next line from 0.
		if( roundIndex<flagP2 && inputLength >= hintList[roundIndex].length()) {
		
		    roundIndex++;
		    
		    inputLength = 0;
		}
	    }
	}
    }
    
    // Five seconds after the last typing tick, or after the initial draw, the screen hands over to
    // state 59 and resets its phase and counters.
    if( (System.currentTimeMillis() - startTime) > 5000) {
    
	setState( 59);
	
	phase = 0;
	counters[2] = 0;
	counters[1] = 0;
	needsRedraw2 = true;
    }
    
    drawMessages( 225, 223);
    
    if( needsRedraw)
	needsRedraw = false;
  }
  
  /* dialog that summarizes the points awarded in the round */
  
  private void updateMessageScreen() {
    // Summarises round points, then steps through result-screen updates, a slide-out and the next
    // state. Steps run when needsRedraw2 is set. Between steps only the region under the title is
    // refreshed.
    if( needsRedraw) {
    
	drawOverlay( false);
	
	if( phase < 2)	
	    drawBox( 3, true);
    }
    
    if( needsRedraw2) {
    
	displayMode =  -1;
	    
	// displayMode is set to -1 before any step.
	switch(phase) {
	case 0:
	
	    graphics.setClip(0, 0, 128, 160);
	    drawOverlay(false);
	    
	    drawBox( 3, true);
	    
	    counters[1] = 0;
	    gameOver = false;
	    
	    // Points are scored only for a normal game, not one resumed from a save.
	    if( ! fromSaveGame) {
	    scorePoints(true);}
	    
	    if( gameMode != 2) {
	    
		answer1 = "";
		answer2 = "";
	    }
	    
	    phase ++ ;
	    // falls through
	case 1:
	
	    answersDone = false;
	    
	    // Sound 14 plays once per hasSeven, which is then cleared. Otherwise a bonus plays 13 and
	    // no bonus plays 12.
	    if( bonusReady) {
		if( hasSeven){
		
		    playSound(14);
		    hasSeven = false;
		}//end if
		else{
		
		    playSound(13);
		}
	    } else
		playSound(12);
	    
	    // display point awards summary 
	    
	    if( (( roundPoints[0]) >  0) && (( roundPoints[ 1] ) > 0))
		setMessage(messages[85], 6);
	    else {
	    
		// When both or neither player scored, the shared message is used. Otherwise the scorer's
		// name and points are shown.
		if(( roundPoints[0]) > 0)
		    setMessage(playerName.toUpperCase() + messages[87] + '[' + roundPoints[0] + ']' + messages[86], 6);
		else if(( roundPoints[1]) > 0) {
		
		    setMessage(playerNames[currentPlayer].toUpperCase() + messages[87] + '[' + roundPoints[1] + ']' + messages[86], 6);
		} else
		    setMessage(messages[85], 6);
		
	    }
	    
	    startTime = System.currentTimeMillis();
	    phaseDuration = 3200;
	    
	    break;
	case 2:
	
	    // When computerScore + 1 exceeds the level count for the current difficulty (difficulty2
	    // is 1-based), an extra message holds the screen until 7700 ms after phase 1 began.
	    if( ! fromSaveGame)
	    	if( (computerScore + 1) > levelData[difficulty2 - 1].length) {
			
			drawBox( 3, true);
			
			setMessage(messages[88], 6);
			phaseDuration = 7700;	
			
	    	}
	    
	    break;
	
	default:
	    
	    // phase-- cancels the shared phase++, so stepResultScreen is called on each due step until
	    // it returns true.
	    if( ! gameOver) {
		
		setMessage("", 24);
		
		gameOver = stepResultScreen( );
		
		// repeat this step
		phase --;
		
	    } else if(counters[2] <= 6) {
	    	
	    	// After the result steps, the panel slides in seven steps, counters[2] 1 to 7, then
	    	// the final branch runs.
	    	setMessage( "", 24);
	    	counters[2]++ ;
	    	slidePanel(0, 0, 128, 160, counters[2], true);
	    	
	    }//end else
	    else {
	    	
	    	// A score gap of 40 overrides the state chosen here. For example, 52 against 10 is a
	    	// gap of 42, which sets state 76 and resets computerScore.
	    	if( fromSaveGame) {
	    	    setState( 38);
	    	} else {
	    	
	    	    advanceStage();}
	    	
	    	if( (( scores[0] - scores[1]) >= 40) || (( scores[1] - scores[0]) >= 40)) {
	    	    
	    	    setState( 76);
	    	    computerScore = 0;
	    	}
		
		answer1 = "";
		answer2 = "";
	    	phase =  - 1;
	    	needsRedraw2 = true;	
			
	    	counters[2] = 0;
	    	
	    }
	    break;
	} // end step
	
	phase ++ ;
	needsRedraw2 = false;
    } // next level
    else {
    
	if( inputText.trim().length() > 0) {
	    // Clips to the strip under the title: centred on x 64, the width of title frame 0, from 5
	    // pixels above the title's bottom at y 90 down to the screen bottom at 160.
	    graphics.setClip( 64 - getSpriteWidth(titleSprite, 0)/2 , 90 + titleSprite.getHeight(0, 0) - 5,getSpriteWidth(titleSprite, 0),160-(90 + titleSprite.getHeight(0, 0) - 5));
	    drawStatusIcon(true,2, false);
	    panelSprite.paint(graphics, 21,  64, 30, 0);
	    
	} else {
	    
	    graphics.setClip(64 - getSpriteWidth(titleSprite, 0)/2 , 90 + titleSprite.getHeight(0, 0) - 5,getSpriteWidth(titleSprite, 0),160-( 90 + titleSprite.getHeight(0, 0) - 5));
	    drawOverlay(false);
	    
	    if( phase < 3)
		panelSprite.paint( graphics, 21,  64, 30, 0);
	    
	}
	
	// Restores the full 128x160 clip so messages drawn afterwards are not cut off.
	graphics.setClip(0, 0, 128, 160);
    }
    
    // startTime is not reset in the default step, so once the time has passed, each later frame
    // runs one more step.
    if( (System.currentTimeMillis() - startTime) > phaseDuration)
	needsRedraw2 = true;
    
    updateMessage();
    drawMessages( 225, 223);
    
    needsRedraw = false;
  }
}
