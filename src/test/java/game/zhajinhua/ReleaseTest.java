/*
 * Checks that destroyApp stops the table's timer: messageTimer, once seen falling, must then hold
 * still, and timer must be null.
 */
package game.zhajinhua;

import static game.zhajinhua.TestServer.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Destroys the MIDlet, so it runs in a JVM of its own. */
public class ReleaseTest
{
  @Test
  public void releaseStopsTheTablesTimer() throws Exception
  {
    start();
    seat(2, 0);
    startRound(0, 1, 30, 100);
    ZhaJinHuaTable t = table();
    t.messageTimer = 1000;
    await(() -> t.messageTimer < 1000);
    MIDletBridge.getMIDletAccess().destroyApp(true);
    // The pause lets a tick already under way end before the value is read.
    Thread.sleep(300);
    int left = t.messageTimer;
    Thread.sleep(600);
    assertEquals(left, t.messageTimer);
    assertNull(t.timer);
  }
}
