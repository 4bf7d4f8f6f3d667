/*
 * JUnit tests that drive a running game through the GameTestBase helpers, pressing keys and
 * waiting on game fields. They cover the bomb blast and walls, a bomb asked for during a step, the
 * extra hit a kind-2 enemy takes, the hero being caught, the three traps, and the path from a
 * cleared level to the next level or to game over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BombTest extends GameTestBase {
  @Test
  public void aBlastKillsTheEnemyInLineAndNotOneBehindAWall() throws Exception {
    // Both enemies are frozen, so only the blast changes them.
    Enemy[] enemies = newGameWith(new int[] { 0, 1, 4 }, new int[] { 0, 3, 2 });
    freeze(enemies[0]);
    freeze(enemies[1]);
    int bombs = game.bombsLeft;
    // The hero stands at (1, 2) facing down; the enemy two tiles down is in the blast.
    pressFire();
    waitFor(() -> enemies[0].isDone());
    assertEquals(1, game.killCounts[0]);
    // One kind-0 kill gives killCounts[0] * params[5][0] = 100.
    assertEquals(100, game.score);
    assertEquals(bombs - 1, game.bombsLeft);
    enemies[0].frameCounter = 0;
    waitFor(() -> !game.enemies.contains(enemies[0]));
    // Facing east, tile (2, 2) is a wall, and the enemy behind it is safe.
    press(Canvas.RIGHT);
    waitFor(() -> game.player.face == Enemy.DIR_EAST && game.player.state == 0);
    pressFire();
    // The bomb count still drops when a wall stops the blast, and the score staying at 100 shows
    // there was no kill.
    waitFor(() -> game.bombsLeft == bombs - 2 && game.player.state == 0);
    assertFalse(enemies[1].isDone());
    assertEquals(100, game.score);
  }

  @Test
  public void aBombAskedForWhileWalkingIsPlacedOnArrival() throws Exception {
    Enemy enemy = newGameWith(new int[] { 0, 9, 11 })[0];
    freeze(enemy);
    int bombs = game.bombsLeft;
    // settings is static and shared by every test, so the old value is put back in finally.
    short wait = MainDisplay.settings.params[0][3];
    MainDisplay.settings.params[0][3] = 2;
    try {
      // Both keys go in under the game lock, so a single tick sees the walk and the bomb together.
      synchronized (game) {
        press(Canvas.DOWN);
        pressFire();
      }
      waitFor(() -> game.bombsLeft == bombs - 1);
      // 48 is tile row 3 at 16 pixels, so the bomb was placed only once the step had ended.
      assertEquals(48, game.player.position.y);
    } finally {
      MainDisplay.settings.params[0][3] = wait;
    }
  }

  @Test
  public void aKindTwoEnemySurvivesItsFirstHit() throws Exception {
    Enemy enemy = newGameWith(new int[] { 2, 1, 4 })[0];
    freeze(enemy);
    pressFire();
    // A cooldown above zero marks the first hit, without a kill.
    waitFor(() -> enemy.cooldown > 0);
    assertFalse(enemy.isDone());
    // Once it stops blinking, the second hit kills it.
    enemy.cooldown = 0;
    pressFire();
    waitFor(() -> enemy.isDone());
    // A kind-2 kill scores killCounts[2] * params[5][2] = 300.
    assertEquals(300, game.score);
  }

  @Test
  public void beingCaughtEndsTheGame() throws Exception {
    // This kind-1 enemy is not frozen; killCounts[3] counts the hero's death.
    newGameWith(new int[] { 1, 1, 4 });
    waitFor(() -> game.gameState == MainDisplay.STATE_GAME_OVER);
    assertEquals(1, game.deadPositions.size());
    assertEquals(1, game.killCounts[3]);
  }

  @Test
  public void trapsSinkHoldAndSlow() throws Exception {
    // Each enemy array is kind, tile x and tile y: the hole, net and mud items below sit on the
    // tiles of enemies 0, 1 and 2.
    Enemy[] enemies = newGameWith(new int[] { 0, 9, 11 }, new int[] { 0, 9, 9 }, new int[] { 0, 7, 11 });
    byte[] net = { 9, 9, 3, 0 };
    byte[] mud = { 7, 11, 4, 0 };
    synchronized (game) {
      game.mapItems.addElement(new byte[] { 9, 11, 2, 0 });
      game.mapItems.addElement(net);
      game.mapItems.addElement(mud);
    }
    // The hole gives state 13, the net gives state 12, and both the net and the mud end with
    // status 2.
    waitFor(() -> enemies[0].state == 13 && enemies[1].state == 12 && mud[3] == 2);
    assertEquals(2, net[3]);
    // Mud leaves the walker at speed 1.
    assertEquals(1, enemies[2].speed);
    // The sunk enemy leaves the list, and the held one returns to state 1.
    waitFor(() -> !game.enemies.contains(enemies[0]) && enemies[1].state == 1);
    // The hero steps down into a hole.
    synchronized (game) {
      game.mapItems.addElement(new byte[] { 1, 3, 2, 0 });
    }
    press(Canvas.DOWN);
    waitFor(() -> game.player.state == 13);
    waitFor(() -> game.gameState == MainDisplay.STATE_GAME_OVER);
  }

  @Test
  public void aClearedLevelLeadsToTheNextAndTheLastEndsTheGame() throws Exception {
    newGameWith(new int[] { 0, 9, 11 });
    synchronized (game) {
      // Emptying the list under the lock lets the next tick find no enemies and clear the level.
      game.enemies.removeAllElements();
    }
    waitFor(() -> game.gameState == MainDisplay.STATE_CLEAR);
    pressFire();
    assertEquals(MainDisplay.STATE_PLAY, game.gameState);
    assertEquals(1, game.level);
    byte[] counts = game.gameData.levelBytes[1];
    // The new level holds exactly its three kind counts of enemies, and counts[3] bombs.
    assertEquals(counts[0] + counts[1] + counts[2], game.enemies.size());
    assertEquals(counts[3], game.bombsLeft);
    // No bombs left while enemies remain ends the game.
    synchronized (game) {
      game.bombsLeft = 0;
    }
    waitFor(() -> game.gameState == MainDisplay.STATE_GAME_OVER);
    synchronized (game) {
      // On the last level, level + 1 reaches levelBytes.length, so the next clear ends the game.
      game.level = game.gameData.levelBytes.length - 1;
      game.startLevel();
      game.enemies.removeAllElements();
    }
    waitFor(() -> game.gameState == MainDisplay.STATE_CLEAR);
    pressFire();
    assertEquals(MainDisplay.STATE_GAME_OVER, game.gameState);
  }
}
