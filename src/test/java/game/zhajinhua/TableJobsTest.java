/*
 * Runs each job of the table end to end: TestServer seats players, starts or resumes a round,
 * sends other seats' actions as 601 messages and presses keys, and each test then checks the
 * table's fields, the client's replies and pixels of a painted frame. All tests share one client
 * and one table in this JVM, so each begins by seating anew, which also drops whatever the client
 * sent before.
 */
package game.zhajinhua;

import static game.zhajinhua.TestServer.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import framework.BaseGame;
import framework.GameCanvas;

/**
 * Each job of the table, from the MIDlet against the test playing the server. Keys are the
 * phone's: 2, 4, 6 up, left, right, 5 fire, 1 back.
 */
public class TableJobsTest
{
  /**
   * Colours that the pixel probes expect at an avatar, the felt, a card's face and back, a button
   * and a message box.
   */
  static final int AVATAR = 0xE6C8A0;
  static final int FELT = 2716939;
  static final int CARD_FACE = 0xFFFFFF;
  static final int CARD_BACK = 0x283CA0;
  static final int BUTTON = 0xC8A028;
  static final int BOX = 16777164;
  /**
   * Twelve hidden card codes, three for each of four seats.
   */
  static final String NO_CARDS = "0;0;0;0;0;0;0;0;0;0;0;0";
  
  @BeforeClass
  public static void startClient() throws Exception
  {
    start();
  }
  
  @Test
  public void seatedPlayersAreShown() throws Exception
  {
    assertTrue(hello.startsWith("25&id="));
    seat(2, 0);
    assertEquals(AVATAR, pixel(150, 88));
    assertEquals(FELT, pixel(80, 6));
  }
  
  @Test
  public void roundStartTakesTheAnteAndGivesTheDealerTheTurn() throws Exception
  {
    seat(3, 0);
    startRound(0, 0, 30, 100);
    ZhaJinHuaTable t = table();
    // Three seats each pay an ante of 4: 100 coins fall to 96 and the pot holds 3 × 4 = 12.
    assertEquals(12, t.potCoin);
    assertEquals(96, t.myCoin);
    // State 102 is this seat's turn. Options are the t codes that the client sends: 0 call, 1
    // raise, 2 look, 3 compare, 4 give up; 6 moves the selection right and 5 sends it.
    assertEquals(102, BaseGame.state);
    // the dealer may not call in round 0, and nobody compares before round 1
    assertEquals("[1, 2, 4]", t.actionOptions.toString());
    // Countdown falling below 30 shows the turn clock running for this seat.
    await(() -> BaseGame.countdown < 30);
    await(() -> pixel(120, 170) == BUTTON);
  }
  
  @Test
  public void callPaysHalfTheStakeWhileBlind() throws Exception
  {
    seat(2, 0);
    startRound(0, 1, 30, 100);
    ZhaJinHuaTable t = table();
    // With seat 1 as dealer, state 101 waits while the other seat acts.
    assertEquals(101, BaseGame.state);
    // Seat 1's blind raise of 2 sets the stake to twice 2, 4, so the call below costs half of it,
    // 2.
    send("601&idx=1&t=1&v=2&isStageEnd=0");
    await(() -> BaseGame.state == 102);
    assertEquals("[0, 1, 2, 4]", t.actionOptions.toString());
    keys("5");
    assertEquals("601&t=0", receive());
    send("601&idx=0&t=0&v=0&isStageEnd=0");
    // 94 is 100 less the ante of 4 and the call of 2, and the pot is 8 + 2 + 2 = 12.
    await(() -> t.myCoin == 94);
    assertEquals(12, t.potCoin);
    assertEquals(1, BaseGame.turnSeat);
    // the seat before the dealer closes the betting round
    assertEquals(1, t.currentLun);
  }
  
  @Test
  public void raiseOffersTheLevelsAndTheBackEntrySendsNothing() throws Exception
  {
    seat(2, 0);
    startRound(0, 0, 30, 100);
    ZhaJinHuaTable t = table();
    keys("5");
    await(() -> BaseGame.state == 104);
    // The blind levels 1 to 10, then 0, the back entry.
    assertEquals("[1, 2, 5, 8, 10, 0]", t.raiseOptions.toString());
    // Left from the first level wraps to the back entry, and 5 on it returns to the actions
    // without a message.
    keys("45");
    await(() -> BaseGame.state == 102);
    expectSilence();
    // The list keeps the back entry selected, so three presses of 6 wrap round to the third level,
    // 5.
    keys("56665");
    assertEquals("601&t=1&v=5", receive());
    send("601&idx=0&t=1&v=5&isStageEnd=0");
    // A blind raise of 5 costs 5: 100 - 4 - 5 = 91, the pot 8 + 5 = 13, and the stake becomes
    // twice 5.
    await(() -> t.myCoin == 91);
    assertEquals(13, t.potCoin);
    assertEquals(10, t.currentBet);
  }
  
  @Test
  public void lookShowsOwnCardsAndDoublesTheStakes() throws Exception
  {
    seat(2, 0);
    startRound(0, 0, 30, 100);
    ZhaJinHuaTable t = table();
    assertEquals(CARD_BACK, pixel(60, 200));
    keys("65");
    assertEquals("601&t=2", receive());
    // By the Card rule 13, 26 and 39 are rank 12, the ace, in suits 0, 1 and 2.
    send("601&idx=0&t=2&v=0&isStageEnd=0&PaiList=13;26;39");
    await(() -> t.mingFlags[0] == 1);
    assertEquals(CARD_FACE, pixel(60, 200));
    // After the look only raise and give up are left, and the raise levels below are twice the
    // blind ones.
    assertEquals("[1, 4]", t.actionOptions.toString());
    keys("45");
    await(() -> BaseGame.state == 104);
    assertEquals("[2, 4, 10, 16, 20, 0]", t.raiseOptions.toString());
  }
  
  @Test
  public void raiseAfterBackAndLookConfirmsFromTheShorterList() throws Exception
  {
    seat(2, 0);
    // 18 coins leave 14 after the ante, so the looked levels 16 and 20 drop out of the list below.
    startRound(0, 0, 30, 18);
    ZhaJinHuaTable t = table();
    // leave the raise list from its back entry, then look
    keys("545");
    await(() -> BaseGame.state == 102);
    keys("65");
    assertEquals("601&t=2", receive());
    send("601&idx=0&t=2&v=0&isStageEnd=0&PaiList=13;26;39");
    await(() -> t.mingFlags[0] == 1);
    keys("45");
    await(() -> BaseGame.state == 104);
    assertEquals("[2, 4, 10, 0]", t.raiseOptions.toString());
    // The back entry sat sixth in the longer blind list; in this four-entry list the confirm sends
    // the first level, 2.
    keys("5");
    assertEquals("601&t=1&v=2", receive());
  }
  
  @Test
  public void compareGoesToTheChosenSeatAndTheLoserIsOut() throws Exception
  {
    seat(3, 0);
    // The resume gives seat 0 the turn in round 1, so compare, 3, is offered as well.
    resume(0, 1, 0, 1, "2110", "0000", NO_CARDS);
    ZhaJinHuaTable t = table();
    assertEquals("[0, 1, 2, 3, 4]", t.actionOptions.toString());
    // Three presses of 6 select compare; state 106 picks a target, starting at seat 1.
    keys("6665");
    await(() -> BaseGame.state == 106);
    assertEquals(1, t.targetSeat);
    // up picks the seat opposite, the empty seat 3 on the left can't be picked, 1 goes back
    keys("24");
    await(() -> t.targetSeat == 2);
    keys("1");
    await(() -> BaseGame.state == 102);
    keys("565");
    assertEquals("601&t=3&from=0&to=1", receive());
    send("601&idx=0&t=3&v=0&isStageEnd=0&Win=1&from=0&to=1");
    // Win=1 makes seat 1 the winner; the compare shows in state 103 and paints pixel 88,5 black.
    await(() -> t.comparing);
    assertEquals(103, BaseGame.state);
    assertEquals(0, pixel(88, 5));
    await(() -> t.compareCountdown < 13);
    // 5 ends the compare before its countdown runs out, and the loser, seat 0, is out in state
    // 105.
    keys("5");
    await(() -> !t.comparing);
    assertEquals(105, BaseGame.state);
    assertEquals(3, ZhaJinHuaTable.playerStatus[0]);
    // The pot was 40 from the resume, and the blind compare against a stake of 4 costs 4, giving
    // 44.
    assertEquals(44, t.potCoin);
  }
  
  @Test
  public void giveUpLeavesTheGame() throws Exception
  {
    seat(3, 0);
    startRound(0, 0, 30, 100);
    // Two presses of 6 reach give up, the third of 1, 2 and 4.
    keys("665");
    assertEquals("601&t=4", receive());
    send("601&idx=0&t=4&v=0&isStageEnd=0");
    await(() -> ZhaJinHuaTable.playerStatus[0] == 3);
    assertEquals(101, BaseGame.state);
    assertEquals(1, BaseGame.turnSeat);
  }
  
  @Test
  public void otherSeatsActionsShowAtTheirSide() throws Exception
  {
    seat(4, 0);
    startRound(0, 1, 30, 100);
    ZhaJinHuaTable t = table();
    send("601&idx=1&t=2&v=0&isStageEnd=0");
    await(() -> t.mingFlags[1] == 1);
    // The probe at 168,113 reads seat 1's message box while messageTimer is set to 5.
    assertEquals("看牌", t.messageText);
    t.messageTimer = 5;
    assertEquals(BOX, pixel(168, 113));
    send("601&idx=1&t=1&v=4&isStageEnd=0");
    await(() -> t.messageText.equals("4"));
    // A looked raise of 4 sets the stake to 4, not to twice it.
    assertEquals(4, t.currentBet);
    send("601&idx=2&t=0&v=0&isStageEnd=0");
    await(() -> t.messageText.equals("跟"));
    assertEquals(2, t.lastActor);
    send("601&idx=3&t=4&v=0&isStageEnd=0");
    await(() -> BaseGame.state == 102);
    assertEquals("不要了", t.messageText);
    keys("5");
    assertEquals("601&t=0", receive());
    send("601&idx=0&t=0&v=0&isStageEnd=0");
    // Seat 3 gave up, so after this seat's call the turn passes to seat 1.
    await(() -> BaseGame.turnSeat == 1);
    send("601&idx=1&t=3&v=0&isStageEnd=0&Win=1&from=1&to=2");
    await(() -> t.messageText.equals("P1 与 P2 比牌!"));
    assertEquals(3, ZhaJinHuaTable.playerStatus[2]);
    keys("5");
    assertEquals("601&t=0", receive());
    send("601&idx=0&t=0&v=0&isStageEnd=0");
    await(() -> BaseGame.turnSeat == 1);
    // Seat 1 leaves with t=5 as the round ends, and its id becomes -2.
    send("601&idx=1&t=5&v=0&isStageEnd=1&PaiList=1;2;3;4;5;6;7;8;9;10;11;12&gameWin=0&myCoin=130");
    await(() -> t.messageText.equals("逃跑"));
    assertEquals("-2", BaseGame.playerIds[1]);
    // Pot: 16 in antes, 4 for seat 1's raise, 2 for each of three blind calls and 8 for seat 1's
    // looked compare, 34.
    assertEquals(34, t.potCoin);
    // Each call of seat 0, the seat before dealer 1, closes a betting round, so two calls make
    // round 2.
    assertEquals(2, t.currentLun);
  }
  
  @Test
  public void lastRoundBannerShowsWhenTheDealerOpensIt() throws Exception
  {
    seat(2, 0);
    resume(0, 0, 1, 3, "1200", "0000", NO_CARDS);
    ZhaJinHuaTable t = table();
    send("601&idx=1&t=0&v=0&isStageEnd=0");
    // Seat 1, before dealer 0, closes round 3, and round 4 is the last of MaxLun 5.
    await(() -> t.currentLun == 4);
    t.messageTimer = 5;
    int width = GameCanvas.font.stringWidth("本局最后一轮下注!") + 12;
    // The banner box, the text's width plus 12, is centred on the 176-pixel frame and probed 2
    // pixels inside its left edge.
    assertEquals(BOX, pixel((176 - width) / 2 + 2, 110));
  }
  
  @Test
  public void turnTimeoutGivesUp() throws Exception
  {
    seat(2, 0);
    // With a 1-second turn clock the countdown reaches 0 at the first tick, and the client gives
    // up on its own.
    startRound(0, 0, 1, 100);
    assertEquals("601&t=4", receive());
  }
  
  @Test
  public void gameOverShowsTheHandsAndAnyKeyLeavesForTheResult() throws Exception
  {
    seat(3, 0);
    startRound(0, 1, 30, 100);
    ZhaJinHuaTable t = table();
    send("601&idx=1&t=4&v=0&isStageEnd=0");
    // Seat 2's give-up ends the round with seat 0 the only one left; PaiList holds three cards
    // each for seats 0 to 2 and zeros for the empty seat 3.
    send("601&idx=2&t=4&v=0&isStageEnd=1&PaiList=13;26;39;1;2;3;4;5;6;0;0;0&gameWin=0&myCoin=112");
    await(() -> t.gameOver);
    assertEquals(0, ZhaJinHuaTable.gameWinnerSeat);
    assertEquals(3, t.playerHands[2].size());
    assertEquals(CARD_FACE, pixel(60, 200));
    assertEquals(CARD_BACK, pixel(135, 100));
    // Any key on the finished table passes through state -4, and GameCanvas then puts the kept
    // result, 112 coins, in the popup.
    keys("5");
    await(() -> BaseGame.state == -2);
    assertEquals("本局结束,余:112", BaseGame.popupText);
    // The next round start clears gameOver.
    startRound(0, 2, 30, 112);
    assertFalse(t.gameOver);
  }
  
  @Test
  public void droppedLinkReconnectsWithTheSameIdAndResumes() throws Exception
  {
    seat(2, 0);
    startRound(0, 1, 30, 100);
    // Closing the socket drops the link; the client shows the popup, connects again and must send
    // the same id.
    socket.close();
    await(() -> BaseGame.state == -2);
    accept();
    assertEquals(firstHello, hello);
    seat(2, 0);
    // The resume is in round 2 with seat 0 to act, having looked, and 12 of its 30 seconds used.
    resume(0, 1, 0, 2, "2100", "1000", "13;26;39;0;0;0;0;0;0;0;0;0");
    ZhaJinHuaTable t = table();
    assertEquals(102, BaseGame.state);
    // The countdown starts at 30 - 12 = 18, and the bound leaves room for clock ticks since the
    // resume.
    assertTrue(BaseGame.countdown <= 18 && BaseGame.countdown > 14);
    assertEquals(2, t.currentLun);
    // The pot comes from allCoin, 40, and seat 1's zero codes leave its hand empty.
    assertEquals(40, t.potCoin);
    assertEquals(3, t.playerHands[0].size());
    assertEquals(0, t.playerHands[1].size());
  }
  
  @Test
  public void popupIgnoresKeys() throws Exception
  {
    seat(3, 0);
    resume(0, 1, 1, 1, "1210", "0000", NO_CARDS);
    ZhaJinHuaTable t = table();
    send("601&idx=1&t=3&v=0&isStageEnd=0&Win=0&from=1&to=0");
    // A compare is running when the link drops; the 5 pressed in the popup must not end it, and
    // state stays -2 after the reconnect.
    await(() -> t.comparing);
    socket.close();
    await(() -> BaseGame.state == -2);
    keys("5");
    accept();
    assertEquals(-2, BaseGame.state);
    assertTrue(t.comparing);
  }
  
  @Test
  public void pendingPotShowsOnceAnotherSeatHeldTheTurnTenSeconds() throws Exception
  {
    seat(2, 0);
    startRound(0, 1, 30, 100);
    ZhaJinHuaTable t = table();
    // Seat 1, the dealer, holds the turn; after ten seconds the pending pot shows the two antes,
    // 8.
    assertEquals(0, t.getPendingPot());
    await(() -> t.getPendingPot() == 8);
  }
}
