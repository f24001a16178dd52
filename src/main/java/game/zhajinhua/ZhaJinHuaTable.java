/*
 * Runs the client side of a three-card betting game for one table, covering drawing, key input and
 * the server messages. Server packets arrive through onMessage: command 25 restores a whole table
 * in onVerifyMsg, and command 601 applies one seat's move in onActionMsg, which can end in
 * onGameOver. Local choices go out as "601&t=..." strings, and the table waits for the server's
 * echo before it changes coins or turn order. The numeric state field selects what paint draws and
 * what keys do. A 200 ms timer task started by startTimer slides the button rows, counts down
 * messages and compare overlays, and repaints whenever paint is not running.
 */
package game.zhajinhua;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import framework.BaseGame;
import framework.GameConfig;
import framework.GameCanvas;
import framework.Packet;

public final class ZhaJinHuaTable
  extends BaseGame
{
  /**
   * One Vector of Card per seat, indexed by seat number; each holds three cards once they are
   * known.
   */
  Vector[] playerHands;
  /**
   * Seat numbers stored as decimal strings; drawAllCards shows any seat listed here face up at
   * game end.
   */
  Vector compareLosers;
  static Image buttonImage;
  static Image cardBackImage;
  static Image cardsImage;
  static Image chipImage;
  static Image backImage;
  static Image altBackImage;
  /**
   * Anchor [x, y] of the hand for each screen side (0 bottom/own, 1 right, 2 top, 3 left), filled
   * by initLayout.
   */
  int[][] seatPositions;
  static int buttonY;
  static int buttonCellWidth;
  static int buttonCellHeight;
  /**
   * Action codes as strings ("0" call, "1" raise, "2" look, "3" compare, "4" fold); each code is
   * also the frame index in buttonImage.
   */
  Vector actionOptions;
  /**
   * Raise amounts as strings, always ending with "0", which drawChips shows as backImage and
   * doRaise treats as a way back.
   */
  Vector raiseOptions;
  int actionIndex;
  int raiseIndex;
  /**
   * Pixels per timer tick that the action row moves left; 0 once it has settled.
   */
  int actionSlide;
  int raiseSlide;
  int actionX;
  int raiseX;
  int dealerIdx = -1;
  int potCoin;
  /**
   * Own total stake this round, shown as the "投:" line.
   */
  int myStake;
  int myCoin;
  /**
   * Kept on the scale of a player in mingFlags state 1: a seat with flag 0 calls half of it and a
   * seat with flag 1 calls all of it.
   */
  int currentBet;
  int currentLun;
  int maxLun;
  int fromSeat;
  int toSeat;
  boolean comparing = false;
  int targetSeat;
  /**
   * Timer ticks left for the compare overlay; at 0 the overlay closes and the state is chosen
   * again.
   */
  int compareCountdown = 0;
  static int maxDelay = 66;
  /**
   * Winner of the latest compare, read by drawCompareResult.
   */
  static int winnerSeat;
  static int gameWinnerSeat;
  /**
   * Per seat 0 or 1; 1 is set after a look (action 2) and changes what calls, raises and compares
   * cost.
   */
  int[] mingFlags;
  // 0 = empty seat, 1 = in play, 2 = to act, 3 = out
  static int[] playerStatus;
  boolean gameOver;
  int cardWidth;
  int cardHeight = 0;
  /**
   * True from sending an own move until the server echoes it; while true drawCountdown draws
   * nothing.
   */
  boolean actionDone;
  /**
   * Value of countdown when the current turn began, so getPendingPot can work out the time used.
   */
  int turnStartCountdown = 0;
  Timer timer;
  TimerTask timerTask;
  String messageText = "";
  /**
   * Timer ticks left for the floating message; each 200 ms tick takes one off, so 5 gives about
   * one second.
   */
  int messageTimer = 0;
  int lastActor;
  /**
   * True while paint runs; other paths check it before asking for a repaint.
   */
  boolean drawing = false;
  
  public ZhaJinHuaTable()
  {
    // Folder prefix for every image that loadImages reads.
    resPath = "/g/";
  }
  
  public final void initLayout()
  {
    // One hand per configured seat; the side arithmetic elsewhere uses playerHands.length as the
    // seat count.
    playerHands = new Vector[GameConfig.maxPlayers];
    compareLosers = new Vector();
    actionOptions = new Vector();
    raiseOptions = new Vector();
    int seatIndex = 0;
    while (seatIndex < playerHands.length)
    {
      playerHands[seatIndex] = new Vector();
      seatIndex++;
    }
    try
    {
      // Must run before the layout below, because cardWidth and cardHeight come from the card
      // sheet's size; if loading fails the exception is dropped and both keep their earlier
      // values.
      loadImages();
    }
    catch (Exception e) {}
    mingFlags = new int[GameConfig.maxPlayers];
    playerStatus = new int[GameConfig.maxPlayers];
    // The button row sits just above the bottom avatar, 8 px of gap plus the 23 px row, and moves
    // up again when a soft key bar is present.
    buttonY = GameCanvas.screenHeight - avatarHeight - 8 - 23;
    if (GameCanvas.hasSoftKeyBar) {
      buttonY -= softKeyHeight;
    }
    buttonCellWidth = 17;
    buttonCellHeight = 17;
    seatPositions = new int[4][2];
    int extraY = 0;
    if (GameCanvas.hasSoftKeyBar) {
      extraY = softKeyHeight;
    }
    // If three cards with 2 px gaps fit left of the centred avatar, the bottom and top hands sit
    // just left of it; for example width 240, avatar frame 32 and card 20 give 66 < 104, so x =
    // 104 - 20 - 5 = 79.
    if ((cardWidth + 2) * 3 < (GameCanvas.screenWidth - avatarSheetWidth / 4) / 2)
    {
      seatPositions[0][0] = (seatPositions[2][0] = (GameCanvas.screenWidth - avatarSheetWidth / 4) / 2 - cardWidth - 5);
    }
    else
    {
      seatPositions[0][0] = (seatPositions[2][0] = GameCanvas.screenWidth / 2 - cardWidth - 5);
    }
    seatPositions[2][1] = 3;
    seatPositions[0][1] = (GameCanvas.screenHeight - 3 - cardHeight - extraY);
    // The side seats are centred vertically, one avatar height above the middle.
    seatPositions[1][1] = (seatPositions[3][1] = GameCanvas.screenHeight / 2 - avatarHeight);
    seatPositions[1][0] = (GameCanvas.screenWidth - 3 - avatarSheetWidth / 4 - cardWidth - 5);
    seatPositions[3][0] = (3 + avatarSheetWidth / 4 + 5);
  }
  
  /**
   * Clears per-round state but keeps compareLosers, which onRoundStart clears itself; a seat id of
   * "-2" marks an empty seat and gets status 0.
   */
  public final void resetRound()
  {
    comparing = false;
    // -1 means no turn timer is running until a start or verify message sets one.
    countdown = -1;
    turnStartCountdown = countdown;
    int playerIndex = 0;
    while (playerIndex < playerHands.length)
    {
      playerHands[playerIndex].removeAllElements();
      playerIndex++;
    }
    playerIndex = 0;
    while (playerIndex < GameConfig.maxPlayers)
    {
      mingFlags[playerIndex] = 0;
      playerIndex++;
    }
    playerIndex = 0;
    while (playerIndex < GameConfig.maxPlayers)
    {
      if (playerIds[playerIndex].equals("-2")) {
        playerStatus[playerIndex] = 0;
      } else {
        playerStatus[playerIndex] = 1;
      }
      playerIndex++;
    }
    currentLun = 0;
    actionIndex = 0;
    raiseIndex = 0;
    raiseSlide = 0;
    actionDone = false;
    gameOver = false;
    messageText = "";
    messageTimer = 0;
    lastActor = -1;
    compareCountdown = 0;
    drawing = false;
  }
  
  /**
   * Starts a fresh round from the server packet; the dealer acts first.
   */
  protected final void onRoundStart(Packet msg)
  {
    resetRound();
    compareLosers.removeAllElements();
    mySeat = Integer.parseInt(msg.getString("myTurn"));
    dealerIdx = msg.getInt("ZhuangJia_Idx");
    turnSeat = dealerIdx;
    maxDelay = Integer.parseInt(msg.getString("ChuPaiMaxDelay"));
    maxLun = msg.getInt("MaxLun");
    myCoin = msg.getInt("myCoin");
    // Opening stake: every occupied seat pays myStake 4, so with three players the pot is 12 and
    // own coins fall by 4, while currentBet 2 means a seat with mingFlags 0 calls 1.
    currentBet = 2;
    myStake = 4;
    int activePlayers = 0;
    int idx = 0;
    while (idx < GameConfig.maxPlayers)
    {
      if (!playerIds[idx].equals("-2")) {
        activePlayers++;
      }
      idx++;
    }
    potCoin = (myStake * activePlayers);
    myCoin -= myStake;
    playerStatus[turnSeat] = 2;
    actionSlide = 0;
    if (turnSeat == mySeat)
    {
      // Own turn: show the action row and slide it in from the right edge.
      state = 102;
      buildActionOptions();
      actionX = GameCanvas.screenWidth;
      actionSlide = 10;
    }
    else
    {
      state = 101;
    }
    // Fills the raise list ahead of time at the smallest bet; doAction rebuilds it when raise is
    // chosen.
    buildRaiseOptions(currentBet / 2, false);
    // Restarts the tick task so that sliding and message timers run for this round.
    startTimer();
    countdown = maxDelay;
    turnStartCountdown = countdown;
    drawing = false;
    if (!drawing) {
      repaintScreen();
    }
  }
  
  /**
   * Cuts source at each ';' into parts[0..count-1], the last piece taking the rest; for "a;b;c"
   * with count 3, pos goes 0, 2, 4 and the pieces are "a", "b", "c".
   */
  private static final void splitPaiList(String source, String[] parts, int count)
  {
    int pos = 0;
    int end = 0;
    int index = 0;
    while (index < count)
    {
      if ((end = source.indexOf(';', pos)) == -1) {
        parts[index] = source.substring(pos);
      } else {
        parts[index] = source.substring(pos, end);
      }
      pos = end + 1;
      index++;
    }
  }
  
  private final void loadImages()
    throws IOException
  {
    cardsImage = Image.createImage(resPath + "cards.png");
    // The card sheet is 13 columns by 4 rows, so one card's size follows from the sheet size.
    cardHeight = (cardsImage.getHeight() / 4);
    cardWidth = (cardsImage.getWidth() / 13);
    cardBackImage = Image.createImage(resPath + "CardBack.png");
    buttonImage = Image.createImage(resPath + "imgButton.png");
    chipImage = Image.createImage(resPath + "imgMa.png");
    backImage = Image.createImage(resPath + "imgBack.png");
    if (GameCanvas.hasSoftKeyBar) {
      // Drawn only in target selection and only when a soft key bar exists.
      altBackImage = Image.createImage(resPath + "imgBack1.png");
    }
  }
  
  /**
   * Rebuilds the own action list from coins, mingFlags and round; fold ("4") is always added, so
   * the list is never empty.
   */
  final void buildActionOptions()
  {
    actionOptions.removeAllElements();
    // Call is hidden for the dealer in round 0 and needs half of currentBet for a seat with flag
    // 0, or all of it for a seat with flag 1.
    if (((dealerIdx != mySeat) || (currentLun != 0)) && (
      (myCoin >= currentBet / 2) && (mingFlags[mySeat] == 0) || (myCoin >= currentBet) && (mingFlags[mySeat] == 1))) {
      actionOptions.addElement("0");
    }
    // Raise is offered only while currentBet is under 20, the highest scaled amount in
    // buildRaiseOptions.
    if (currentBet < 20) {
      actionOptions.addElement("1");
    }
    if (mingFlags[mySeat] == 0) {
      actionOptions.addElement("2");
    }
    // Compare costs twice a call (currentBet with flag 0, double with flag 1) and is allowed only
    // from round 1 on.
    if ((((mingFlags[mySeat] == 0) && (currentBet <= myCoin)) || ((mingFlags[mySeat] == 1) && (currentBet * 2 <= myCoin))) && (currentLun > 0)) {
      actionOptions.addElement("3");
    }
    actionOptions.addElement("4");
  }
  
  /**
   * Adds each amount that is at least bet and that myCoin can cover; for a seat with flag 1
   * (mingSan) the amounts are doubled to 2, 4, 10, 16 and 20. For example bet 3 with flag 0 and 20
   * coins gives "5", "8", "10", then "0".
   */
  final void buildRaiseOptions(int bet, boolean mingSan)
  {
    raiseOptions.removeAllElements();
    if (bet == 1) {
      if (mingSan)
      {
        if (myCoin >= 2) {
          raiseOptions.addElement("2");
        }
      }
      else if (myCoin >= 1) {
        raiseOptions.addElement("1");
      }
    }
    if (bet <= 2) {
      if (mingSan)
      {
        if (myCoin >= 4) {
          raiseOptions.addElement("4");
        }
      }
      else if (myCoin >= 2) {
        raiseOptions.addElement("2");
      }
    }
    if (bet <= 5) {
      if (mingSan)
      {
        if (myCoin >= 10) {
          raiseOptions.addElement("10");
        }
      }
      else if (myCoin >= 5) {
        raiseOptions.addElement("5");
      }
    }
    if (bet <= 8) {
      if (mingSan)
      {
        if (myCoin >= 16) {
          raiseOptions.addElement("16");
        }
      }
      else if (myCoin >= 8) {
        raiseOptions.addElement("8");
      }
    }
    if (bet <= 10) {
      if (mingSan)
      {
        if (myCoin >= 20) {
          raiseOptions.addElement("20");
        }
      }
      else if (myCoin >= 10) {
        raiseOptions.addElement("10");
      }
    }
    // The trailing "0" is the back entry; doRaise depends on it being last.
    raiseOptions.addElement("0");
  }
  
  public final void onKey(int keyCode, int gameAction)
  {
    // State -2 shows the popup, and keys are ignored while it is up.
    if (state == -2) {
      return;
    }
    handleKey(keyCode, gameAction);
  }
  
  public final void handleKey(int keyCode, int gameAction)
  {
    // Any key closes the compare overlay; the next state is out (105), own turn (102) or waiting
    // (101), the same choice the timer makes when compareCountdown runs out.
    if (comparing)
    {
      comparing = false;
      compareCountdown = 0;
      if (playerStatus[mySeat] == 3) {
        state = 105;
      } else if (turnSeat == mySeat) {
        state = 102;
      } else {
        state = 101;
      }
      return;
    }
    // After game over, any key resets the statuses of seated players and moves to state -4.
    if (gameOver)
    {
      int i = 0;
      while (i < GameConfig.maxPlayers)
      {
        if (playerIds[i].equals("-2")) {
          playerStatus[i] = 0;
        } else {
          playerStatus[i] = 1;
        }
        i++;
      }
      state = -4;
      return;
    }
    // In target selection the '1' key returns to the action list, as the on-screen tip says.
    if ((keyCode == Canvas.KEY_NUM1) && (state == 106) && (turnSeat == mySeat))
    {
      state = 102;
      buildActionOptions();
      actionX = GameCanvas.screenWidth;
      actionSlide = 10;
    }
    // Up picks the seat opposite. Left and right step through the options or pick the seats at
    // mySeat+3 and mySeat+1. Fire confirms. Only seats with status 1 can be targeted.
    switch (gameAction)
    {
    case Canvas.UP: 
      if ((state == 106) && (playerStatus[((2 + mySeat) % GameConfig.maxPlayers)] == 1)) {
        targetSeat = ((2 + mySeat) % GameConfig.maxPlayers);
      }
      break;
    case Canvas.LEFT: 
      prevOption();
      break;
    case Canvas.RIGHT: 
      nextOption();
      break;
    case Canvas.FIRE: 
      if (state == 102) {
        doAction(Integer.parseInt((String)actionOptions.elementAt(actionIndex)));
      } else if (state == 104) {
        doRaise(raiseIndex);
      } else if ((state == 106) && (turnSeat == mySeat))
      {
        // nextActivePlayer returns -1 for an out-of-range seat, so nothing is sent without a valid
        // target.
        if (targetSeat < 0) {
          break;
        }
        GameCanvas.setWaitMode(2);
        
        StringBuffer buff = new StringBuffer();
        buff.append(601);
        buff.append("&t=3");
        buff.append("&from=" + mySeat);
        buff.append("&to=" + targetSeat);
        // Clearing turnSeat makes doAction and doRaise ignore input until the server answers.
        turnSeat = -1;
        GameCanvas.getConnection().send(buff.toString());
        countdown = 5;
        turnStartCountdown = countdown;
        actionDone = true;
      }
      break;
    }
  }
  
  /**
   * Moves the highlight right with wrap-around (with three options, index 2 goes to 0); in target
   * selection it picks the seat at mySeat+1 if that seat has status 1.
   */
  final void nextOption()
  {
    if (state == 102)
    {
      if (actionIndex < actionOptions.size() - 1) {
        actionIndex += 1;
      } else {
        actionIndex = 0;
      }
    }
    else if (state == 104)
    {
      if (raiseIndex < raiseOptions.size() - 1) {
        raiseIndex += 1;
      } else {
        raiseIndex = 0;
      }
    }
    else if ((state == 106) && (playerStatus[((1 + mySeat) % GameConfig.maxPlayers)] == 1) && 
      (turnSeat == mySeat)) {
      targetSeat = ((1 + mySeat) % GameConfig.maxPlayers);
    }
    if (!drawing) {
      BaseGame.repaintScreen();
    }
  }
  
  /**
   * Mirror of nextOption: steps left with wrap-around, or in target selection picks the seat at
   * mySeat+3.
   */
  final void prevOption()
  {
    if (state == 102)
    {
      if (actionIndex > 0) {
        actionIndex -= 1;
      } else {
        actionIndex = (actionOptions.size() - 1);
      }
    }
    else if (state == 104)
    {
      if (raiseIndex > 0) {
        raiseIndex -= 1;
      } else {
        raiseIndex = (raiseOptions.size() - 1);
      }
    }
    else if ((state == 106) && (playerStatus[((3 + mySeat) % GameConfig.maxPlayers)] == 1) && 
      (turnSeat == mySeat)) {
      targetSeat = ((3 + mySeat) % GameConfig.maxPlayers);
    }
    if (!drawing) {
      BaseGame.repaintScreen();
    }
  }
  
  /**
   * Handles one chosen action code; coins and turn order change only when the server echoes the
   * move in onActionMsg.
   */
  final void doAction(int optionValue)
  {
    if (turnSeat != mySeat) {
      return;
    }
    switch (optionValue)
    {
    case 0: 
      messageText = "跟";
      messageTimer = 5;
      lastActor = mySeat;
      actionSlide = 0;
      actionX = GameCanvas.screenWidth;
      sendAction(0, 0);
      GameCanvas.setWaitMode(2);
      // Clearing turnSeat stops repeated sends until the echo; countdown 5 becomes the short wait
      // shown meanwhile.
      turnSeat = -1;
      countdown = 5;
      turnStartCountdown = countdown;
      actionDone = true;
      break;
    case 1: 
      state = 104;
      // Only the dealer's first move in round 0 at the opening bet may raise by the base amount 1;
      // otherwise the lowest offer is above the current half bet, e.g. currentBet 4 gives bet 3
      // and starts the list at "5".
      if ((currentBet == 2) && (mySeat == dealerIdx) && (currentLun == 0)) {
        buildRaiseOptions(currentBet / 2, mingFlags[mySeat] == 1);
      } else {
        buildRaiseOptions(currentBet / 2 + 1, mingFlags[mySeat] == 1);
      }
      actionSlide = 0;
      actionX = GameCanvas.screenWidth;
      raiseSlide = 10;
      raiseX = GameCanvas.screenWidth;
      break;
    case 2: 
      // A look keeps the turn, so turnSeat stays set; the echo brings the cards and returns to the
      // action list.
      actionDone = true;
      messageText = "看牌";
      messageTimer = 5;
      lastActor = mySeat;
      sendAction(2, 0);
      
      actionSlide = 0;
      actionX = GameCanvas.screenWidth;
      break;
    case 3: 
      actionSlide = 0;
      actionX = GameCanvas.screenWidth;
      // Preselects the next seat still in play; keys then move the choice and FIRE sends the
      // compare.
      targetSeat = nextActivePlayer(mySeat);
      state = 106;
      break;
    case 4: 
      actionSlide = 0;
      actionX = GameCanvas.screenWidth;
      messageText = "不要了";
      messageTimer = 5;
      lastActor = mySeat;
      actionDone = true;
      sendAction(4, 0);
      turnSeat = -1;
      countdown = 5;
      turnStartCountdown = countdown;
    }
  }
  
  final void doRaise(int pos)
  {
    if (turnSeat != mySeat) {
      return;
    }
    // The last entry is the back item, which returns to the action row instead of sending.
    if (pos == raiseOptions.size() - 1)
    {
      state = 102;
      buildActionOptions();
      actionX = GameCanvas.screenWidth;
      actionSlide = 10;
      
      raiseSlide = 0;
      raiseX = GameCanvas.screenWidth;
      return;
    }
    int amount = Integer.parseInt((String)raiseOptions.elementAt(pos));
    messageText = Integer.toString(amount);
    messageTimer = 5;
    lastActor = mySeat;
    sendAction(1, amount);
    // A negative slide makes the timer move the raise row right until it leaves the screen.
    raiseSlide = -10;
    turnSeat = -1;
    countdown = 5;
    turnStartCountdown = countdown;
    actionDone = true;
  }
  
  /**
   * Builds "601&t=<action>", adding "&v=<value>" only for a raise (action 1).
   */
  public final void sendAction(int action, int value)
  {
    StringBuffer buff = new StringBuffer();
    buff.append(601);
    buff.append("&t=" + action);
    if (action == 1) {
      buff.append("&v=" + value);
    }
    GameCanvas.getConnection().send(buff.toString());
  }
  
  public final void paint(Graphics g)
  {
    // Other callers check this flag before asking for a repaint.
    drawing = true;
    try
    {
      g.setColor(2716939);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      int idx = 0;
      while (idx < GameConfig.maxPlayers)
      {
        drawPlayer(g, idx);
        idx++;
      }
      if (GameCanvas.hasSoftKeyBar) {
        g.drawImage(softKeyImage, softKeyX, softKeyY, Graphics.TOP | Graphics.LEFT);
      }
      if (state == -2)
      {
        drawPopup(g);
        return;
      }
      // Table contents are drawn only in states 101 to 106.
      if ((state < 101) || (state > 106)) {
        return;
      }
      drawCountdown(g, countdown);
      drawInfo(g);
      if (gameOver) {
        drawAllCards(g);
      } else {
        drawHiddenCards(g);
      }
      if (state != 106)
      {
        drawActionButtons(g);
        if (comparing) {
          // Fills the whole screen, so it is drawn after the cards and buttons to hide them; the
          // message boxes drawn after it stay on top.
          drawCompareResult(fromSeat, toSeat, g);
        }
        drawResult(g);
        drawMessage(g);
        drawLastRoundMsg(g);
      }
      else if (GameCanvas.hasSoftKeyBar)
      {
        g.drawImage(altBackImage, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }
    catch (Exception e) {}
    drawing = false;
  }
  
  /**
   * Shows win or lose against gameWinnerSeat and the any-key prompt, only after game over and not
   * while a compare overlay is up.
   */
  final void drawResult(Graphics g)
  {
    if (comparing) {
      return;
    }
    if (!gameOver) {
      return;
    }
    g.setColor(65280);
    String m;
    if (gameWinnerSeat != mySeat) {
      m = "你输了！";
    } else {
      m = "你赢了！";
    }
    g.drawString(m, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 + avatarHeight, Graphics.TOP | Graphics.HCENTER);
    g.drawString("任意键继续...", GameCanvas.screenWidth / 2, g.getFont().getHeight() + 2 + GameCanvas.screenHeight / 2 + avatarHeight, Graphics.TOP | Graphics.HCENTER);
  }
  
  final void drawCompareResult(int p1, int p2, Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    drawTitle(g, "比牌", GameCanvas.screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
    int x = GameCanvas.screenWidth - 16 - 10;
    int y = 0;
    char first = '0';
    char second = '0';
    // Splits the tick count into two digits: 13 gives '1','3' and 7 gives '0','7'.
    if (compareCountdown >= 10)
    {
      first = Integer.toString(compareCountdown).charAt(0);
      second = Integer.toString(compareCountdown).charAt(1);
    }
    else if (compareCountdown >= 0)
    {
      second = Integer.toString(compareCountdown).charAt(0);
    }
    drawDigit(first, x, 15, 7, 13, -65536, true, true, g);
    drawDigit(second, x + 9, 15, 7, 13, -65536, true, true, g);
    
    y = GameCanvas.screenHeight / 4;
    g.setColor(0, 51, 0);
    g.fillRect(1, y - 2, avatarHeight + 4, avatarHeight + 4);
    g.setColor(0, 153, 0);
    g.drawRect(1, y - 2, avatarHeight + 4, avatarHeight + 4);
    // The avatar sheet holds four frames in a row, so avatarIds modulo 4 picks the frame.
    drawSheetFrame(g, avatarSheetWidth, avatarHeight, avatarImage, 3, y, 4, 1, avatarIds[p1] % 4, 0);
    g.setColor(16777215);
    g.drawString(playerNames[p1], 3 + avatarSheetWidth / 4 + 7, y + 2, Graphics.TOP | Graphics.LEFT);
    y += avatarHeight + 5;
    g.drawString("VS", GameCanvas.screenWidth / 2 - 10, y, Graphics.TOP | Graphics.LEFT);
    y += GameCanvas.font.getHeight() + 5;
    g.setColor(0, 51, 0);
    g.fillRect(1, y - 2, avatarHeight + 4, avatarHeight + 4);
    g.setColor(0, 153, 0);
    g.drawRect(1, y - 2, avatarHeight + 4, avatarHeight + 4);
    
    drawSheetFrame(g, avatarSheetWidth, avatarHeight, avatarImage, 3, y, 4, 1, avatarIds[p2] % 4, 0);
    g.setColor(16777215);
    g.drawString(playerNames[p2], 3 + avatarSheetWidth / 4 + 7, y + 2, Graphics.TOP | Graphics.LEFT);
    y += avatarHeight + 15;
    g.setColor(16711680);
    g.drawString(playerNames[winnerSeat] + "获胜.", GameCanvas.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
  }
  
  final void drawInfo(Graphics g)
  {
    int x = GameCanvas.screenWidth / 2 - chipImage.getWidth() / 8 - 5;
    int y = 3 + avatarHeight + 4 + 5;
    // The chip shown is the amount this player calls: half of currentBet with flag 0 (currentBet
    // 10 shows the 5 chip), all of it with flag 1.
    if (mingFlags[mySeat] == 0) {
      drawChips(g, x, y, currentBet / 2);
    } else {
      drawChips(g, x, y, currentBet);
    }
    drawPot(g, potCoin, GameCanvas.screenWidth / 2, y + (chipImage.getHeight() - textHeight) / 2);
    g.setColor(16711680);
    String myCoinText = "余:" + myCoin;
    int mx;
    // Uses the same fit test as initLayout, so the coin text sits just right of the bottom avatar.
    if ((cardWidth + 2) * 3 < (GameCanvas.screenWidth - avatarSheetWidth / 4) / 2) {
      mx = (GameCanvas.screenWidth - avatarSheetWidth / 4) / 2 + avatarSheetWidth / 4 + 5;
    } else {
      mx = GameCanvas.screenWidth / 2 + avatarSheetWidth / 4 + 5;
    }
    int my = GameCanvas.screenHeight - 3 - textHeight;
    
    g.drawString(myCoinText, mx, my, Graphics.TOP | Graphics.LEFT);
    g.drawString("投:" + myStake, mx, my - (3 + textHeight), Graphics.TOP | Graphics.LEFT);
    if (state == 106)
    {
      String tip = "按2,4,6键选择,1键返回.";
      
      g.setColor(16711680);
      int tipY = GameCanvas.screenHeight - 3 - avatarHeight - 4 - 7 - GameCanvas.font.getHeight();
      if (GameCanvas.hasSoftKeyBar) {
        tipY -= softKeyHeight;
      }
      g.drawString(tip, GameCanvas.screenWidth / 2, tipY, Graphics.TOP | Graphics.HCENTER);
    }
  }
  
  final void drawLastRoundMsg(Graphics g)
  {
    if (messageTimer <= 0) {
      return;
    }
    int boxWidth;
    // Shown with the current message while the round counter is one below maxLun and the turn is
    // back at the dealer; with maxLun 10 that is round 9.
    if ((currentLun == maxLun - 1) && (turnSeat == dealerIdx))
    {
      boxWidth = GameCanvas.font.stringWidth("本局最后一轮下注!") + 12;
      int boxHeight = GameCanvas.font.getHeight() + 8;
      int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
      int boxY = (GameCanvas.screenHeight - boxHeight) / 2;
      drawBox(g, boxX, boxY, boxWidth, boxHeight);
      g.drawString("本局最后一轮下注!", boxX + boxWidth / 2, boxY + 3, Graphics.TOP | Graphics.HCENTER);
    }
  }
  
  final void drawMessage(Graphics g)
  {
    if (messageTimer <= 0) {
      return;
    }
    // The box is at least as wide as the fold label plus padding, so short labels get a box of the
    // same size.
    int boxWidth = GameCanvas.font.stringWidth("不要了") + 12;
    int textWidth = GameCanvas.font.stringWidth(messageText) + 12;
    if (textWidth > boxWidth) {
      boxWidth = textWidth;
    }
    int boxHeight = GameCanvas.font.getHeight() + 12;
    // Turns the actor's seat into a screen side: with 4 seats, mySeat 2 and lastActor 1, (1+4-2)%4
    // = 3 puts the box at the left edge.
    int side = (lastActor + playerHands.length - mySeat) % playerHands.length;
    int x = (GameCanvas.screenWidth - boxWidth) / 2;
    int y = GameCanvas.screenHeight / 2;
    switch (side)
    {
    case 0: 
      y = GameCanvas.screenHeight - boxHeight - 5;
      break;
    case 1: 
      x = GameCanvas.screenWidth - boxWidth - 4;
      break;
    case 2: 
      y = 5;
      break;
    case 3: 
      x = 3;
    }
    drawBox(g, x, y, boxWidth, boxHeight);
    g.drawString(messageText, x + boxWidth / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
  }
  
  final void drawActionButtons(Graphics g)
  {
    if (gameOver) {
      return;
    }
    int c = 0;
    if (state == 102)
    {
      c = 0;
      while (c < actionOptions.size())
      {
        int option = Integer.parseInt((String)actionOptions.elementAt(c));
        // Buttons are laid out 18 px apart (cell plus 1), and the option code picks one of the 5
        // frames.
        drawImageFrame(g, buttonImage, actionX + c * (buttonCellWidth + 1), buttonY, 5, 1, option, 0);
        c++;
      }
      g.setColor(65280);
      // Two nested rectangles mark the highlight; index 2 sits 36 px right of actionX.
      g.drawRect(actionX + actionIndex * (buttonCellWidth + 1), buttonY, buttonCellWidth, buttonCellHeight);
      g.drawRect(actionX + actionIndex * (buttonCellWidth + 1) - 1, buttonY - 1, buttonCellWidth + 2, buttonCellHeight + 2);
    }
    else if (state == 104)
    {
      c = 0;
      while (c < raiseOptions.size())
      {
        int amount = Integer.parseInt((String)raiseOptions.elementAt(c));
        drawChips(g, raiseX + c * (buttonCellWidth + 1), buttonY, amount);
        c++;
      }
      g.setColor(65280);
      g.drawRect(raiseX + raiseIndex * (buttonCellWidth + 1), buttonY, buttonCellWidth, buttonCellHeight);
      g.drawRect(raiseX + raiseIndex * (buttonCellWidth + 1) - 1, buttonY - 1, buttonCellWidth + 2, buttonCellHeight + 2);
    }
  }
  
  /**
   * Maps a chip value to its frame in the 8-frame chip sheet; 0 draws the back icon, and any other
   * value not listed keeps frame 0.
   */
  final void drawChips(Graphics g, int x, int y, int value)
  {
    int frameIndex = 0;
    switch (value)
    {
    case 1: 
      frameIndex = 0;
      break;
    case 2: 
      frameIndex = 1;
      break;
    case 5: 
      frameIndex = 2;
      break;
    case 8: 
      frameIndex = 3;
      break;
    case 10: 
      frameIndex = 4;
      break;
    case 4: 
      frameIndex = 5;
      break;
    case 16: 
      frameIndex = 6;
      break;
    case 20: 
      frameIndex = 7;
    }
    if (value == 0)
    {
      g.drawImage(backImage, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    drawImageFrame(g, chipImage, x, y, 8, 1, frameIndex, 0);
  }
  
  final void drawPot(Graphics g, int coin, int x, int y)
  {
    drawOutlinedText(g, 6291882, 16777215, 16777215, String.valueOf(coin), x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Index in the 13-column card sheet: for suit 2 and rank 0 the column is 1, giving 2*13+1 = 27,
   * which is row 2, column 1.
   */
  public final int cardIndex(Card card)
  {
    // the ace (rank 12) sits in the first column of the sheet
    int v = card.rank == 12 ? 0 : card.rank + 1;
    return card.suit * 13 + v;
  }
  
  public final void drawCard(Card card, Graphics g, int x, int y)
  {
    if (card == null) {
      return;
    }
    try
    {
      int index = cardIndex(card);
      int colCount = 13;
      // Sheet rows follow from the image height, which is 4 when cardHeight came from the same
      // sheet.
      int rowCount = cardsImage.getHeight() / cardHeight;
      drawSheetFrame(g, cardsImage.getWidth(), cardsImage.getHeight(), cardsImage, x, y, colCount, rowCount, index % colCount, index / colCount);
    }
    catch (Exception e) {}
  }
  
  /**
   * Draws three cards per occupied seat during play: own cards face up only after a look, and card
   * backs otherwise.
   */
  final void drawHiddenCards(Graphics g)
  {
    int pos = 0;
    while (pos < playerHands.length)
    {
      if (!playerIds[pos].equals("-2"))
      {
        int side = (pos + playerHands.length - mySeat) % playerHands.length;
        int c = 0;
        while (c < 3)
        {
          int x = 0;
          int y = 0;
          switch (side)
          {
          case 0: 
            // The bottom hand spreads leftwards with 3 px gaps from its anchor; the other sides
            // stack the cards 2 px apart diagonally.
            x = seatPositions[side][0] - c * (cardWidth + 3);
            y = seatPositions[side][1];
            break;
          case 2: 
          case 1: 
            x = seatPositions[side][0] - c * 2;
            y = seatPositions[side][1] + c * 2;
            break;
          case 3: 
            x = seatPositions[side][0] + c * 2;
            y = seatPositions[side][1] + c * 2;
            break;
          default: 
            x = seatPositions[side][0] - c * (cardWidth + 3);
            y = seatPositions[side][1];
          }
          if (mingFlags[pos] == 0) {
            // Back frame 0 marks a seat that has not looked; frame 1 marks one that has.
            drawImageFrame(g, cardBackImage, x, y, 2, 1, 0, 0);
          } else if ((pos == mySeat) && (playerHands[mySeat].size() > 0)) {
            drawCard((Card)playerHands[mySeat].elementAt(c), g, x, y);
          } else {
            drawImageFrame(g, cardBackImage, x, y, 2, 1, 1, 0);
          }
          c++;
        }
      }
      pos++;
    }
  }
  
  /**
   * End-of-game view: own cards, seats in compareLosers and, in the final round, the winner are
   * face up; face-up side hands are spread out instead of stacked.
   */
  final void drawAllCards(Graphics g)
  {
    int pos = 0;
    while (pos < playerHands.length)
    {
      if (!playerIds[pos].equals("-2"))
      {
        int side = (pos + playerHands.length - mySeat) % playerHands.length;
        boolean faceUp = false;
        int checkIdx = 0;
        while (checkIdx < compareLosers.size())
        {
          int i = Integer.parseInt((String)compareLosers.elementAt(checkIdx));
          if (i == pos) {
            faceUp = true;
          }
          checkIdx++;
        }
        if ((gameOver) && (currentLun == maxLun)) {
          if (gameWinnerSeat == pos) {
            faceUp = true;
          }
        }
        int c = 0;
        while (c < 3)
        {
          int x = 0;
          int y = 0;
          switch (side)
          {
          case 0: 
            x = seatPositions[side][0] - c * (cardWidth + 3);
            y = seatPositions[side][1];
            break;
          case 2: 
          case 1: 
            if (!faceUp)
            {
              x = seatPositions[side][0] - c * 2;
              y = seatPositions[side][1] + c * 2;
            }
            else
            {
              x = seatPositions[side][0] - c * (cardWidth + 3);
              y = seatPositions[side][1];
            }
            break;
          case 3: 
            if (!faceUp)
            {
              x = seatPositions[side][0] + c * 2;
              y = seatPositions[side][1] + c * 2;
            }
            else
            {
              x = seatPositions[side][0] + c * (cardWidth + 3);
              // A face-up left hand spreads rightwards just below the middle of the screen.
              y = GameCanvas.screenHeight / 2 + 4;
            }
            break;
          default: 
            x = seatPositions[side][0] - c * (cardWidth + 3);
            y = seatPositions[side][1];
          }
          // Falls back to a card back when the hand is still empty.
          if (((faceUp) || (pos == mySeat)) && (playerHands[pos].size() > 0)) {
            drawCard((Card)playerHands[pos].elementAt(c), g, x, y);
          } else {
            drawImageFrame(g, cardBackImage, x, y, 2, 1, 1, 0);
          }
          c++;
        }
      }
      pos++;
    }
  }
  
  /**
   * Two-digit turn timer placed by the acting seat's side; it is hidden after an own move has been
   * sent and after game over.
   */
  private final void drawCountdown(Graphics g, int count)
  {
    if ((actionDone) || (gameOver)) {
      return;
    }
    int side = (turnSeat + playerHands.length - mySeat) % playerHands.length;
    int x = 12;int y = 0;
    switch (side)
    {
    case 0: 
      x = GameCanvas.screenWidth / 2 - 8;
      y = buttonY - 3 - 16;
      break;
    case 1: 
      x = GameCanvas.screenWidth - 5 - 16;
      y = GameCanvas.screenHeight / 2 - 3 - 16 - avatarHeight - 4;
      break;
    case 2: 
      x = 13;
      y = 4;
      break;
    case 3: 
      x = 5;
      y = GameCanvas.screenHeight / 2 - 3 - 16 - avatarHeight - 4;
    }
    char first = '0';
    char second = '0';
    if (count >= 10)
    {
      first = Integer.toString(count).charAt(0);
      second = Integer.toString(count).charAt(1);
    }
    else if (count >= 0)
    {
      second = Integer.toString(count).charAt(0);
    }
    drawDigit(first, x, y, 7, 13, -65536, true, true, g);
    drawDigit(second, x + 9, y, 7, 13, -65536, true, true, g);
  }
  
  public final void drawPlayer(Graphics g, int idx)
  {
    if (idx < 0) {
      return;
    }
    if (playerIds[idx].equals("-2")) {
      return;
    }
    if (avatarIds[idx] < 0) {
      return;
    }
    int x = 0;
    int y = 0;
    int tx = 0;
    int ty = 0;
    
    // Same seat-to-side rotation as elsewhere; side 0 is always the own seat.
    int side = (idx + playerHands.length - mySeat) % playerHands.length;
    switch (side)
    {
    case 0: 
      if ((cardWidth + 2) * 3 < (GameCanvas.screenWidth - avatarSheetWidth / 4) / 2) {
        x = (GameCanvas.screenWidth - avatarSheetWidth / 4) / 2;
      } else {
        x = GameCanvas.screenWidth / 2;
      }
      y = GameCanvas.screenHeight - avatarHeight - 4;
      if (GameCanvas.hasSoftKeyBar) {
        y -= softKeyHeight;
      }
      tx = x + avatarSheetWidth / 4 + 7;
      ty = y + 2;
      break;
    case 1: 
      x = GameCanvas.screenWidth - avatarSheetWidth / 4 - 4;
      y = GameCanvas.screenHeight / 2 - avatarHeight;
      tx = x - 15;
      ty = y + avatarHeight + 6;
      break;
    case 2: 
      if ((cardWidth + 2) * 3 < (GameCanvas.screenWidth - avatarSheetWidth / 4) / 2) {
        x = (GameCanvas.screenWidth - avatarSheetWidth / 4) / 2;
      } else {
        x = GameCanvas.screenWidth / 2;
      }
      y = 3;
      tx = x + avatarSheetWidth / 4 + 7;
      ty = y + 2;
      break;
    case 3: 
      x = 3;
      y = GameCanvas.screenHeight / 2 - avatarHeight;
      tx = x;
      ty = y + avatarHeight + 6;
    }
    // Seats that are out (status 3) get a grey tile.
    if (playerStatus[idx] == 3) {
      g.setColor(128, 128, 128);
    } else {
      g.setColor(0, 51, 0);
    }
    g.fillRect(x - 2, y - 2, avatarHeight + 4, avatarHeight + 4);
    // In target selection the chosen seat gets an extra red outline.
    if ((state == 106) && (idx == targetSeat))
    {
      g.setColor(16711680);
      g.drawRect(x - 3, y - 3, avatarHeight + 6, avatarHeight + 6);
    }
    else
    {
      g.setColor(0, 153, 0);
    }
    g.drawRect(x - 2, y - 2, avatarHeight + 4, avatarHeight + 4);
    drawAvatar(g, idx, x, y, false);
    
    // The own name is not drawn.
    if ((playerNames[idx] != null) && (idx != mySeat))
    {
      g.setColor(0);
      g.drawString(playerNames[idx], tx, ty, Graphics.TOP | Graphics.LEFT);
    }
  }
  
  final void drawPopup(Graphics g)
  {
    int popupWidth = g.getFont().stringWidth(popupText) + 4;
    int popupHeight = g.getFont().getHeight() + 4;
    int px = (GameCanvas.screenWidth - popupWidth) / 2;
    int py = (GameCanvas.screenHeight - popupHeight) / 2;
    drawBox(g, px, py, popupWidth, popupHeight);
    g.setColor(0);
    g.drawString(popupText, px + 2, py + 2, Graphics.TOP | Graphics.LEFT);
  }
  
  /**
   * Rebuilds the whole table from a full-state packet, for example after reconnecting: turn,
   * timers, coins, per-seat flags and statuses, and any cards already known.
   */
  private final void onVerifyMsg(Packet msg)
  {
    System.out.println("doVerifyMsg");
    
    resetRound();
    mySeat = Integer.parseInt(msg.getString("myTurn"));
    dealerIdx = msg.getInt("ZhuangJia_Idx");
    state = msg.getInt("CurClientState");
    turnSeat = msg.getInt("CurwhosTurn");
    maxDelay = Integer.parseInt(msg.getString("ChuPaiMaxDelay"));
    int useTime = msg.getInt("CurwhosTurnUseTime");
    // Subtracts the time already used in the current turn; maxDelay 30 with 12 used leaves 18.
    countdown = (maxDelay - useTime);
    turnStartCountdown = countdown;
    maxLun = msg.getInt("MaxLun");
    currentLun = msg.getInt("CurrentLun");
    myCoin = msg.getInt("myCoin");
    potCoin = msg.getInt("allCoin");
    myStake = msg.getInt("myUseCoin");
    currentBet = msg.getInt("currCoin");
    int k = 0;
    while (k < GameConfig.maxPlayers)
    {
      mingFlags[k] = msg.getInt("isMing" + Integer.toString(k));
      k++;
    }
    k = 0;
    while (k < GameConfig.maxPlayers)
    {
      playerStatus[k] = msg.getInt("Status" + Integer.toString(k));
      k++;
    }
    String paiListText = msg.getString("PaiList");
    String[] paiList = new String[GameConfig.maxPlayers * 3];
    splitPaiList(paiListText, paiList, GameConfig.maxPlayers * 3);
    int i = 0;
    while (i < paiList.length)
    {
      // A "0" entry is an unknown card and is skipped; entry i belongs to seat i/3, so entry 7 is
      // seat 2's second card.
      if (!paiList[i].equals("0"))
      {
        Card card = new Card(paiList[i]);
        playerHands[(i / 3)].addElement(card);
      }
      i++;
    }
    actionIndex = 0;
    raiseIndex = 0;
    actionDone = false;
    raiseSlide = 0;
    messageText = "";
    messageTimer = 0;
    lastActor = -1;
    if (turnSeat == mySeat)
    {
      state = 102;
      buildActionOptions();
      actionX = GameCanvas.screenWidth;
      actionSlide = 10;
    }
    raiseX = GameCanvas.screenWidth;
    startTimer();
    if (!drawing) {
      repaintScreen();
    }
  }
  
  /**
   * Walks forward from seat with wrap-around and returns the first seat with status 1 or 2;
   * returns seat itself if none is found and -1 if seat is out of range. With 4 seats, seat 3 and
   * seat 0 at status 1, it returns 0.
   */
  public static final int nextActivePlayer(int seat)
  {
    if ((seat < 0) || (seat >= GameConfig.maxPlayers)) {
      return -1;
    }
    for (int k = seat + 1; k % GameConfig.maxPlayers != seat; k++)
    {
      int nextSeat = k % GameConfig.maxPlayers;
      switch (playerStatus[nextSeat])
      {
      case 1: 
      case 2: 
        return nextSeat;
      }
    }
    return seat;
  }
  
  /**
   * True when walking forward from seat reaches the dealer before any seat with status 1 or 2, so
   * this seat's move finishes a betting round. With dealer 0, seat 2 and seat 3 out, it returns
   * true.
   */
  public final boolean isLastActor(int seat)
  {
    if ((seat < 0) || (seat >= GameConfig.maxPlayers)) {
      return false;
    }
    for (int k = seat + 1; k % GameConfig.maxPlayers != seat; k++)
    {
      int nextSeat = k % GameConfig.maxPlayers;
      if (nextSeat == dealerIdx) {
        return true;
      }
      switch (playerStatus[nextSeat])
      {
      case 1: 
      case 2: 
        return false;
      }
    }
    return false;
  }
  
  private final void onActionMsg(Packet msg)
  {
    // The echo ends any wait mode started when a move was sent.
    GameCanvas.setWaitMode(0);
    
    int idx = Integer.parseInt(msg.getString("idx"));
    int t = Integer.parseInt(msg.getString("t"));
    int v = Integer.parseInt(msg.getString("v"));
    int isEnd = msg.getInt("isStageEnd");
    // Messages from seats out of turn only matter when they are a departure (t 5); anything else
    // from them is dropped.
    if ((idx != turnSeat) && (turnSeat != -1))
    {
      if (t == 5)
      {
        messageText = "逃跑";
        messageTimer = 5;
        lastActor = idx;
        countdown = maxDelay;
        turnStartCountdown = countdown;
        playerIds[idx] = "-2";
        playerStatus[idx] = 3;
        if (isEnd == 1) {
          onGameOver(msg);
        }
      }
      return;
    }
    // A move by the last seat before the dealer raises the round count; a look (t 2) keeps the
    // turn, so it does not count.
    if (isLastActor(idx))
    {
      switch (t)
      {
      case 0: 
      case 1: 
      case 3: 
      case 4: 
      case 5: 
        currentLun += 1;
      }
    }
    // Own moves change coins and state only here, when the server confirms them.
    if (idx == mySeat)
    {
      actionDone = false;
      switch (t)
      {
      case 0: 
      case 1: 
      {
        int bet = currentBet;
        // A raise of v sets currentBet to 2v for a seat with flag 0 (raise 5 gives 10) or to v
        // with flag 1; a call with flag 0 pays half, so currentBet 10 costs 5.
        if (t == 1)
        {
          bet = v;
          if (mingFlags[mySeat] == 0) {
            currentBet = (v * 2);
          } else {
            currentBet = v;
          }
        }
        else if (mingFlags[mySeat] == 0)
        {
          bet = currentBet / 2;
        }
        potCoin += bet;
        myCoin -= bet;
        myStake += bet;
        
        state = 101;
        countdown = maxDelay;
        turnStartCountdown = countdown;
        turnSeat = nextActivePlayer(idx);
        playerStatus[mySeat] = 1;
        playerStatus[turnSeat] = 2;
        break;
      }
      case 4: 
        // Marks the own seat in mingFlags, so drawHiddenCards shows the own hand face up if it is
        // held.
        mingFlags[mySeat] = 1;
        
        countdown = maxDelay;
        turnStartCountdown = countdown;
        turnSeat = nextActivePlayer(idx);
        playerStatus[mySeat] = 3;
        playerStatus[turnSeat] = 2;
        state = 101;
        break;
      case 3: 
      {
        // Own compare: opens the overlay for 13 ticks and records toSeat so drawAllCards shows
        // that hand at game end.
        state = 103;
        
        comparing = true;
        compareCountdown = 13;
        winnerSeat = Integer.parseInt(msg.getString("Win"));
        fromSeat = Integer.parseInt(msg.getString("from"));
        toSeat = Integer.parseInt(msg.getString("to"));
        compareLosers.addElement(Integer.toString(toSeat));
        // A compare costs currentBet with flag 0 and double with flag 1.
        int bet = currentBet;
        if (mingFlags[mySeat] == 1) {
          bet = currentBet * 2;
        }
        potCoin += bet;
        myCoin -= bet;
        myStake += bet;
        
        countdown = maxDelay;
        turnStartCountdown = countdown;
        // The losing side of the compare is marked out; the turn then passes from the acting seat.
        if (winnerSeat == mySeat)
        {
          playerStatus[mySeat] = 1;
          playerStatus[toSeat] = 3;
        }
        else
        {
          playerStatus[mySeat] = 3;
        }
        turnSeat = nextActivePlayer(idx);
        playerStatus[turnSeat] = 2;
        break;
      }
      case 2: 
      {
        // The look echo carries the own three cards; after it the action list is rebuilt without
        // look and with the costs of a seat with flag 1.
        playerHands[idx].removeAllElements();
        String paiListText = msg.getString("PaiList");
        String[] paiList = new String[3];
        splitPaiList(paiListText, paiList, 3);
        int i = 0;
        while (i < paiList.length)
        {
          Card card = new Card(paiList[i]);
          playerHands[idx].addElement(card);
          i++;
        }
        state = 102;
        
        mingFlags[mySeat] = 1;
        raiseIndex = 0;
        buildActionOptions();
        actionX = GameCanvas.screenWidth;
        actionSlide = 10;
        break;
      }
      }
    }
    else
    {
      // Another seat moved, so the own highlights go back to the first option.
      actionIndex = 0;
      raiseIndex = 0;
      switch (t)
      {
      case 0: 
        messageText = "跟";
        messageTimer = 5;
        lastActor = idx;
        // Only the pot is tracked for other seats; their coins are not.
        if (mingFlags[idx] == 1) {
          potCoin += currentBet;
        } else {
          potCoin += currentBet / 2;
        }
        countdown = maxDelay;
        turnStartCountdown = countdown;
        turnSeat = nextActivePlayer(idx);
        playerStatus[idx] = 1;
        playerStatus[turnSeat] = 2;
        if (turnSeat == mySeat)
        {
          state = 102;
          buildActionOptions();
          actionX = GameCanvas.screenWidth;
          actionSlide = 10;
        }
        break;
      case 1: 
        messageText = Integer.toString(v);
        messageTimer = 5;
        lastActor = idx;
        if (mingFlags[idx] == 1) {
          // Puts the raise on the shared scale: v from a seat with flag 1, 2v from a seat with
          // flag 0.
          currentBet = v;
        } else {
          currentBet = v * 2;
        }
        potCoin += v;
        
        countdown = maxDelay;
        turnStartCountdown = countdown;
        turnSeat = nextActivePlayer(idx);
        playerStatus[idx] = 1;
        playerStatus[turnSeat] = 2;
        if (turnSeat == mySeat)
        {
          state = 102;
          buildActionOptions();
          actionX = GameCanvas.screenWidth;
          actionSlide = 10;
        }
        break;
      case 2: 
        messageText = "看牌";
        messageTimer = 5;
        lastActor = idx;
        // A look by another seat keeps its turn, so only its flag changes.
        mingFlags[idx] = 1;
        break;
      case 3: 
        winnerSeat = Integer.parseInt(msg.getString("Win"));
        fromSeat = Integer.parseInt(msg.getString("from"));
        toSeat = Integer.parseInt(msg.getString("to"));
        if (mingFlags[idx] == 1) {
          potCoin += currentBet * 2;
        } else {
          potCoin += currentBet;
        }
        countdown = maxDelay;
        turnStartCountdown = countdown;
        if (winnerSeat == idx)
        {
          playerStatus[idx] = 1;
          playerStatus[toSeat] = 3;
        }
        else
        {
          playerStatus[idx] = 3;
        }
        turnSeat = nextActivePlayer(idx);
        playerStatus[turnSeat] = 2;
        // When the own seat took part, the opponent is recorded and the full overlay is shown;
        // otherwise a message names both seats.
        if (fromSeat == mySeat) {
          compareLosers.addElement(Integer.toString(toSeat));
        } else if (toSeat == mySeat) {
          compareLosers.addElement(Integer.toString(fromSeat));
        }
        if ((toSeat != mySeat) && (fromSeat != mySeat))
        {
          messageText = (playerNames[fromSeat] + " 与 " + playerNames[toSeat] + " 比牌!");
          
          messageTimer = 5;
          lastActor = idx;
        }
        else
        {
          comparing = true;
          compareCountdown = 10;
        }
        if (turnSeat == mySeat)
        {
          state = 102;
          buildActionOptions();
          actionX = GameCanvas.screenWidth;
          actionSlide = 10;
        }
        break;
      case 4: 
        messageText = "不要了";
        messageTimer = 5;
        lastActor = idx;
        countdown = maxDelay;
        turnStartCountdown = countdown;
        turnSeat = nextActivePlayer(idx);
        playerStatus[idx] = 3;
        playerStatus[turnSeat] = 2;
        if (turnSeat == mySeat)
        {
          state = 102;
          buildActionOptions();
          actionX = GameCanvas.screenWidth;
          actionSlide = 10;
        }
        break;
      case 5: 
        messageText = "逃跑";
        messageTimer = 5;
        lastActor = idx;
        countdown = maxDelay;
        turnStartCountdown = countdown;
        // A departed seat becomes empty in playerIds and counts as out.
        playerIds[idx] = "-2";
        playerStatus[idx] = 3;
        turnSeat = nextActivePlayer(idx);
        playerStatus[turnSeat] = 2;
        if (turnSeat == mySeat)
        {
          state = 102;
          buildActionOptions();
          actionX = GameCanvas.screenWidth;
          actionSlide = 10;
        }
        break;
      }
    }
    // Game end is handled after the move itself so that the pot and statuses are already updated.
    if (isEnd == 1) {
      onGameOver(msg);
    }
  }
  
  /**
   * Replaces every hand with the full card list of the result packet, entry i going to seat i/3,
   * then hands the packet to the shared result handler.
   */
  final void onGameOver(Packet msg)
  {
    int k = 0;
    while (k < playerHands.length)
    {
      playerHands[k].removeAllElements();
      k++;
    }
    String paiListText = msg.getString("PaiList");
    String[] paiList = new String[GameConfig.maxPlayers * 3];
    splitPaiList(paiListText, paiList, GameConfig.maxPlayers * 3);
    int i = 0;
    while (i < paiList.length)
    {
      Card card = new Card(paiList[i]);
      playerHands[(i / 3)].addElement(card);
      i++;
    }
    BaseGame.handleGameResult(msg);
    gameOver = true;
    // gameOver is set before the winner seat is read, so paint in between could use the previous
    // winner.
    gameWinnerSeat = Integer.parseInt(msg.getString("gameWin"));
  }
  
  public final void onMessage(Packet msg)
  {
    // Command 25 carries the full table state and 601 a single move.
    switch (msg.getCommand())
    {
    case 25: 
      onVerifyMsg(msg);
      break;
    case 601: 
      onActionMsg(msg);
    }
  }
  
  public final void release()
  {
    // The image reference guards against doing this twice; the tick task and timer are stopped
    // too.
    if (buttonImage != null)
    {
      buttonImage = null;
      cardBackImage = null;
      cardsImage = null;
      chipImage = null;
      backImage = null;
      if (timerTask != null) {
        timerTask.cancel();
      }
      timerTask = null;
      if (timer != null) {
        timer.cancel();
      }
      timer = null;
    }
  }
  
  public final int getPendingPot()
  {
    // turnStartCountdown holds countdown at the start of the current turn, so the difference is
    // the time used. The pot is reported only after another seat has held the turn for at least
    // 10 units.
    if ((turnSeat == -1) || (turnSeat == mySeat) || (turnStartCountdown - countdown < 10)) {
      return 0;
    }
    // For example, with turnStartCountdown 30 and countdown 18, 12 units have gone by and the pot
    // is returned.
    return potCoin;
  }
  
  /**
   * When the own turn runs out in states 102, 103, 104 or 106, the move is sent as a fold.
   */
  public final void onTimeout()
  {
    if (((state == 102) || (state == 104) || (state == 106) || (state == 103)) && 
      (countdown == 0) && (!gameOver) && (turnSeat == mySeat)) {
      doAction(4);
    }
  }
  
  /**
   * Replaces any running task and timer with new ones that tick every 200 ms from now on.
   */
  private final void startTimer()
  {
    if (timerTask != null) {
      timerTask.cancel();
    }
    timerTask = new TimerTask()
    {
      int ticks = 0;
      
      public final void run()
      {
        // Does nothing outside the table states 101 to 106.
        if ((BaseGame.state < 101) || (BaseGame.state > 106)) {
          return;
        }
        if (messageTimer > 0) {
          messageTimer -= 1;
        }
        ticks += 1;
        // Wrapping keeps ticks small enough for the every-fifth-tick tests.
        if (ticks > 100000) {
          ticks = 0;
        }
        // While waiting or during a compare, the rest runs only on every fifth tick, about once a
        // second.
        if ((BaseGame.state == 101) || (comparing))
        {
          if (ticks % 5 != 0) {
            return;
          }
        }
        else
        {
          // slide the button row in from the right edge
          if (BaseGame.state == 102)
          {
            if (actionSlide == 0)
            {
              if (ticks % 5 != 0) {
                return;
              }
            }
            else if ((actionSlide > 0) && (GameCanvas.screenWidth - actionX > (ZhaJinHuaTable.buttonCellWidth + 1) * actionOptions.size() + 5))
            {
              actionX = (GameCanvas.screenWidth - ((ZhaJinHuaTable.buttonCellWidth + 1) * actionOptions.size() + 5));
              actionSlide = 0;
            }
            else
            {
              actionX -= actionSlide;
            }
          }
          else if (BaseGame.state == 104)
          {
            if (raiseSlide == 0)
            {
              if (ticks % 5 != 0) {
                return;
              }
            }
            else if ((raiseSlide > 0) && (GameCanvas.screenWidth - raiseX > (ZhaJinHuaTable.buttonCellWidth + 1) * raiseOptions.size() + 5))
            {
              raiseX = (GameCanvas.screenWidth - ((ZhaJinHuaTable.buttonCellWidth + 1) * raiseOptions.size() + 5));
              raiseSlide = 0;
            }
            else if ((raiseSlide < 0) && (raiseX > GameCanvas.screenWidth))
            {
              raiseSlide = 0;
            }
            else
            {
              raiseX -= raiseSlide;
            }
          }
        }
        // Counts the compare overlay down on the ticks that get this far and picks the next state
        // at 0, as handleKey does.
        if (compareCountdown > 0)
        {
          compareCountdown -= 1;
          if (compareCountdown == 0)
          {
            comparing = false;
            if (ZhaJinHuaTable.playerStatus[BaseGame.mySeat] == 3) {
              BaseGame.state = 105;
            } else if (BaseGame.turnSeat == BaseGame.mySeat) {
              BaseGame.state = 102;
            } else {
              BaseGame.state = 101;
            }
          }
        }
        if (!drawing) {
          BaseGame.repaintScreen();
        }
      }
    };
    if (timer != null) {
      timer.cancel();
    }
    timer = new Timer();
    timer.schedule(timerTask, 0L, 200L);
  }
}
