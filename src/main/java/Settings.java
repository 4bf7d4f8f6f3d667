/**
 * The game's tuning tables, taken from t.res once it is loaded; MainDisplay.settings holds the one
 * instance.
 */
public class Settings
{
    /**
     * t.res sceneShorts, 6x6: timings, ranges and points, read as params[row][column].
     */
    public short params[][];
    /**
     * t.res spriteBytes, 8x6: rows face*2 and face*2+1 are the x and y draw offsets, the column is
     * the kind, and column 4 is the fuse overlay.
     */
    public byte faceOffsets[][];
    /**
     * t.res mapBytes, 2x6: the x and y offsets of the trap marker, the column is the trap type.
     */
    public byte commandOffsets[][];
    /**
     * Ticks skipped between two moves, per kind (t.res stateBytes[0]).
     */
    public byte frameDelays[];
    private SoundDataLoader gameData;

    public Settings(SoundDataLoader loader)
    {
        gameData = loader;
        // Plain references to the loader's tables, so writing params (as BombTest does) changes
        // the loader's data too.
        params = loader.sceneShorts;
        faceOffsets = loader.spriteBytes;
        commandOffsets = loader.mapBytes;
        frameDelays = loader.stateBytes[0];
    }

    /**
     * Plays the jump sound.
     */
    public void onBombPlaced()
    {
        gameData.playJump();
    }
}
