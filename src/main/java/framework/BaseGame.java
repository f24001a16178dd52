package framework;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * What every table shares: the seats, the turn, the popup and the drawing helpers. State -2 shows
 * popupText over the seated players, -4 is a table that the player has left, and a table's own
 * states lie from 101 to 106.
 */
public abstract class BaseGame
{
  public static int state = -2;
  public static int mySeat;
  public static int turnSeat = -1;
  public static int countdown;
  public static String resPath = "";
  // An empty seat's id is "-2".
  public static String[] playerIds = new String[GameConfig.maxPlayers];
  public static String[] playerNames = new String[GameConfig.maxPlayers];
  public static int[] avatarIds = new int[GameConfig.maxPlayers];
  // The avatar sheet holds 4 square frames side by side.
  public static Image avatarImage;
  public static int avatarSheetWidth;
  public static int avatarHeight;
  public static Image softKeyImage;
  public static int softKeyX;
  public static int softKeyY;
  public static int softKeyHeight;
  public static int textHeight;
  public static String popupText = "";
  static String resultText = "";
  // Segments of the digits 0 to 9, bit 0 the top one, then clockwise, bit 6 the middle one.
  static final int[] SEGMENTS = { 63, 6, 91, 79, 102, 109, 125, 7, 127, 111 };
  
  static
  {
    int k = 0;
    while (k < GameConfig.maxPlayers)
    {
      playerIds[k] = "-2";
      avatarIds[k] = -1;
      k++;
    }
  }
  
  public abstract void initLayout();
  
  protected abstract void onRoundStart(Packet msg);
  
  public abstract void onMessage(Packet msg);
  
  public abstract void onKey(int keyCode, int gameAction);
  
  public abstract void onTimeout();
  
  public abstract void paint(Graphics g);
  
  public abstract void release();
  
  public static final void loadCommonImages()
    throws IOException
  {
    avatarImage = Image.createImage(resPath + "avatar.png");
    avatarSheetWidth = avatarImage.getWidth();
    avatarHeight = avatarImage.getHeight();
  }
  
  /**
   * 24 fills the seats, 600 starts a round, and every other command goes to the table.
   */
  public final void handleMessage(Packet msg)
  {
    switch (msg.getCommand())
    {
    case 24: 
      mySeat = msg.getInt("myTurn");
      int k = 0;
      while (k < GameConfig.maxPlayers)
      {
        playerIds[k] = msg.getString("id" + k);
        playerNames[k] = msg.getString("name" + k);
        avatarIds[k] = msg.getInt("avatar" + k);
        k++;
      }
      break;
    case 600: 
      onRoundStart(msg);
      break;
    default: 
      onMessage(msg);
    }
    repaintScreen();
  }
  
  public static final void showPopup(String text)
  {
    popupText = text;
    state = -2;
    repaintScreen();
  }
  
  /**
   * Keeps the end message's result for the popup that shows once the player leaves the table.
   */
  public static final void handleGameResult(Packet msg)
  {
    resultText = "本局结束,余:" + msg.getInt("myCoin");
  }
  
  public static final void repaintScreen()
  {
    if (GameCanvas.canvas != null) {
      GameCanvas.canvas.repaint();
    }
  }
  
  public static final void drawSheetFrame(Graphics g, int sheetWidth, int sheetHeight, Image image, int x, int y, int cols, int rows, int col, int row)
  {
    int w = sheetWidth / cols;
    int h = sheetHeight / rows;
    g.drawRegion(image, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  public static final void drawImageFrame(Graphics g, Image image, int x, int y, int cols, int rows, int col, int row)
  {
    drawSheetFrame(g, image.getWidth(), image.getHeight(), image, x, y, cols, rows, col, row);
  }
  
  // The table passes false for highlighted and draws its own frame around the avatar.
  public static final void drawAvatar(Graphics g, int seat, int x, int y, boolean highlighted)
  {
    drawSheetFrame(g, avatarSheetWidth, avatarHeight, avatarImage, x, y, 4, 1, avatarIds[seat] % 4, 0);
  }
  
  /**
   * Draws text in textColor over a one-pixel outline in outlineColor, with a shadow below right.
   */
  public static final void drawOutlinedText(Graphics g, int outlineColor, int textColor, int shadowColor, String text, int x, int y, int anchor)
  {
    g.setColor(shadowColor);
    g.drawString(text, x + 2, y + 2, anchor);
    g.setColor(outlineColor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(textColor);
    g.drawString(text, x, y, anchor);
  }
  
  public static final void drawTitle(Graphics g, String text, int x, int y, int anchor)
  {
    drawOutlinedText(g, 26112, 16776960, 13056, text, x, y, anchor);
  }
  
  /**
   * Draws one digit w × h as seven segments, with strokes 2 px wide when bold and on a black box
   * when back is set.
   */
  public static final void drawDigit(char digit, int x, int y, int w, int h, int color, boolean bold, boolean back, Graphics g)
  {
    if (back)
    {
      g.setColor(0);
      g.fillRect(x - 1, y - 1, w + 2, h + 2);
    }
    g.setColor(color);
    int s = SEGMENTS[digit - '0'];
    int b = bold ? 2 : 1;
    int m = y + (h - b) / 2;
    if ((s & 1) != 0) {
      g.fillRect(x, y, w, b);
    }
    if ((s & 2) != 0) {
      g.fillRect(x + w - b, y, b, m - y + b);
    }
    if ((s & 4) != 0) {
      g.fillRect(x + w - b, m, b, y + h - m);
    }
    if ((s & 8) != 0) {
      g.fillRect(x, y + h - b, w, b);
    }
    if ((s & 16) != 0) {
      g.fillRect(x, m, b, y + h - m);
    }
    if ((s & 32) != 0) {
      g.fillRect(x, y, b, m - y + b);
    }
    if ((s & 64) != 0) {
      g.fillRect(x, m, w, b);
    }
  }
  
  /**
   * Draws a light box and leaves black set for the text drawn on it.
   */
  public static final void drawBox(Graphics g, int x, int y, int w, int h)
  {
    g.setColor(16777164);
    g.fillRect(x, y, w, h);
    g.setColor(10053120);
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(0);
  }
}
