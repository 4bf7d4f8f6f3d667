import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per test class in headless MicroEmulator (each class has its own
 * JVM) and waits until it has loaded and reached the title.
 */
public abstract class GameTestBase {
  static MainMidlet midlet;
  static MainDisplay game;
  static String[] extraArguments = {};

  @BeforeClass
  public static void startMidlet() throws Exception {
    if (midlet != null) {
      return;
    }
    final String[] arguments = new String[extraArguments.length + 3];
    System.arraycopy(extraArguments, 0, arguments, 0, extraArguments.length);
    arguments[extraArguments.length] = "--appclassloader";
    arguments[extraArguments.length + 1] = "system";
    arguments[extraArguments.length + 2] = "MainMidlet";
    Thread emulator = new Thread(() -> Headless.main(arguments));
    emulator.setDaemon(true);
    emulator.start();
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MainMidlet);
    midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
    game = midlet.game;
    waitFor(() -> game.gameState == MainDisplay.STATE_TITLE || game.errorText != null);
    assertNull(game.errorText);
  }

  interface Condition {
    boolean holds();
  }

  static void waitFor(Condition condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  static void press(int gameAction) {
    int keyCode = game.getKeyCode(gameAction);
    game.keyPressed(keyCode);
    game.keyReleased(keyCode);
  }

  static void pressFire() {
    press(Canvas.FIRE);
  }
}
