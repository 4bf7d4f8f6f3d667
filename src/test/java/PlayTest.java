/*
 * Drives the running game through its canvas and checks hero and enemy movement, tile occupancy,
 * pausing, region drawing and sound state. Most tests call newGameWith from the base class, which
 * empties the level and places only the listed enemies. They then either press keys and poll with
 * waitFor, or hold the lock on game while they change and read its fields, so any code
 * synchronized on that object cannot run between those steps. The image and sound tests call the
 * drawing helper and the sound loader directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import org.junit.Test;

public class PlayTest extends GameTestBase {
  @Test
  public void startingFromTheTitleBuildsLevelOne() throws Exception {
    // Holding the lock while the state is set and fire is pressed stops code synchronized on game
    // from acting on the title state in between; the asserts below expect the level to be built
    // when pressFire returns.
    synchronized (game) {
      game.gameState = MainDisplay.STATE_TITLE;
      pressFire();
    }
    assertEquals(MainDisplay.STATE_PLAY, game.gameState);
    // Row 0 of levelBytes is level one: entries 0 to 2 count the enemies of each kind, 3 the
    // bombs, 4 the items. With the generated table the row is 2, 0, 0, 6, 3: two enemies, six
    // bombs and three items.
    byte[] counts = game.gameData.levelBytes[0];
    assertEquals(counts[0] + counts[1] + counts[2], game.enemies.size());
    assertEquals(counts[4], game.mapItems.size());
    assertEquals(counts[3], game.bombsLeft);
    assertEquals(3, game.player.kind);
    waitFor(() -> !game.mapItemsDirty);
  }

  @Test
  public void heroTurnsAtAWallAndATapStepsOnce() throws Exception {
    // The lone enemy sits far off at tile (9, 11) so it cannot block the hero. Positions are tiles
    // times 16, so tile (1, 2) is pixel (16, 32).
    newGameWith(new int[] { 0, 9, 11 });
    assertEquals(16, game.player.position.x);
    assertEquals(32, game.player.position.y);
    press(Canvas.RIGHT);
    waitFor(() -> game.player.face == Enemy.DIR_EAST && game.player.state == 0);
    // The pause gives any unwanted step time to show before x is checked.
    Thread.sleep(400);
    // Tile (2, 2) is a wall: he turned but did not move.
    assertEquals(16, game.player.position.x);
    // He now faces east, so the first DOWN only turns him; the second steps one tile, to y 48.
    press(Canvas.DOWN);
    waitFor(() -> game.player.face == Enemy.DIR_DOWN && game.player.state == 0);
    press(Canvas.DOWN);
    waitFor(() -> game.player.position.y == 48 && game.player.state == 0);
    // Waiting again proves one tap moved him exactly one tile and no further.
    Thread.sleep(400);
    assertEquals(48, game.player.position.y);
    assertEquals(16, game.player.position.x);
  }

  @Test
  public void aHunterClosesInAndAFleerMovesAway() throws Exception {
    // The kind-1 enemy starts at (1, 6), below the hero at (1, 2), and counts as closing in once
    // its tile row is under 5. The kind-2 enemy starts at (4, 3), where x plus y is 7 tiles, and
    // counts as moving away once that pixel sum passes 7 * 16 = 112.
    Enemy[] enemies = newGameWith(new int[] { 1, 1, 6 }, new int[] { 2, 4, 3 });
    Enemy hunter = enemies[0];
    Enemy fleer = enemies[1];
    waitFor(() -> tileY(hunter) < 5 && fleer.position.x + fleer.position.y > 7 * 16);
    assertEquals(11, hunter.state);
    assertEquals(9, fleer.state);
  }

  @Test
  public void twoEnemiesAreNotPlacedOnOneTile() throws Exception {
    // Both enemies stand in column 5, two tiles apart, with tile (5, 7) free between them.
    Enemy[] enemies = newGameWith(new int[] { 0, 5, 6 }, new int[] { 0, 5, 8 });
    synchronized (game) {
      enemies[0].face = Enemy.DIR_DOWN;
      assertTrue(game.canMoveActor(enemies[0]));
      // canMoveActor leaves the tile it tested in the static drawPos: one row below (5, 6) is y 7
      // * 16 = 112.
      assertEquals(7 * 16, MainDisplay.drawPos.y);
      assertTrue(game.canPlaceActor(enemies[0]));
      // canPlaceActor also looks at where other actors are heading. Once the second enemy's endPos
      // is (5, 7), the first may not go there, even though the second still stands on (5, 8).
      enemies[1].endPos.setXY(5 * 16, 7 * 16);
      assertFalse(game.canPlaceActor(enemies[0]));
      // Tile (6, 6) is a wall.
      enemies[0].face = Enemy.DIR_EAST;
      assertFalse(game.canMoveActor(enemies[0]));
    }
  }

  @Test
  public void pauseStopsPlayAndFireResumes() throws Exception {
    newGameWith(new int[] { 0, 9, 11 });
    game.hideNotify();
    assertTrue(game.paused);
    assertEquals(MainDisplay.STATE_PAUSE, game.gameState);
    // gameTimer must not advance while paused; 300 ms is enough for it to move if play were
    // running.
    long timer = game.gameTimer;
    Thread.sleep(300);
    assertEquals(timer, game.gameTimer);
    pressFire();
    assertFalse(game.paused);
    waitFor(() -> game.gameTimer > timer);
    game.hideNotify();
    // Key code -7 pressed while paused leads back to the title.
    game.keyPressed(-7);
    assertEquals(MainDisplay.STATE_TITLE, game.gameState);
  }

  @Test
  public void aRegionTurnedHalfRoundOrFlippedShowsItsOwnCell() {
    // A sheet of four 2x2 cells; the region is the bottom-right one.
    int[] colours = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xff808000 };
    int[] sheet = new int[16];
    for (int i = 0; i < sheet.length; i++) {
      // Sheet pixel i sits at row i / 4, column i % 4, so its cell is (i / 8) * 2 + (i % 4) / 2.
      // For i = 15 that is 1 * 2 + 1 = 3, the bottom-right cell.
      sheet[i] = colours[i / 8 * 2 + i % 4 / 2];
    }
    MyImage cell = MyImage.create(Image.createRGBImage(sheet, 4, 4, true), 2, 2, 2, 2);
    // However the region is turned or flipped, all four of its pixels are colour 3. A pixel of any
    // other colour at (0, 0) would mean the drawing read a neighbouring cell.
    for (int rotation : new int[] { 180, DirectGraphics.FLIP_VERTICAL }) {
      Image target = Image.createImage(2, 2);
      cell.setRotation(rotation);
      cell.drawAt(target.getGraphics(), new Vec4());
      int[] pixel = new int[1];
      target.getRGB(pixel, 0, 1, 0, 0, 1, 1);
      assertEquals(colours[3], pixel[0]);
    }
  }

  @Test
  public void stoppingAllSoundsLeavesThePlayerStopped() throws Exception {
    // player is private in SoundDataLoader, so it is read by reflection.
    Field player = SoundDataLoader.class.getDeclaredField("player");
    player.setAccessible(true);
    synchronized (game) {
      game.gameData.playBgm();
      game.gameData.stopAll();
      // The Sound class reports 1 once stop has been called.
      assertEquals(1, ((Sound) player.get(game.gameData)).getState());
    }
  }
}
