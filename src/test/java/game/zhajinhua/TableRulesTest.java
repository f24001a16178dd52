/*
 * Checks the table's rules directly: tests set its fields and call the builders of the action and
 * raise lists, or send out-of-turn actions and round ends, and then compare the results.
 */
package game.zhajinhua;

import static game.zhajinhua.TestServer.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import framework.BaseGame;

/** The rules that the jobs rest on, on the table that the MIDlet runs. */
public class TableRulesTest
{
  @BeforeClass
  public static void startClient() throws Exception
  {
    start();
  }
  
  @Test
  public void raiseLevelsFollowCoinsStakeAndLook() throws Exception
  {
    seat(2, 0);
    startRound(0, 1, 30, 100);
    ZhaJinHuaTable t = table();
    // buildRaiseOptions(n, looked) keeps the levels from the nth onward, blind 1, 2, 5, 8, 10 or
    // looked twice those, drops any costing more than myCoin, and ends with the back entry 0; with
    // 7 coins only 5 remains.
    t.myCoin = 7;
    t.buildRaiseOptions(3, false);
    assertEquals("[5, 0]", t.raiseOptions.toString());
    t.myCoin = 100;
    t.buildRaiseOptions(3, true);
    assertEquals("[10, 16, 20, 0]", t.raiseOptions.toString());
    t.buildRaiseOptions(2, false);
    assertEquals("[2, 5, 8, 10, 0]", t.raiseOptions.toString());
  }
  
  @Test
  public void actionsNeedTheCoinsTheyCost() throws Exception
  {
    seat(2, 0);
    startRound(0, 1, 30, 100);
    ZhaJinHuaTable t = table();
    t.currentLun = 1;
    t.currentBet = 20;
    t.myCoin = 15;
    t.buildActionOptions();
    // blind: a call costs 10 and a compare 20; no raise above the top level
    assertEquals("[0, 2, 4]", t.actionOptions.toString());
    t.mingFlags[0] = 1;
    t.myCoin = 30;
    t.buildActionOptions();
    // Looked, the call costs the full 20, within 30 coins; look is no longer offered, and compare
    // and raise stay out.
    assertEquals("[0, 4]", t.actionOptions.toString());
  }
  
  @Test
  public void actionsOutOfTurnAreDroppedButLeavesCount() throws Exception
  {
    seat(3, 0);
    startRound(0, 1, 30, 100);
    ZhaJinHuaTable t = table();
    // Seat 2 is not on turn: its raise changes neither pot nor stake, yet its leave frees the seat
    // and marks it out.
    send("601&idx=2&t=1&v=5&isStageEnd=0");
    send("601&idx=2&t=5&v=0&isStageEnd=0");
    await(() -> BaseGame.playerIds[2].equals("-2"));
    assertEquals(12, t.potCoin);
    assertEquals(2, t.currentBet);
    assertEquals(1, BaseGame.turnSeat);
    assertEquals(3, ZhaJinHuaTable.playerStatus[2]);
  }
  
  @Test
  public void showdownAfterTheLastRoundShowsTheWinnersHand() throws Exception
  {
    seat(2, 0);
    resume(0, 0, 1, 4, "1200", "0000", "0;0;0;0;0;0;0;0;0;0;0;0");
    ZhaJinHuaTable t = table();
    // Seat 1's call closes round 4 and ends the game, and gameWin=1 shows seat 1's cards face up.
    send("601&idx=1&t=0&v=0&isStageEnd=1&PaiList=1;2;3;4;5;6;0;0;0;0;0;0&gameWin=1&myCoin=76");
    await(() -> t.gameOver);
    assertEquals(5, t.currentLun);
    assertEquals(TableJobsTest.CARD_FACE, pixel(95, 95));
  }
  
  @Test
  public void cardsFollowTheSheet()
  {
    ZhaJinHuaTable t = table();
    // the ace sits in the first column, the two in the second
    assertEquals(0, t.cardIndex(new Card("13")));
    assertEquals(1, t.cardIndex(new Card("1")));
    // Card 27 is n 26, suit 2 and rank 0: 2 × 13 + 1 = 27, each suit a row of 13 with the ace
    // first.
    assertEquals(27, t.cardIndex(new Card("27")));
    // Code 0 gives n = -1, so suit 0 and rank -1; the test checks only that it does not throw.
    new Card("0");
  }
}
