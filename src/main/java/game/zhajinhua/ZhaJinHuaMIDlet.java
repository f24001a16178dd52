/*
 * Builds the table, a connection to the Server-Address property and the canvas, then starts the
 * connection's thread last, after the images and layout are ready.
 */
package game.zhajinhua;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import framework.BaseGame;
import framework.Connection;
import framework.GameCanvas;

public final class ZhaJinHuaMIDlet
  extends MIDlet
{
  ZhaJinHuaTable table;
  
  protected final void startApp()
  {
    // startApp runs again after pauseApp, and this return keeps a second table and connection from
    // being made.
    if (table != null) {
      return;
    }
    table = new ZhaJinHuaTable();
    Connection connection = new Connection(getAppProperty("Server-Address"));
    GameCanvas canvas = new GameCanvas(table, connection);
    try
    {
      BaseGame.loadCommonImages();
    }
    catch (Exception e) {}
    table.initLayout();
    Display.getDisplay(this).setCurrent(canvas);
    new Thread(connection).start();
  }
  
  protected final void pauseApp() {}
  
  protected final void destroyApp(boolean unconditional)
  {
    table.release();
  }
}
