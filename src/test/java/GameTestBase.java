import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test class in headless MicroEmulator (each class has its own
 * JVM), waits until it has loaded, and takes the start form's OK to the title.
 */
public abstract class GameTestBase {
  /**
   * Static, so one emulator and one MIDlet serve every test in the class.
   */
  static MainMidlet midlet;
  static MainDisplay game;
  static String[] extraArguments = {};

  @BeforeClass
  public static void startMidlet() throws Exception {
    // Later calls return at once, so the emulator is started only once per JVM.
    if (midlet != null) {
      return;
    }
    // Extra arguments go first; the MIDlet class name must stay last.
    final String[] arguments = new String[extraArguments.length + 3];
    System.arraycopy(extraArguments, 0, arguments, 0, extraArguments.length);
    arguments[extraArguments.length] = "--appclassloader";
    arguments[extraArguments.length + 1] = "system";
    arguments[extraArguments.length + 2] = "MainMidlet";
    Thread emulator = new Thread(() -> Headless.main(arguments));
    // A daemon thread, so the running emulator does not keep the JVM alive after the tests.
    emulator.setDaemon(true);
    emulator.start();
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
    midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
    game = midlet.game;
    // Stops waiting on an error too, so a failed load fails here with its text, not after the
    // timeout.
    waitFor(() -> game.gameState == MainDisplay.STATE_TITLE || game.errorText != null);
    assertNull(game.errorText);
    // The start form comes last in loading; its OK brings the canvas back, as a player does.
    waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.menuForm);
    midlet.commandAction(midlet.okCommand, midlet.menuForm);
    waitFor(() -> game.isShown());
  }

  interface Condition {
    boolean holds();
  }

  static void waitFor(Condition condition) throws InterruptedException {
    // Each wait fails the test after 20 seconds, checking every 20 ms.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  /**
   * A new game whose level holds only the given enemies (kind, tile x, tile y) and no items;
   * returns once the hero has walked in and stands at tile (1, 2) facing down.
   */
  static Enemy[] newGameWith(int[]... enemies) throws InterruptedException {
    Enemy[] placed = new Enemy[enemies.length];
    // The level is rebuilt under the game's lock, so code that locks game never sees it half
    // built.
    synchronized (game) {
      game.newGame();
      game.enemies.removeAllElements();
      game.mapItems.removeAllElements();
      game.mapItemsDirty = true;
      for (int i = 0; i < enemies.length; i++) {
        placed[i] = new Enemy(game);
        // spawn takes (x, y, kind), while each array holds (kind, x, y).
        placed[i].spawn(enemies[i][1], enemies[i][2], enemies[i][0]);
        game.enemies.addElement(placed[i]);
      }
    }
    waitFor(() -> game.player.state == 0);
    return placed;
  }

  /** Keeps an enemy where it stands: it skips its moves for a long while. */
  static void freeze(Enemy enemy) {
    // A counter this far below zero takes a very long run of frames to get back to where the enemy
    // moves again.
    enemy.frameCounter = -1000000;
  }

  static int tileX(Enemy actor) {
    // Tiles are 16 pixels: x 40 is tile 2.
    return actor.position.x / 16;
  }

  static int tileY(Enemy actor) {
    return actor.position.y / 16;
  }

  static void press(int gameAction) {
    // The key code comes from the game action, so the test does not depend on the device's key
    // layout.
    int keyCode = game.getKeyCode(gameAction);
    game.keyPressed(keyCode);
    game.keyReleased(keyCode);
  }

  static void pressFire() {
    press(Canvas.FIRE);
  }
}
