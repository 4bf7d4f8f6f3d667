/*
 * Checks what loading leaves behind and how MainMidlet.readPack handles cut or fragmented input.
 * The first two tests inspect the state built by the base class's start-up. The last two feed
 * readPack the raw bytes from loadRawData(100), once cut short and once handed out three bytes a
 * read, and register the images under new names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends GameTestBase {
  @Test
  public void loadingEndsOnTheTitleWithPackImagesDecoded() {
    assertEquals(100, game.loadProgress);
    // There are six levels, matching the six rows of level counts in the data table.
    assertEquals(6, game.gameData.levelBytes.length);
    // The first and a later image of the sprite pack, and the second of the tile pack.
    Image first = midlet.loadImage("jz", 0);
    assertEquals(64, first.getWidth());
    assertEquals(16, first.getHeight());
    Image last = midlet.loadImage("mark", 0);
    assertEquals(16, last.getWidth());
    assertEquals(80, midlet.loadImage("sz", 0).getWidth());
    // The digit strip is 80 pixels wide and holds ten digits, so each is 8 wide.
    assertEquals(8, midlet.digitWidth);
    assertNotNull(midlet.loadImage("floor", 1));
    assertEquals(176, game.titleImage.getWidth());
  }

  @Test
  public void startFormOkBringsTheCanvasBackWithTheFourFrameAnimation() throws Exception {
    assertSame(game, Display.getDisplay(midlet).getCurrent());
    assertEquals(MainDisplay.STATE_TITLE, game.gameState);
    assertEquals(4, game.frameSequence.getCount());
    assertEquals(16, game.frameSequence.getFirstWidth());
    int index = game.frameSequence.getCurrentIndex();
    // Waiting for the frame index to change shows the animation is running, not just set up.
    waitFor(() -> game.frameSequence.getCurrentIndex() != index);
  }

  @Test
  public void aPackCutShortFailsWithAnErrorMessage() throws Exception {
    byte[] data = midlet.loadRawData(100);
    // Cut inside the pack's two leading ints, so readPack's own catch ends it.
    byte[] cut = new byte[6];
    System.arraycopy(data, 0, cut, 0, cut.length);
    // Clearing the message first means any text found afterwards came from this call.
    midlet.errorMessage = "";
    String[] names = { "cut0", "cut1" };
    assertFalse(midlet.readPack(new DataInputStream(new ByteArrayInputStream(cut)), names, 3, MainDisplay.packLengths[1], true));
    assertTrue(midlet.errorMessage.length() > 0);
  }

  @Test
  public void dataDeliveredInSmallPiecesIsReadWhole() throws Exception {
    String[] names = { "piece0", "piece1" };
    // Each read returns at most three bytes, so the pack only comes out right if readPack keeps
    // reading until every buffer is full. Its second image, registered under piece1, is 16 wide.
    assertTrue(midlet.readPack(inPieces(midlet.loadRawData(100)), names, 3, MainDisplay.packLengths[1], true));
    assertEquals(16, midlet.loadImage("piece1", 3).getWidth());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (String text : new String[] { "first", "second" }) {
      // A string is stored as a short byte count, two per char, followed by its UTF-16 chars.
      out.writeShort(text.length() * 2);
      out.writeChars(text);
    }
    DataInputStream in = inPieces(bytes.toByteArray());
    assertEquals("first", game.gameData.readString(in));
    assertEquals("second", game.gameData.readString(in));
  }

  /** A stream that hands out at most three bytes a read. */
  static DataInputStream inPieces(byte[] data) {
    return new DataInputStream(new ByteArrayInputStream(data) {
      public synchronized int read(byte[] buffer, int offset, int length) {
        // Capping every bulk read at three bytes makes any reader that expects one read to fill
        // its buffer come up short.
        return super.read(buffer, offset, Math.min(length, 3));
      }
    });
  }
}
