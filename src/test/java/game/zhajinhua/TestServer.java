package game.zhajinhua;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import framework.BaseGame;

/**
 * The test's side of the link: it plays the game server over a local socket to the MIDlet, which
 * MicroEmulator runs headless in this JVM.
 */
final class TestServer
{
  static ServerSocket listener;
  static DataInputStream in;
  static DataOutputStream out;
  static Socket socket;
  static String hello;
  static String firstHello;
  static int tag;

  static synchronized void start() throws Exception
  {
    if (listener != null) {
      return;
    }
    listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    File jad = File.createTempFile("table", ".jad");
    jad.deleteOnExit();
    Files.writeString(jad.toPath(), "MIDlet-1: ZhaJinHua,,game.zhajinhua.ZhaJinHuaMIDlet\n"
        + "Server-Address: socket://localhost:" + listener.getLocalPort() + "\n");
    Headless.main(new String[] { "--appclassloader", "system", "game.zhajinhua.ZhaJinHuaMIDlet", "--propertiesjad", jad.getPath() });
    accept();
    firstHello = hello;
  }

  /** Takes the client's next connect and its first message. */
  static void accept() throws IOException
  {
    socket = listener.accept();
    socket.setSoTimeout(5000);
    in = new DataInputStream(socket.getInputStream());
    out = new DataOutputStream(socket.getOutputStream());
    hello = in.readUTF();
  }

  static ZhaJinHuaTable table()
  {
    return ((ZhaJinHuaMIDlet)MIDletBridge.getCurrentMIDlet()).table;
  }

  static void send(String text) throws IOException
  {
    out.writeUTF(text);
    out.flush();
  }

  static String receive() throws IOException
  {
    return in.readUTF();
  }

  /** The client's next message within millis, or null. */
  static String pending(int millis) throws IOException
  {
    socket.setSoTimeout(millis);
    try
    {
      return in.readUTF();
    }
    catch (SocketTimeoutException e)
    {
      return null;
    }
    finally
    {
      socket.setSoTimeout(5000);
    }
  }

  /** Fails if the client sends anything within a short while. */
  static void expectSilence() throws IOException
  {
    assertNull(pending(300));
  }

  /** Presses keys as the device does: digits and '*', '#' by their characters. */
  static void keys(String typed)
  {
    for (char c : typed.toCharArray()) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(c);
    }
  }

  static void await(BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      try
      {
        Thread.sleep(20);
      }
      catch (InterruptedException e) {}
    }
    // lets the message or key that met the condition finish on the table
    synchronized (table()) {}
  }

  /** Seats n players with this client at mySeat, after dropping what the client sent before. */
  static void seat(int n, int mySeat) throws IOException
  {
    while (pending(200) != null) {}
    String id = "p" + ++tag + "-";
    StringBuilder b = new StringBuilder("24&myTurn=" + mySeat);
    for (int k = 0; k < 4; k++) {
      b.append("&id" + k + "=" + (k < n ? id + k : "-2") + "&name" + k + "=" + (k < n ? "P" + k : "")
          + "&avatar" + k + "=" + (k < n ? k : -1));
    }
    send(b.toString());
    await(() -> BaseGame.playerIds[n - 1].equals(id + (n - 1)));
  }

  static void startRound(int mySeat, int dealer, int delay, int coins) throws IOException
  {
    BaseGame.state = 0;
    send("600&myTurn=" + mySeat + "&ZhuangJia_Idx=" + dealer + "&ChuPaiMaxDelay=" + delay + "&MaxLun=5&myCoin=" + coins);
    await(() -> BaseGame.state >= 101);
  }

  /** The resume snapshot of a running game; statuses and looks hold one digit per seat. */
  static void resume(int mySeat, int dealer, int turn, int lun, String statuses, String looks, String cards) throws IOException
  {
    BaseGame.state = 0;
    StringBuilder b = new StringBuilder("25&myTurn=" + mySeat + "&ZhuangJia_Idx=" + dealer + "&CurClientState="
        + (statuses.charAt(mySeat) == '3' ? 105 : 101) + "&CurwhosTurn=" + turn + "&ChuPaiMaxDelay=30&CurwhosTurnUseTime=12"
        + "&MaxLun=5&CurrentLun=" + lun + "&myCoin=80&allCoin=40&myUseCoin=20&currCoin=4&PaiList=" + cards);
    for (int k = 0; k < 4; k++) {
      b.append("&isMing" + k + "=" + looks.charAt(k) + "&Status" + k + "=" + statuses.charAt(k));
    }
    send(b.toString());
    await(() -> BaseGame.state >= 101);
  }

  /** The colour at x, y of a frame that the table paints now. */
  static int pixel(int x, int y)
  {
    Image frame = Image.createImage(176, 220);
    table().paint(frame.getGraphics());
    int[] rgb = new int[1];
    frame.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }
}
