package framework;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The link to the game server at the address of the MIDlet's Server-Address setting. Every connect
 * starts with "25&id=<id>", and the id stays the same for the life of the client, so after a drop
 * the server can give the seat back. Messages are read on the connection's own thread and handed
 * to the game one at a time.
 */
public final class Connection
  implements Runnable
{
  String url;
  String id;
  StreamConnection link;
  DataInputStream in;
  DataOutputStream out;
  
  public Connection(String url)
  {
    this.url = url;
    id = System.currentTimeMillis() + "-" + new Random().nextInt(100000);
  }
  
  public final void run()
  {
    long pause = 0L;
    while (true)
    {
      BaseGame.showPopup("正在连接...");
      try
      {
        // After a drop the popup shows at once and the next try waits a second.
        Thread.sleep(pause);
        pause = 1000L;
        link = (StreamConnection)Connector.open(url);
        in = link.openDataInputStream();
        out = link.openDataOutputStream();
        BaseGame.showPopup("等待其他玩家...");
        send("25&id=" + id);
        while (true)
        {
          Packet msg = new Packet(in.readUTF());
          synchronized (GameCanvas.game)
          {
            GameCanvas.game.handleMessage(msg);
          }
        }
      }
      catch (Exception e) {}
      close();
    }
  }
  
  public final synchronized void send(String text)
  {
    try
    {
      out.writeUTF(text);
      out.flush();
    }
    catch (Exception e)
    {
      close();
    }
  }
  
  // Closing the streams too ends a read that is waiting, since a MIDP link stays open while its
  // streams are.
  final void close()
  {
    try
    {
      out.close();
    }
    catch (Exception e) {}
    try
    {
      in.close();
    }
    catch (Exception e) {}
    try
    {
      link.close();
    }
    catch (Exception e) {}
  }
}
