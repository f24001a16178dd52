package game.zhajinhua;

/**
 * A card as the server sends it: suit * 13 + rank + 1, with rank 0 a two and rank 12 an ace. "0"
 * stands for a card that this client may not see.
 */
public final class Card
{
  int rank;
  int suit;
  
  public Card(String text)
  {
    int n = Integer.parseInt(text) - 1;
    suit = n / 13;
    rank = n % 13;
  }
}
