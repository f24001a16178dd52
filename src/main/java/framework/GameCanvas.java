package framework;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full screen that the game paints on. It hands every key to the game, runs the turn clock and
 * shows the wait mark.
 */
public final class GameCanvas
  extends Canvas
{
  public static int screenWidth;
  public static int screenHeight;
  public static Font font;
  public static boolean hasSoftKeyBar = false;
  static GameCanvas canvas;
  static BaseGame game;
  static Connection connection;
  static int waitMode = 0;
  
  public GameCanvas(BaseGame game, Connection connection)
  {
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    font = Font.getDefaultFont();
    BaseGame.textHeight = font.getHeight();
    canvas = this;
    GameCanvas.game = game;
    GameCanvas.connection = connection;
    // The turn clock: once a second in the table states, countdown drops by one down to 0 and the
    // game may act on it.
    new Timer().schedule(new TimerTask()
    {
      public final void run()
      {
        synchronized (GameCanvas.game)
        {
          if ((BaseGame.state < 101) || (BaseGame.state > 106)) {
            return;
          }
          if (BaseGame.countdown > 0) {
            BaseGame.countdown -= 1;
          }
          GameCanvas.game.onTimeout();
        }
        BaseGame.repaintScreen();
      }
    }, 1000L, 1000L);
  }
  
  public static final Connection getConnection()
  {
    return connection;
  }
  
  /**
   * A mode other than 0 shows the wait mark until 0 clears it.
   */
  public static final void setWaitMode(int mode)
  {
    waitMode = mode;
    BaseGame.repaintScreen();
  }
  
  protected final void paint(Graphics g)
  {
    g.setFont(font);
    game.paint(g);
    if (waitMode != 0)
    {
      g.setColor(16777215);
      g.fillArc(screenWidth - 12, 4, 8, 8, 0, 360);
    }
  }
  
  /**
   * Keys 2, 4, 6 and 5 stand for up, left, right and fire where the device gives them no game
   * action. Leaving a finished table (-4) shows the result in the popup until the next round.
   */
  protected final void keyPressed(int keyCode)
  {
    int action = 0;
    try
    {
      action = getGameAction(keyCode);
    }
    catch (Exception e) {}
    if (action == 0) {
      switch (keyCode)
      {
      case KEY_NUM2: 
        action = UP;
        break;
      case KEY_NUM4: 
        action = LEFT;
        break;
      case KEY_NUM6: 
        action = RIGHT;
        break;
      case KEY_NUM5: 
        action = FIRE;
      }
    }
    synchronized (game)
    {
      game.onKey(keyCode, action);
      if (BaseGame.state == -4)
      {
        BaseGame.popupText = BaseGame.resultText;
        BaseGame.state = -2;
      }
    }
    repaint();
  }
}
