import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Makes the game's data files: /t.res (the tables SoundDataLoader.loadResources reads, in its
 * order and sizes) and the image packs raw/aa0, raw/wall and raw/title (as MainMidlet.readPack
 * reads them). The art is placeholder: solid cells, one colour per kind, with a darker band on the
 * side a sprite faces (drawn facing up).
 * Run: java tools/MakeData.java src/main/resources
 * It prints each pack's chunk lengths, which MainDisplay.packLengths must hold.
 */
public class MakeData {
  /**
   * Cell side in pixels; the tests divide positions by 16 to get tiles.
   */
  static final int CELL = 16;

  public static void main(String[] args) throws IOException {
    String dir = args.length > 0 ? args[0] : "src/main/resources";
    write(dir + "/t.res", tables());
    // The pack stores no names, so reordering these shifts which image each index gives.
    write(dir + "/raw/aa0", pack("aa0", new int[][][] {
        strip(4, 0xffd020, 1),            // jz: the title animation, its band going round
        digits(),                          // sz: digits in cell order 1..9,0
        strip(4, 0x3070ff, 0),            // hero
        strip(4, 0xe03030, 0),            // enemy kind 0
        strip(4, 0xb040e0, 0),            // enemy kind 1
        strip(4, 0x30c040, 0),            // enemy kind 2
        shades(4, 0xffa000),              // explosion
        shades(4, 0x404040),              // fuse
        strip(1, 0x808080, 0),            // death image
        shades(4, 0xf0f0f0),              // death effect
        strip(1, 0x806040, 0),            // remains
        cells(new int[] { 0x207020, 0x40a040, 0x000000, 0xa0a0a0, 0x604020 }), // items
        strip(1, 0xff0000, 0) }));        // marker
    // Band -1: the floor cell has no darker edge.
    write(dir + "/raw/wall", pack("wall", new int[][][] { strip(1, 0x909090, 0), strip(1, 0x302820, -1) }));
    write(dir + "/raw/title", pack("title", new int[][][] { title() }));
  }

  static void write(String path, byte[] data) throws IOException {
    try (FileOutputStream out = new FileOutputStream(path)) {
      out.write(data);
    }
    System.out.println(path + ": " + data.length + " bytes");
  }

  // ---- t.res ----

  static DataOutputStream out;

  static byte[] tables() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    out = new DataOutputStream(bytes);
    // "\\n" is stored as the two characters backslash and n, not a line break.
    strings(8, 1, "方向键移动，按5键或确定键在面前放置炸弹。",
        "炸光迷宫里的敌人即可过关。陷阱：洞、网和泥潭。小心别被抓住！",
        "迷宫炸弹 1.0\\n放炸弹，躲敌人。",
        "游戏说明", "新纪录", "姓名", "正在连接排行榜……", "网络连接错误");
    strings(2, 6, "开始游戏", "排行榜", "帮助", "关于", "退出", "",
        "暂停", "游戏结束", "过关", "载入中", "本地前五名", "");
    strings(4, 2, "确定", "提交");                    // names
    // A call without values still writes rows x count empty entries, keeping every later table at
    // its offset.
    strings(2, 7);                                      // hints
    strings(4, 2, "帮助", "关于");                    // captions
    strings(6, 1);                                      // strings
    bytes(6, 4);                                        // frameBytes
    bytes(9, 5);                                        // animBytes
    bytes(6, 8);                                        // tileBytes
    shorts(4, 6);                                       // pointShorts
    // Six levels of five bytes: enemies of kinds 0, 1, 2, then bombs and items; level 1 has 2
    // kind-0 enemies, 6 bombs, 3 items.
    bytes(6, 5, 2, 0, 0, 6, 3,  2, 1, 0, 7, 4,  2, 1, 1, 8, 5,
        3, 1, 1, 8, 6,  3, 2, 1, 9, 6,  3, 2, 2, 10, 8); // levelBytes: kinds 0-2, bombs, items
    strings(10, 1);                                     // tips
    shorts(6, 5);                                       // timingShorts
    bytes(1, 9);                                        // headerBytes
    bytes(2, 4);                                        // sequenceBytes
    for (int i = 0; i < 27; i++) {
      out.writeInt(0);                                  // intTable
    }
    shorts(6, 6,                                        // sceneShorts: Settings.params
        0, 0, 16, 0, 3, 4,
        20, 2, 0, 4, 12, 20,
        64, 96, 64, 2, 0, 45,
        30, 12, 12, 30, 40, 50,
        0, 0, 0, 2, 12, 2,
        100, 200, 300, 0, 0, 0);
    bytes(2, 6);                                        // mapBytes: trap marker offsets
    // 16 and -16 are one cell in pixels.
    bytes(8, 6,                                         // spriteBytes: face offsets, column 4 the fuse
        0, 0, 0, 0, 0, 0,  0, 0, 0, 0, 16, 0,
        0, 0, 0, 0, -16, 0,  0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0,  0, 0, 0, 0, -16, 0,
        0, 0, 0, 0, 16, 0,  0, 0, 0, 0, 0, 0);
    bytes(4, 4);                                        // paletteBytes
    bytes(2, 4, 1, 0, 1, 0,  2, 2, 2, 4);              // stateBytes: move delays, speeds
    shorts(3, 5);                                       // frameOffsets
    bytes(9, 5);                                        // flagBytes
    return bytes.toByteArray();
  }

  /** A string is a short byte count, then UTF-16 chars. */
  static void strings(int rows, int count, String... values) throws IOException {
    // Missing values are written as empty strings; values past rows x count are dropped.
    for (int i = 0; i < rows * count; i++) {
      String s = i < values.length ? values[i] : "";
      // Byte count is chars x 2: "新纪录" gives 6.
      out.writeShort(s.length() * 2);
      out.writeChars(s);
    }
  }

  static void bytes(int rows, int count, int... values) throws IOException {
    for (int i = 0; i < rows * count; i++) {
      // writeByte keeps the low 8 bits, so -16 is stored as 0xF0.
      out.writeByte(i < values.length ? values[i] : 0);
    }
  }

  static void shorts(int rows, int count, int... values) throws IOException {
    for (int i = 0; i < rows * count; i++) {
      out.writeShort(i < values.length ? values[i] : 0);
    }
  }

  // ---- images, as int[row][column] ARGB ----

  static int darker(int rgb) {
    // Halves each channel; the mask drops the bit each channel takes from the one above: 0xffd020
    // gives 0x7f6810.
    return (rgb >> 1) & 0x7f7f7f;
  }

  /** Cells of one colour with a darker band on the facing side (band -1: none, 1: going round). */
  static int[][] strip(int count, int rgb, int band) {
    int[][] img = new int[CELL][CELL * count];
    for (int c = 0; c < count; c++) {
      for (int y = 0; y < CELL; y++) {
        for (int x = 0; x < CELL; x++) {
          // With band 1, cell c's band goes on side c: top, left, bottom, right for cells 0 to 3.
          int side = band == 1 ? c : 0;
          boolean edge = band >= 0 && new boolean[] { y < 4, x < 4, y >= CELL - 4, x >= CELL - 4 }[side];
          // A lighter foot that moves from cell to cell, so walking shows.
          boolean foot = band == 0 && count > 1 && y >= 10 && y < 13 && x >= 3 + c * 3 && x < 6 + c * 3;
          // The band wins over the foot; the foot lightens by OR-ing 0x606060.
          img[y][c * CELL + x] = 0xff000000 | (edge ? darker(rgb) : foot ? rgb | 0x606060 : rgb);
        }
      }
    }
    return img;
  }

  /** Cells that shrink from full to a small square. */
  static int[][] shades(int count, int rgb) {
    int[][] img = new int[CELL][CELL * count];
    for (int c = 0; c < count; c++) {
      // Margins of 0, 2, 4, 6 give squares of 16, 12, 8 and 4 pixels; the rest stays 0, fully
      // transparent.
      int margin = c * 2;
      for (int y = margin; y < CELL - margin; y++) {
        for (int x = margin; x < CELL - margin; x++) {
          img[y][c * CELL + x] = 0xff000000 | rgb;
        }
      }
    }
    return img;
  }

  static int[][] cells(int[] colours) {
    int[][] img = new int[CELL][CELL * colours.length];
    for (int c = 0; c < colours.length; c++) {
      for (int y = 0; y < CELL; y++) {
        for (int x = 0; x < CELL; x++) {
          img[y][c * CELL + x] = 0xff000000 | colours[c];
        }
      }
    }
    return img;
  }

  /** Ten 8x10 cells, digits 1..9 then 0, drawn from a 3x5 font at twice its size. */
  static int[][] digits() {
    String[] font = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
        "101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
        "111101111001111" };
    // 10 rows by 80 columns; each glyph is 6 pixels wide from column 1 of its 8-pixel cell, and
    // unset pixels stay transparent.
    int[][] img = new int[10][80];
    for (int cell = 0; cell < 10; cell++) {
      // Cell c takes font entry (c + 1) % 10: cell 0 entry 1, cell 9 entry 0.
      String glyph = font[(cell + 1) % 10];
      for (int y = 0; y < 10; y++) {
        for (int x = 0; x < 6; x++) {
          // Halving y and x draws each font pixel as a 2 x 2 block; a glyph row is 3 characters.
          if (glyph.charAt((y / 2) * 3 + x / 2) == '1') {
            img[y][cell * 8 + 1 + x] = 0xffffffff;
          }
        }
      }
    }
    return img;
  }

  static int[][] title() {
    int[][] img = new int[220][176];
    for (int y = 0; y < 220; y++) {
      for (int x = 0; x < 176; x++) {
        boolean brick = (y / 16 + x / 16) % 2 == 0 && y < 80;
        // Bricks only in the top 80 rows; below, each 20 rows add 0x040404, so row 219 is
        // 0x485878.
        img[y][x] = 0xff000000 | (brick ? 0x909090 : 0x203050 + (y / 20) * 0x040404);
      }
    }
    return img;
  }

  // ---- PNG and packs ----

  static byte[] chunk(String type, byte[] data) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream chunk = new DataOutputStream(bytes);
    chunk.writeInt(data.length);
    chunk.writeBytes(type);
    chunk.write(data);
    CRC32 crc = new CRC32();
    // The CRC covers the type and data but not the length, as PNG requires.
    crc.update(bytes.toByteArray(), 4, 4 + data.length);
    // The cast keeps the 32-bit CRC's bits unchanged.
    chunk.writeInt((int) crc.getValue());
    return bytes.toByteArray();
  }

  static byte[] ihdr(int width, int height) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    data.writeInt(width);
    data.writeInt(height);
    // Bit depth 8, colour type 6, then compression, filter and interlace methods 0.
    data.write(new byte[] { 8, 6, 0, 0, 0 }); // 8-bit RGBA
    return chunk("IHDR", bytes.toByteArray());
  }

  static byte[] idat(int[][] img) throws IOException {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    for (int[] row : img) {
      // Every scanline starts with filter type 0, none.
      raw.write(0);
      for (int argb : row) {
        // write keeps the low 8 bits, so the shifts pick R, G, B, then alpha last as PNG stores
        // it.
        raw.write(argb >> 16);
        raw.write(argb >> 8);
        raw.write(argb);
        raw.write(argb >>> 24);
      }
    }
    Deflater deflater = new Deflater(9);
    deflater.setInput(raw.toByteArray());
    deflater.finish();
    byte[] buffer = new byte[65536];
    int n = deflater.deflate(buffer);
    byte[] packed = new byte[n];
    System.arraycopy(buffer, 0, packed, 0, n);
    return chunk("IDAT", packed);
  }

  /**
   * int data length, int header length 33, then the first PNG's signature, IHDR and chunks up to
   * IEND; each further image as its IHDR CRC, width and height, then its chunks up to IEND.
   */
  static byte[] pack(String name, int[][][] images) throws IOException {
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    StringBuilder lengths = new StringBuilder();
    for (int i = 0; i < images.length; i++) {
      int[][] img = images[i];
      byte[] header = ihdr(img[0].length, img.length);
      if (i == 0) {
        data.write(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 });
        // Signature 8 plus IHDR 25 (length 4, type 4, data 13, CRC 4) makes the header length 33.
        data.write(header);
      } else {
        // Later images keep only the IHDR CRC (offset 21) and width and height (offset 8); the
        // rest of IHDR matches the first.
        data.write(header, 21, 4);
        data.write(header, 8, 8);
      }
      byte[] chunks = idat(img);
      data.write(chunks);
      // Each printed length counts only the image's chunks, not its 12 header bytes.
      lengths.append(i > 0 ? ", " : "").append(chunks.length);
    }
    System.out.println(name + " lengths: { " + lengths + " }");
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream head = new DataOutputStream(file);
    // Counts every byte after the two ints, the 33-byte header included.
    head.writeInt(data.size());
    head.writeInt(33);
    data.writeTo(file);
    return file.toByteArray();
  }
}
