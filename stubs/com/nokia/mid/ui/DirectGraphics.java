package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the member the
 * game calls. It draws for real through MIDP 2.0 Graphics.drawRegion.
 */
public class DirectGraphics {
  public static final int FLIP_HORIZONTAL = 8192;
  public static final int FLIP_VERTICAL = 16384;

  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  /** Draws img turned by manipulation: rotations turn counter-clockwise, 8192 and 16384 flip. */
  public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
    graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
  }

  static int transform(int manipulation) {
    boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
    boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
    int quarter = (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) / 90;
    // The flip comes first; a vertical flip is a horizontal one turned half round.
    if (flipV) {
      quarter += 2;
    }
    // Sprite turns clockwise, so a counter-clockwise quarter turn is Sprite's 270.
    int[] turns = flipH != flipV
        ? new int[] { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90 }
        : new int[] { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
    return turns[quarter % 4];
  }
}
