/*
 * Loads a game's packed data from one resource stream into typed tables, and plays short built-in
 * tone sounds through a single Nokia Sound player. loadResources calls the table readers in a
 * fixed order. Each reader pulls its values straight from the shared DataInputStream, adds a
 * weight to loadedWeight and calls updateProgress, which pushes a rising value to the game's
 * loading screen only while loading is set. The sound methods share the player, priority and
 * soundMode fields: playSound reuses or replaces the player, loopPlayback restarts a stopped sound
 * whose mode is 0, and setPaused and stopAll halt it.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class SoundDataLoader {

   public SoundDataLoader() {
      // totalWeight is the divisor for load progress; it should equal the weight of everything
      // loadResources reads, or progress will not end near 65.
      this.totalWeight = 2054;
      this.loadedWeight = 0;
      this.loading = false;
      this.ready = true;
      this.player = null;
      this.priority = 0;
      this.soundMode = 0;
   }

   /**
    * The stream carries no tags or counts between tables, so the call order and the rows and count
    * arguments here must match the resource layout byte for byte. Reordering or resizing one call
    * shifts every later table. loading is set first so that each reader's progress updates reach
    * the screen.
    */
   public final void loadResources(String resourcePath) throws IOException {
      this.loading = true;
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(resourcePath));
      this.dialogs = this.readStringTable(stream, 850, 8, 1);
      this.texts = this.readStringTable(stream, 66, 2, 6);
      this.names = this.readStringTable(stream, 40, 4, 2);
      this.hints = this.readStringTable(stream, 88, 2, 7);
      this.captions = this.readStringTable(stream, 90, 4, 2);
      this.strings = this.readStringTable(stream, 114, 6, 1);
      this.frameBytes = this.readByteTable(stream, 24, 6, 4);
      this.animBytes = this.readByteTable(stream, 45, 9, 5);
      this.tileBytes = this.readByteTable(stream, 48, 6, 8);
      this.pointShorts = this.readShortTable(stream, 48, 4, 6);
      this.levelBytes = this.readByteTable(stream, 30, 6, 5);
      this.tips = this.readStringTable(stream, 308, 10, 1);
      this.timingShorts = this.readShortTable(stream, 60, 6, 5);
      this.headerBytes = this.readBytes(stream, 9, 1, 9);
      this.sequenceBytes = this.readByteTable(stream, 8, 2, 4);
      this.intTable = this.readIntTable(stream, 108, 9, 3);
      this.sceneShorts = this.readShortTable(stream, 72, 6, 6);
      this.mapBytes = this.readByteTable(stream, 12, 2, 6);
      this.spriteBytes = this.readByteTable(stream, 48, 8, 6);
      this.paletteBytes = this.readByteTable(stream, 16, 4, 4);
      this.stateBytes = this.readByteTable(stream, 8, 2, 4);
      this.frameOffsets = this.readShortTable(stream, 30, 3, 5);
      this.flagBytes = this.readByteTable(stream, 45, 9, 5);
      stream.close();
      System.out.println("ENDOKOK!");

      // Logs the first value of 7 of the 9 rows that were read into intTable above.
      for(int i = 0; i < 7; ++i) {
         System.out.println("KKK:" + this.intTable[i][0]);
      }

      // Once loading is cleared, any later reader call no longer moves the progress bar.
      this.loading = false;
   }

   /**
    * rows is ignored here; only count values are read. weight is added to loadedWeight afterwards
    * to advance the load bar.
    */
   public final byte[] readBytes(DataInputStream stream, int weight, int rows, int count) throws IOException {
      byte[] values = new byte[count];

      for(int index = 0; index < count; ++index) {
         values[index] = stream.readByte();
      }

      this.loadedWeight += weight;
      this.updateProgress();
      return values;
   }

   /**
    * Fills a rows-by-count table row by row, so the stream must hold rows*count bytes in row-major
    * order; for example, the paletteBytes call with 4 rows and 4 columns consumes 16 bytes. weight
    * is charged once, after the whole table is read.
    */
   public final byte[][] readByteTable(DataInputStream stream, int weight, int rows, int count) throws IOException {
      byte[][] values = new byte[rows][count];

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < count; ++col) {
            values[row][col] = stream.readByte();
         }
      }

      this.loadedWeight += weight;
      this.updateProgress();
      return values;
   }

   /**
    * Reads count big-endian 4-byte ints and ignores rows, like readBytes; the weight is added once
    * for the whole array, not once per value.
    */
   public final int[] readInts(DataInputStream stream, int weight, int rows, int count) throws IOException {
      int[] values = new int[count];

      for(int index = 0; index < count; ++index) {
         values[index] = stream.readInt();
      }

      this.loadedWeight += weight;
      this.updateProgress();
      return values;
   }

   /**
    * Uses the same row-major layout as readByteTable with 4-byte ints: the intTable call with 9
    * rows and 3 columns consumes 108 bytes.
    */
   public final int[][] readIntTable(DataInputStream stream, int weight, int rows, int count) throws IOException {
      int[][] values = new int[rows][count];

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < count; ++col) {
            values[row][col] = stream.readInt();
         }
      }

      this.loadedWeight += weight;
      this.updateProgress();
      return values;
   }

   /**
    * Reads count 2-byte shorts; rows is ignored.
    */
   public final short[] readShorts(DataInputStream stream, int weight, int rows, int count) throws IOException {
      short[] values = new short[count];

      for(int index = 0; index < count; ++index) {
         values[index] = stream.readShort();
      }

      this.loadedWeight += weight;
      this.updateProgress();
      return values;
   }

   /**
    * Reads two bytes per value in row-major order; the frameOffsets call with 3 rows and 5 columns
    * reads 30 bytes.
    */
   public final short[][] readShortTable(DataInputStream stream, int weight, int rows, int count) throws IOException {
      short[][] values = new short[rows][count];

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < count; ++col) {
            values[row][col] = stream.readShort();
         }
      }

      this.loadedWeight += weight;
      this.updateProgress();
      return values;
   }

   // Doc 1 chuoi: short chieu dai (so byte) roi cac char, decode \\n.
   public final String readString(DataInputStream stream) throws IOException {
      // The length counts bytes, not chars. An odd length leaves its last byte unread from the
      // inner stream, zero gives an empty string, and a negative length fails when the array is
      // created.
      short byteLength = stream.readShort();
      byte[] bytes = new byte[byteLength];
      stream.readFully(bytes, 0, byteLength);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
      DataInputStream charStream = new DataInputStream(byteStream);
      short charCount = (short)(byteLength / 2);
      char[] chars = new char[charCount];

      for(int index = 0; index < charCount; ++index) {
         chars[index] = charStream.readChar();
         // An escape is checked only while another char remains, so a trailing backslash is kept.
         // Trace for 6 bytes holding A, backslash, n: charCount starts at 3; at index 1 the n is
         // consumed, chars[1] becomes a newline and charCount drops to 2, so the loop ends and the
         // result is A followed by a newline.
         if(chars[index] == '\\' && index < charCount - 1) {
            char escaped = charStream.readChar();
            switch(escaped) {
            case 'n':
               chars[index] = '\n';
               // Lowering charCount instead of advancing index keeps the remaining loop passes
               // equal to the chars left in the stream, and the next char is stored right after
               // the newline.
               --charCount;
               break;
            // Any other escaped char is kept together with its backslash, and index skips past it
            // so it is not examined again as the start of a new escape.
            default:
               chars[index + 1] = escaped;
               ++index;
            }
         }
      }

      charStream.close();
      byteStream.close();
      String result = String.valueOf(chars, 0, charCount);
      // Each string adds its final char count to loadedWeight, on top of the weight its table adds
      // afterwards.
      this.loadedWeight += charCount;
      this.updateProgress();
      return result;
   }

   /**
    * Reads count strings in readString's format; rows is ignored.
    */
   public final String[] readStrings(DataInputStream stream, int weight, int rows, int count) throws IOException {
      String[] values = new String[count];

      for(int index = 0; index < count; ++index) {
         values[index] = this.readString(stream);
      }

      this.loadedWeight += weight;
      this.updateProgress();
      return values;
   }

   public final String[][] readStringTable(DataInputStream stream, int weight, int rows, int count) throws IOException {
      String[][] values = new String[rows][count];

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < count; ++col) {
            values[row][col] = this.readString(stream);
         }
      }

      this.loadedWeight += weight;
      this.updateProgress();
      return values;
   }

   // Doc mang chuoi dung dinh dang UTF.
   public final String[] readUtfs(DataInputStream stream, int weight, int rows, int count) throws IOException {
      // Uses DataInputStream's modified UTF-8 with its own 2-byte length prefix, unlike
      // readString's char encoding; no escapes are decoded and rows is ignored.
      String[] values = new String[count];

      for(int index = 0; index < count; ++index) {
         values[index] = stream.readUTF();
      }

      this.loadedWeight += weight;
      this.updateProgress();
      return values;
   }

   // Doc bang chuoi dung dinh dang UTF.
   public final Object[][] readUtfTable(DataInputStream stream, int weight, int rows, int count) throws IOException {
      // The result is declared as Object[][] but holds a String[][], so callers must cast it to
      // get the Strings back.
      String[][] values = new String[rows][count];

      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < count; ++col) {
            values[row][col] = stream.readUTF();
         }
      }

      this.loadedWeight += weight;
      this.updateProgress();
      return values;
   }
   
   /* ===== Cac am thanh, du lieu la mang byte ===== */
   public final void playClick() {
      // Every wrapper passes priority 1, so any of them can replace another sound that is still
      // playing. Mode 1 marks one-shot effects that loopPlayback will not restart, while bgm and
      // death use mode 0.
      this.playSound(1, clickSound, 1);
   }

   public final void playBgm() {
      this.playSound(1, bgmSound, 0);
   }

   public final void playJump() {
      this.playSound(1, jumpSound, 1);
   }

   public final void playDeath() {
      this.playSound(1, deathSound, 0);
   }

   public final void loopPlayback() {
      System.out.println("PlayLoop");
      // Restarts only when sound is enabled in game.options[0] and the current sound was started
      // with mode 0. State 0 is Sound's playing state and 3 its uninitialized state, so only a
      // stopped, initialized sound is replayed, once per call.
      if(this.game.options[0] != 0 && this.soundMode == 0) {
         try {
            this.errorCode = 0;
            if(this.player != null) {
               if(this.player.getState() != 3 && this.player.getState() != 0) {
                  this.player.setGain(255);
                  this.player.play(1);
               }
            }
         } catch (Exception e) {
            // A failed restart resets priority so the next playSound request is not blocked.
            this.priority = 0;
         }

      }
   }

   public final void playCoin() {
      this.playSound(1, coinSound, 1);
   }

   public final void updateProgress() {
      if(this.loading) {

         // Progress runs from 5 toward 65 as loadedWeight approaches totalWeight. Example: after the
         // first dialog table (weight 850 plus the char counts of its 8 strings), 850*60/2054
         // alone gives 24, so progress is at least 29.
         short progress = (short)(5 + this.loadedWeight * 60 / this.totalWeight);
         // Progress only rises: an equal or lower value skips the repaint.
         if(progress > this.game.loadProgress) {
            this.game.loadProgress = progress;
            this.game.repaintProgress();
         }
      }
   }

   public final void stopAll() {
      this.setLocked(true);
      if(this.player != null) {
         this.player.stop();
      }

      DeviceControl.stopVibra();
   }

   /* phát âm thanh từ mảng byte */
   public final void playSound(int priority, byte[] soundData, int mode) {
      System.out.println("LLKK");
      // A zero in game.options[0] means sound is off; nothing plays and the player keeps its
      // state.
      if(this.game.options[0] == 0) {
         return;
      }
      try {
         this.errorCode = 0;
         // While the player is in state 0 (playing), only a request of equal or higher priority
         // replaces it, and the Sound object is reused through init. When there is no player or it
         // is not playing, a new Sound is built from the data with format 1.
         if(this.player != null && this.player.getState() == 0) {
            if(priority < this.priority) {
               return;
            }
            this.player.stop();
            this.player.init(soundData, 1);
         } else {
            this.player = new Sound(soundData, 1);
         }

         this.player.setGain(255);
         this.soundMode = mode;
         this.player.play(1);
         // priority is recorded only after play succeeds; an exception skips this and drops
         // priority to 0, so the next request gets through.
         this.priority = priority;
      } catch (Exception e) {
         this.priority = 0;
      }
   }

   public final void unlock() {
      this.setLocked(false);
   }

   private synchronized void setLocked(boolean locked) {
   }

   public final void setPaused(boolean paused) {
      try {
         // Resuming after game over replays the death sound instead of restoring the previous one.
         if(!paused && this.game.gameState == MainDisplay.STATE_GAME_OVER) {
            this.playDeath();
         } else {
            if(paused && this.player != null) {
               this.player.stop();
               // Marking soundMode as 1 keeps loopPlayback from resuming a sound that was stopped by
               // a pause.
               this.soundMode = 1;
            }

            // On resume this assumes a player exists; with none, setGain throws and the empty
            // catch ends the call with nothing restored. The stopped sound is not restarted here.
            if(!paused) {
               this.player.setGain(255);
               this.unlock();
            }
         }
      } catch (Exception e) {
      }

   }

   public final void pause() {
      this.setLocked(true);
      this.setPaused(true);
   }

   // Cac field quan ly resources, timing va playback.
   public MainDisplay game = null;
   public int totalWeight;
   public int loadedWeight;
   boolean loading;
   private volatile boolean ready;
   private Sound player;
   /**
    * Priority of the last sound started without error; playSound compares new requests against it
    * while the player is playing.
    */
   private volatile int priority;
   /**
    * 0 lets loopPlayback restart the current sound; 1 blocks it, and is set by one-shot effects
    * and by pausing.
    */
   public int soundMode;

   // Cac field runtime khac.
   public int errorCode;
   public int spareValue;
   /**
    * Raw tone data handed to Sound with format 1 by the play methods.
    */
   public static final byte[] clickSound = new byte[]{2, 74, 58, 64, 4, 0, 21, 24, -125, 76, 56, -60, -111, 97, 50, 32, -63, 13, 16, 0};
   public static final byte[] jumpSound = new byte[]{2, 74, 58, 64, 4, 0, 7, 24, -126, 104, 0};
   public static final byte[] bgmSound = new byte[]{2, 74, 58, 64, 4, 0, 113, 24, 69, -124, -32, 85, -124, -32, 69, -88, 56, -44, -111, 98, 14, 65, 36, 88, 78, 5, 82, 89, -91, -104, 86, 4, -40, 70, 8, 56, -60, -111, -127, 50, 32, -60, 18, 69, -92, 88, -125, -112, 73, 22, 19, -127, 86, -102, 105, -90, 24, -127, 84, 16, -127, 88, 26, 97, -120, 22, 97, 88, 19, 97, 24, 19, 97, 88, 17, 106, 12, 53, 36, 72, 0};
   public static final byte[] deathSound = new byte[]{2, 74, 58, 64, 4, 0, 107, 36, -125, 68, 52, -125, -120, 73, 18, -96, -30, 13, 33, 37, 80, 77, 36, 88, -125, -128, 52, 67, 72, 56, -125, 69, 73, 20, 32, -30, 13, 32, -54, 11, -80, -53, 13, 1, 37, 72, 85, 37, 88, 84, -91, 80, 85, 6, 16, 89, 37, 88, 76, -92, -48, 76, -122, 18, 89, -123, 74, 77, -124, 88, -125, -120, 52, -125, 72, 50, -125, 69, 0};
   public static final byte[] coinSound = new byte[]{2, 74, 58, 64, 4, 0, 35, 28, -94, 48, 73, -120, 21, -127, 24, 28, -127, 104, 19, -126, 14, 65, 36, 88, 97, -118, 34, 64, 0};
   /**
    * The tables from here on are filled only by loadResources and stay null until it runs.
    */
   public byte[][] frameBytes;
   public byte[][] animBytes;
   public byte[][] tileBytes;
   public short[][] pointShorts;
   public byte[][] levelBytes;
   public byte[] headerBytes;
   public byte[][] sequenceBytes;
   public int[][] intTable;
   public short[][] sceneShorts;
   public byte[][] mapBytes;
   public byte[][] spriteBytes;
   public byte[][] paletteBytes;
   public byte[][] stateBytes;
   public short[][] frameOffsets;
   public byte[][] flagBytes;
   public short[][] timingShorts;
   public String[][] strings;
   public String[][] dialogs;
   public String[][] texts;
   public String[][] names;
   public String[][] hints;
   public String[][] captions;
   public String[][] tips;
}
