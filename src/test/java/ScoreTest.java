/*
 * Checks the saved top five and the online ranking against a RankingServer on this machine. The
 * server starts on a free port before the MIDlet, and a JAD's Server-Host and Server-Port
 * properties point the game at it. endGameWith fills the top five, sets the score and the
 * game-over state, then presses fire as a player would. The tests then follow the current screen
 * and the midlet's stage with waitFor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreTest extends GameTestBase {
  static int serverPort;

  /** The stand-in ranking server on 127.0.0.1, and a JAD whose properties point the game at it. */
  @BeforeClass
  public static void startMidlet() throws Exception {
    serverPort = freePort();
    RankingServer.start(serverPort);
    File jad = File.createTempFile("ranking", ".jad");
    jad.deleteOnExit();
    try (FileWriter out = new FileWriter(jad)) {
      out.write("MIDlet-1: Test,,MainMidlet\nServer-Host: 127.0.0.1\nServer-Port: " + serverPort + "\n");
    }
    // These must be set before the base start-up, which puts them ahead of its own emulator
    // arguments.
    extraArguments = new String[] { "--propertiesjad", jad.getPath() };
    GameTestBase.startMidlet();
  }

  static int freePort() throws Exception {
    // Binding port 0 lets the system pick an unused port. Closing the socket frees it again,
    // leaving a number with nothing listening on it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  static void endGameWith(int score, int... table) {
    synchronized (game) {
      // Only the first five values are copied, so table must hold at least five.
      System.arraycopy(table, 0, game.topScores, 0, 5);
      game.score = score;
      game.gameState = MainDisplay.STATE_GAME_OVER;
    }
    pressFire();
  }

  @Test
  public void theTopFiveIsSavedAndReadBack() {
    // The empty names check that blank entries survive a save and a load.
    game.playerNames = new String[] { "AAAA", "BB", "C", "", "" };
    game.topScores = new int[] { 900, 500, 100, 0, 0 };
    game.saveTopScores(false);
    game.playerNames = new String[5];
    game.topScores = new int[5];
    game.loadTopScores();
    assertArrayEquals(new String[] { "AAAA", "BB", "C", "", "" }, game.playerNames);
    assertArrayEquals(new int[] { 900, 500, 100, 0, 0 }, game.topScores);
  }

  @Test
  public void aScoreOutsideTheTopFiveAsksNoName() {
    // 50 is below the lowest entry, 100, so no name is asked and the game goes straight back to
    // the title.
    endGameWith(50, 500, 400, 300, 200, 100);
    assertEquals(MainDisplay.STATE_TITLE, game.gameState);
    assertTrue(game.isShown());
  }

  @Test
  public void aTopFiveScoreAsksTheNameAndRanksOnline() throws Exception {
    assertEquals("127.0.0.1", midlet.serverHost);
    // 450 falls below 1000 and above 400, so it takes index 1 and 100 drops off the end, giving
    // {1000, 450, 400, 300, 200}.
    endGameWith(450, 1000, 400, 300, 200, 100);
    waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.inputForm);
    assertEquals(1, game.playerIndex);
    assertArrayEquals(new int[] { 1000, 450, 400, 300, 200 }, game.topScores);
    ((TextField) midlet.inputForm.get(0)).setString("ABCD");
    midlet.commandAction(midlet.submitCommand, midlet.inputForm);
    assertEquals(MainDisplay.STATE_RANKING, game.gameState);
    waitFor(() -> game.isShown());
    waitFor(() -> midlet.stage == MainMidlet.STATE_DONE);
    // The server lists rows from its highest score, numbered from 0, so ABCD is row 0 only while
    // it is the highest entry the server holds.
    assertTrue(midlet.highScores.contains("0: ABCD 450\n"));
    assertTrue(midlet.highScores.contains("450\n\u6392\u884c: 1\u540d\n"));
    game.loadTopScores();
    assertEquals("ABCD", game.playerNames[1]);
    pressFire();
    assertEquals(MainDisplay.STATE_TITLE, game.gameState);
    assertEquals(MainMidlet.STATE_IDLE, midlet.stage);
  }

  @Test
  public void withNoServerTheRankingRetriesThenShowsTheError() throws Exception {
    // A freshly freed port has nothing listening, so every try at the ranking fails.
    midlet.port = freePort();
    try {
      long start = System.currentTimeMillis();
      game.saveTopScores(true);
      waitFor(() -> midlet.stage == MainMidlet.STATE_DONE);
      // Two pauses of a second between the three tries.
      assertTrue(System.currentTimeMillis() - start >= 2000);
      // On failure the message shown is the first entry of dialog row 7.
      assertEquals(game.gameData.dialogs[7][0], game.messageText);
      assertTrue(game.stopped);
    } finally {
      // The midlet is shared by the whole class, so the real server's port must come back for the
      // other tests.
      midlet.port = serverPort;
    }
  }
}
