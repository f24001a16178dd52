package framework;

public final class GameConfig
{
  // The table draws one seat per screen side, so it holds at most 4 seats.
  public static final int maxPlayers = 4;
}
