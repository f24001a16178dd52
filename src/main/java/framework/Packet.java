/*
 * Splits one server line into an integer command and a table of string fields; handleMessage and
 * the table then read the fields by key, as text or as a number.
 */
package framework;

import java.util.Hashtable;

/**
 * One message from the server, "<command>&key=value&key=value". Example: "601&t=1&v=5" has command
 * 601, t "1" and v "5".
 */
public final class Packet
{
  int command;
  Hashtable fields = new Hashtable();
  
  public Packet(String text)
  {
    int pos = text.indexOf('&');
    if (pos == -1) {
      pos = text.length();
    }
    command = Integer.parseInt(text.substring(0, pos));
    while (pos < text.length())
    {
      int end = text.indexOf('&', pos + 1);
      if (end == -1) {
        end = text.length();
      }
      int eq = text.indexOf('=', pos + 1);
      // The key ends at the first '=' after the '&', so a value may itself hold '='.
      fields.put(text.substring(pos + 1, eq), text.substring(eq + 1, end));
      pos = end;
    }
  }
  
  public final int getCommand()
  {
    return command;
  }
  
  public final String getString(String key)
  {
    return (String)fields.get(key);
  }
  
  public final int getInt(String key)
  {
    return Integer.parseInt(getString(key));
  }
}
