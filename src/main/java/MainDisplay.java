/*
 * Runs the whole game on one canvas. A single thread loads the resource file and the three image
 * packs, then ticks about every 66 ms under the canvas lock and repaints, while the synchronized
 * key handlers change gameState and the input fields that the next tick reads. During play, the
 * static maze and items are drawn into screenImage only when mapItemsDirty is set, and paint lays
 * the score, bombs and actors over that image each frame. Levels are built from the loader's
 * per-level counts, and game over leads to the local top five in a record store, from where an
 * entry can go to the online ranking on a separate thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen game canvas and its one game thread: loading, the title menu, the maze play,
 * the scores and the online ranking.
 */
public class MainDisplay extends Canvas implements Runnable
{
    /**
     * Values for gameState; its starting value 0 matches none of them, so paint draws only the
     * black background until load sets STATE_LOADING.
     */
    public static final int STATE_TITLE = 1;
    public static final int STATE_PLAY = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_PAUSE = 4;
    public static final int STATE_CLEAR = 5;
    public static final int STATE_TOP_FIVE = 6;
    public static final int STATE_RANKING = 7;
    public static final int STATE_GAME_OVER = 8;

    /**
     * Pack files in loading order (aa0, wall, title): the loadRawData index, the image names and
     * their chunk lengths, as tools/MakeData.java prints them.
     */
    public static final int packFiles[] = { 0, 100, 200 };
    /**
     * Each row is passed to readPack together with the same row of packLengths, and the two tables
     * have matching shapes of 13, 2 and 1 entries.
     */
    public static final String packNames[][] = {
        { "jz", "sz", "hero", "e0", "e1", "e2", "boom", "fuse", "dead", "fx", "rem", "items", "mark" },
        { "wall", "floor" },
        { "title" }
    };
    public static final int packLengths[][] = {
        { 81, 110, 78, 78, 79, 80, 79, 79, 44, 79, 44, 81, 43 },
        { 44, 37 },
        { 687 }
    };

    /**
     * Null until load has read t.res; it is static, so the tests reach params through the class
     * without the canvas.
     */
    public static Settings settings;
    /**
     * One shared scratch position: canMoveActor leaves its result here and paint reuses it for the
     * title animation, so a value read from it holds only until the next call that writes it.
     */
    public static Vec4 drawPos = new Vec4();
    /**
     * Only mode 0 exists, so every tile is 16x16 and the 11x13 map covers 176x208 pixels below the
     * HUD.
     */
    public static final int tileSizes[][] = { { 16, 16 } };
    public static final int MAP_WIDTH = 11;
    public static final int MAP_HEIGHT = 13;
    /**
     * The map starts this far down the screen, under the score and bombs.
     */
    public static final int HUD_HEIGHT = 10;
    /**
     * The store holds one record, all five places as pairs of a UTF name and an int score.
     */
    public static final String TOP_FIVE_STORE = "top5";
    public static byte kindSpeeds[];

    public MainMidlet midlet;
    public SoundDataLoader gameData;
    /**
     * Slot 0 is the sound switch, on by default.
     */
    public byte options[] = { 1 };
    /**
     * Slot 1 set to 1 would send requests through the phone's WAP gateway; it stays 0.
     */
    public byte netMode[] = new byte[2];
    /**
     * Every tile-size lookup goes through this index into tileSizes.
     */
    public int tileMode = 0;
    public int gameState = 0;
    public int loadProgress;
    public String errorText;
    public boolean paused;
    public long gameTimer;
    /**
     * resumeGame creates the thread only while this is null, and nothing here clears it, so the
     * canvas starts at most one game thread.
     */
    private Thread thread;
    /**
     * Selected title entry 0-4, wrapping in both directions; chooseMenu acts on it when FIRE is
     * pressed.
     */
    private int menuIndex;

    public Image canvasImg;
    /**
     * Optional title animation; tick advances it and paint draws it only when it is non-null.
     */
    public FrameSequence frameSequence;
    public Image titleImage;
    public Image wallImage;
    public Image floorImage;
    /**
     * One rotated strip per face, indexed by face; enemyAnimations holds the same per kind 0-2.
     */
    public FrameSequence heroAnimations[] = new FrameSequence[4];
    public FrameSequence enemyAnimations[][] = new FrameSequence[3][4];
    public FrameSequence actorAnimation;
    public FrameSequence explosionAnimation;
    public FrameSequence fuseAnimation;
    public FrameSequence deathEffect;
    public MyImage deathImage;
    public Image remainsImage;
    /**
     * Indexed by item type 0-4, each a tile-wide cell cut from the items image.
     */
    public Image itemImages[] = new Image[5];
    public Image markerImages[] = new Image[1];

    /**
     * The hero is an Enemy object too, spawned with kind 3 and kept out of the enemies list.
     */
    public Enemy player;
    public Vector enemies = new Vector();
    /**
     * Items on the map, each byte[4]: tile x, tile y, type 0-4 and status (0 while active).
     */
    public Vector mapItems = new Vector();
    /**
     * Set when the items change, so the next play tick redraws the maze into screenImage; drawMap
     * clears it.
     */
    public boolean mapItemsDirty;
    public Vector deadPositions = new Vector();
    /**
     * A screen-sized copy of the maze and items; paint blits it each frame instead of drawing all
     * 143 tiles.
     */
    public Image screenImage;
    public Graphics screenGraphics;
    public byte spawnFace;
    /**
     * Set from the level's counts[3]; shown in the HUD, and reaching zero while live enemies
     * remain ends the game.
     */
    public int bombsLeft;
    public int bombCount;
    /**
     * Set by FIRE while bombs remain; playTick turns it into target face 4 only when no direction
     * is pressed.
     */
    public boolean bombPending;
    /**
     * Slots 0-2 weigh into the score in blast; newGame replaces the array with a zeroed one.
     */
    public int killCounts[] = new int[4];
    public int score;
    private Random random = new Random();

    /**
     * Parallel by place from best to worst; the insertion in keyPressed keeps the scores in
     * descending order.
     */
    public String playerNames[] = { "", "", "", "", "" };
    public int topScores[] = new int[5];
    /**
     * Place 0-4 of the new entry; rankOnline sends the name stored at this place.
     */
    public int playerIndex;
    /**
     * paint shows the waiting text while this is false and no message is set, and shows the rows
     * only when it is true.
     */
    public boolean stopped = true;
    /**
     * A message from the ranking, shown on its screen instead of the rows.
     */
    public String messageText;
    /**
     * Index into levelBytes; newGame resets it to 0, and a cleared level advances it.
     */
    public int level;
    /**
     * The direction key held down, or -1; keyReleased clears it only when the released key maps to
     * this same face.
     */
    private int heldDir = -1;
    /**
     * The last direction pressed, kept until one tick consumes it, so a press and release between
     * two ticks still moves once.
     */
    private int tappedDir = -1;

    public MainDisplay(MainMidlet mainMidlet)
    {
        midlet = mainMidlet;
        setFullScreenMode(true);
    }

    /**
     * Starts the one game thread, which loads everything and then runs the game.
     */
    public void resumeGame()
    {
        // A second call starts no second thread.
        if(thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run()
    {
        // On failure the thread repaints once so paint can show the error, then ends without
        // entering the loop.
        if(!load())
        {
            repaintProgress();
            return;
        }
        while(true)
        {
            long start = System.currentTimeMillis();
            // The tick runs under the canvas lock, so key handlers and paint never see a
            // half-finished update.
            synchronized(this)
            {
                tick();
            }
            repaintProgress();
            // Example: a tick and repaint taking 50 ms sleep 16 ms; one taking 60 ms or more
            // sleeps the 10 ms minimum, so frames stretch rather than skip.
            long wait = 66 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 10 ? wait : 10);
            }
            catch(InterruptedException ex)
            {
                // Interrupting the thread ends the game loop for good.
                return;
            }
        }
    }

    private boolean load()
    {
        // Set first so paint draws the progress bar while the packs load.
        gameState = STATE_LOADING;
        try
        {
            gameData = new SoundDataLoader();
            gameData.game = this;
            gameData.loadResources("/t.res");
            // Settings and kindSpeeds take tables out of t.res, so they must follow loadResources.
            settings = new Settings(gameData);
            kindSpeeds = gameData.stateBytes[1];
            // The ranking server is the code's own unless the app properties point elsewhere.
            String host = midlet.getAppProperty("Server-Host");
            String port = midlet.getAppProperty("Server-Port");
            if(host != null)
                midlet.serverHost = host;
            if(port != null)
                midlet.port = Integer.parseInt(port.trim());
            midlet.okCommand = new Command(gameData.names[0][0], Command.OK, 1);
            midlet.submitCommand = new Command(gameData.names[0][1], Command.SCREEN, 2);
            // Each pack is read and decoded in turn; a null pack or a false readPack stops loading
            // with the midlet's errorMessage as the error text.
            for(int pack = 0; pack < packFiles.length; pack++)
            {
                byte data[] = midlet.loadRawData(packFiles[pack]);
                if(data == null || !midlet.readPack(new DataInputStream(new ByteArrayInputStream(data)), packNames[pack], pack, packLengths[pack], true))
                {
                    errorText = midlet.errorMessage;
                    return false;
                }
            }
            // Images are fetched by key only after all three packs have been read.
            midlet.setDigitImage(loadImage("sz"));
            titleImage = loadImage("title");
            wallImage = loadImage("wall");
            floorImage = loadImage("floor");
            // Each face gets its own copy of the four-cell strips, rotated by
            // ANGLES_REVERSED[face]; kind k uses the image keyed "e" plus k.
            for(int face = 0; face < 4; face++)
            {
                heroAnimations[face] = strip("hero", 4, 0, Enemy.ANGLES_REVERSED[face]);
                for(int kind = 0; kind < 3; kind++)
                    enemyAnimations[kind][face] = strip("e" + kind, 4, 0, Enemy.ANGLES_REVERSED[face]);
            }
            explosionAnimation = strip("boom", 4, 2, 0);
            fuseAnimation = strip("fuse", 4, 3, 0);
            deathEffect = strip("fx", 4, 0, 0);
            Image image = loadImage("dead");
            deathImage = MyImage.create(image, 0, 0, image.getWidth(), image.getHeight());
            remainsImage = loadImage("rem");
            markerImages[0] = loadImage("mark");
            image = loadImage("items");
            // The items image is cut left to right into five tile-wide columns, one per type, each
            // as tall as the image.
            for(int type = 0; type < itemImages.length; type++)
                itemImages[type] = Image.createImage(image, type * tileSizes[tileMode][0], 0, tileSizes[tileMode][0], image.getHeight(), Sprite.TRANS_NONE);
            loadTopScores();
            // Screen-sized so drawMap can place the maze HUD_HEIGHT pixels down.
            screenImage = Image.createImage(getWidth(), getHeight());
            screenGraphics = screenImage.getGraphics();
            // Adds whatever is left to reach 100, so the bar ends full however much was added
            // before.
            pumpLoading(100 - loadProgress);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // Keeps an error text that was already set; otherwise the exception itself is shown.
            if(errorText == null)
                errorText = ex.toString();
            return false;
        }
        gameState = STATE_TITLE;
        // On success the state becomes STATE_TITLE, and the menu form, not this canvas, is made
        // current.
        midlet.showMenuForm(gameData.dialogs[3][0], true);
        Display.getDisplay(midlet).setCurrent(midlet.menuForm);
        return true;
    }

    /**
     * A sequence of the cells of one image strip, turned by angle when drawn.
     */
    private FrameSequence strip(String key, int cells, int slotLength, int angle)
    {
        Image image = loadImage(key);
        FrameSequence sequence = new FrameSequence((byte)slotLength);
        // Cells are equal slices by integer division: a 64-pixel strip of 4 cells gives 16-pixel
        // frames, and any leftover pixels on the right are dropped.
        int width = image.getWidth() / cells;
        for(int cell = 0; cell < cells; cell++)
            sequence.addFrame(MyImage.create(image, cell * width, 0, width, image.getHeight()));
        sequence.setRotation(angle);
        return sequence;
    }

    /**
     * Every pack's images are decoded and cached while loading, so the pack index does not matter.
     */
    public Image loadImage(String key)
    {
        return midlet.loadImage(key, 0);
    }

    /**
     * Adds to the loading percentage and repaints at once; paint caps the bar at 100.
     */
    public void pumpLoading(int amount)
    {
        loadProgress += amount;
        repaintProgress();
    }

    /**
     * serviceRepaints waits for the paint to finish, so the screen is current when this returns.
     */
    public void repaintProgress()
    {
        repaint();
        serviceRepaints();
    }

    public boolean isWall(int tileX, int tileY)
    {
        // Walls are the outer ring, including any coordinate outside the map, and the pillars
        // where both coordinates are even: (0,5) and (10,5) are border, (2,2) is a pillar, while
        // (1,2) and (3,3) are floor.
        return tileX <= 0 || tileY <= 0 || tileX >= MAP_WIDTH - 1 || tileY >= MAP_HEIGHT - 1 || (tileX % 2 == 0 && tileY % 2 == 0);
    }

    /**
     * True when the tile steps ahead of (tileX, tileY) in the actor's face is no wall.
     */
    public boolean canMoveTo(Enemy actor, int steps, int tileX, int tileY)
    {
        // DIR_OFFSETS[face] is the unit step for a face, and steps scales it, so steps 2 looks two
        // tiles ahead.
        return !isWall(tileX + Enemy.DIR_OFFSETS[actor.face][0] * steps, tileY + Enemy.DIR_OFFSETS[actor.face][1] * steps);
    }

    /**
     * canMoveTo from the actor's own tile; when true, drawPos holds the pixel position of the
     * tile ahead.
     */
    public boolean canMoveActor(Enemy actor)
    {
        // Integer division gives the tile that contains the actor's position, so an actor between
        // two tiles counts as standing on the one it is leaving.
        int tileX = actor.position.x / tileSizes[tileMode][0];
        int tileY = actor.position.y / tileSizes[tileMode][1];
        if(!canMoveTo(actor, 1, tileX, tileY))
            return false;
        drawPos.setXY((tileX + Enemy.DIR_OFFSETS[actor.face][0]) * tileSizes[tileMode][0], (tileY + Enemy.DIR_OFFSETS[actor.face][1]) * tileSizes[tileMode][1]);
        return true;
    }

    /**
     * True when no other live enemy stands on or heads to the tile ahead of the actor.
     */
    public boolean canPlaceActor(Enemy actor)
    {
        // The tile one step ahead of the actor's current tile.
        int tileX = actor.position.x / tileSizes[tileMode][0] + Enemy.DIR_OFFSETS[actor.face][0];
        int tileY = actor.position.y / tileSizes[tileMode][1] + Enemy.DIR_OFFSETS[actor.face][1];
        for(int index = 0; index < enemies.size(); index++)
        {
            Enemy other = (Enemy)enemies.elementAt(index);
            // Both the tile another enemy stands on and the one it is heading for (endPos) block,
            // so two walkers cannot claim one tile; finished enemies do not block.
            if(other != actor && !other.isDone() && (isOnTile(other.position, tileX, tileY) || isOnTile(other.endPos, tileX, tileY)))
                return false;
        }
        return true;
    }

    private boolean isOnTile(Vec4 pos, int tileX, int tileY)
    {
        return pos.x / tileSizes[tileMode][0] == tileX && pos.y / tileSizes[tileMode][1] == tileY;
    }

    public int nextRandom()
    {
        // Raw nextInt, which may be negative; callers take Math.abs of the remainder, which lands
        // in 0 to n-1.
        return random.nextInt();
    }

    /**
     * Writes the local top five to the record store; with send, the player's entry then goes to
     * the online ranking in a thread of its own.
     */
    public void saveTopScores(boolean send)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Five name-then-score pairs, in the same order that loadTopScores reads them back.
            for(int place = 0; place < 5; place++)
            {
                out.writeUTF(playerNames[place]);
                out.writeInt(topScores[place]);
            }
            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(TOP_FIVE_STORE, true);
            // The first save adds the record, which becomes record 1 in a new store; later saves
            // overwrite record 1.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            // A failed save is only logged, and the online send below still happens.
            ex.printStackTrace();
        }
        if(send)
        {
            // The message is cleared and the request marked as running before the thread starts,
            // so the ranking screen shows the waiting text at once.
            messageText = null;
            stopped = false;
            midlet.stage = MainMidlet.STATE_LOADING;
            // The network call runs off the game thread, so ticking and painting go on while it
            // waits.
            new Thread(new Runnable() {
                public void run()
                {
                    rankOnline();
                }
            }).start();
        }
    }

    void loadTopScores()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(TOP_FIVE_STORE, true);
            // An empty store leaves the arrays at their initial empty names and zero scores.
            if(store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for(int place = 0; place < 5; place++)
                {
                    playerNames[place] = in.readUTF();
                    topScores[place] = in.readInt();
                }
            }
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            // After a read error, the places read before it keep their new values.
            ex.printStackTrace();
        }
    }

    /**
     * Sends the player's name and score and reads back the rank and the top rows, in up to
     * RETRY_LIMIT tries; the rows go into midlet.highScores as buildHighScores lays them out.
     */
    private void rankOnline()
    {
        midlet.setQuery("score");
        for(int attempt = 0; attempt < MainMidlet.RETRY_LIMIT; attempt++)
        {
            try
            {
                // Rows from an earlier failed try are dropped before each new try.
                midlet.highScores.removeAllElements();
                DataOutput out = midlet.openRequest();
                // The request carries the name at playerIndex and the score; the response is an
                // int rank, a byte row count, then that many name and score pairs.
                out.writeUTF(playerNames[playerIndex]);
                out.writeInt(score);
                DataInput in = midlet.openResponse();
                int rank = in.readInt();
                int count = in.readByte();
                // A fixed line comes first, then one line per row numbered from 0, then two lines
                // with the player's score and rank.
                midlet.highScores.addElement("\u540d\u6b21   \u59d3\u540d     \u5206\u6570");
                for(int row = 0; row < count; row++)
                    midlet.highScores.addElement(row + ": " + in.readUTF() + " " + in.readInt() + "\n");
                midlet.highScores.addElement("\n\n\u60a8\u7684\uff1a\u5206\u6570");
                midlet.highScores.addElement(score + "\n\u6392\u884c: " + rank + "\u540d\n");
                midlet.closeConnections();
                midlet.stage = MainMidlet.STATE_DONE;
                return;
            }
            catch(Exception ex)
            {
                // A failed try closes its connections and waits briefly before the next one; after
                // the last try there is no wait.
                midlet.closeConnections();
                stopped = false;
                if(attempt + 1 < MainMidlet.RETRY_LIMIT)
                    midlet.pauseBriefly();
            }
        }
        // When every try has failed, dialog 7 is shown and the stage still becomes done, as on
        // success.
        midlet.showMessage(gameData.dialogs[7][0], true);
        midlet.closeConnections();
        midlet.stage = MainMidlet.STATE_DONE;
    }

    public void showMessage(String text, boolean flag)
    {
        // A set messageText makes the ranking screen show it instead of the rows and the waiting
        // text.
        messageText = text;
        repaint();
    }

    public synchronized void hideNotify()
    {
        // Only live play is paused when the canvas is hidden; other states are left as they are,
        // and FIRE on the pause screen resumes.
        if(gameState == STATE_PLAY)
        {
            paused = true;
            gameState = STATE_PAUSE;
            gameData.pause();
        }
    }

    public void showNotify()
    {
        repaint();
    }

    public void newGame()
    {
        // Score, kills and level are reset only here; startLevel keeps them, so they carry across
        // levels.
        score = 0;
        killCounts = new int[4];
        level = 0;
        startLevel();
    }

    /**
     * Places the hero, the level's enemies and items (t.res levelBytes) and starts play.
     */
    public void startLevel()
    {
        // counts holds, per level, enemies of kinds 0-2 in slots 0-2, bombs in slot 3 and items in
        // slot 4.
        byte counts[] = gameData.levelBytes[level];
        enemies.removeAllElements();
        mapItems.removeAllElements();
        deadPositions.removeAllElements();
        bombPending = false;
        heldDir = tappedDir = -1;
        player = new Enemy(this);
        spawnFace = 0;
        // The hero always starts at tile (1,1) as kind 3; freeTile keeps every enemy and item out
        // of the corner around it.
        player.spawn(1, 1, 3);
        // Enemies are added one at a time, so freeTile sees those already placed and never puts
        // two on one tile.
        for(int kind = 0; kind < 3; kind++)
            for(int count = 0; count < counts[kind]; count++)
            {
                int tile[] = freeTile();
                Enemy enemy = new Enemy(this);
                enemy.spawn(tile[0], tile[1], kind);
                enemies.addElement(enemy);
            }
        for(int count = 0; count < counts[4]; count++)
        {
            int tile[] = freeTile();
            // A random item type 0-4; status 0 marks the item as active.
            mapItems.addElement(new byte[] { (byte)tile[0], (byte)tile[1], (byte)Math.abs(nextRandom() % 5), 0 });
        }
        bombsLeft = bombCount = counts[3];
        // Forces the first play tick to redraw the maze with the new items.
        mapItemsDirty = true;
        gameState = STATE_PLAY;
        gameData.playBgm();
    }

    /**
     * A random floor tile away from the hero's corner with no enemy and no item on it.
     */
    private int[] freeTile()
    {
        while(true)
        {
            // With MAP_WIDTH 11 this gives x = 1 + 0..8, tiles 1-9; wall tiles are rejected after
            // the draw.
            int tileX = 1 + Math.abs(nextRandom() % (MAP_WIDTH - 2));
            int tileY = 1 + Math.abs(nextRandom() % (MAP_HEIGHT - 2));
            // Tiles whose x + y is below 6 are refused: (1,4) with sum 5 is taken, while (1,5) may
            // be used.
            boolean taken = isWall(tileX, tileY) || tileX + tileY < 6;
            for(int index = 0; index < enemies.size(); index++)
                taken |= isOnTile(((Enemy)enemies.elementAt(index)).position, tileX, tileY);
            for(int index = 0; index < mapItems.size(); index++)
            {
                byte item[] = (byte[])mapItems.elementAt(index);
                taken |= item[0] == tileX && item[1] == tileY;
            }
            // The loop draws again until a tile passes, so a level's counts must leave a free tile
            // for every enemy and item.
            if(!taken)
                return new int[] { tileX, tileY };
        }
    }

    private void drawMap()
    {
        // Full clip and a black fill, then every tile, then each active item drawn HUD_HEIGHT
        // pixels down; items whose status is not 0 vanish at the next redraw.
        screenGraphics.setClip(0, 0, screenImage.getWidth(), screenImage.getHeight());
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenImage.getWidth(), screenImage.getHeight());
        for(int tileY = 0; tileY < MAP_HEIGHT; tileY++)
            for(int tileX = 0; tileX < MAP_WIDTH; tileX++)
                screenGraphics.drawImage(isWall(tileX, tileY) ? wallImage : floorImage, tileX * tileSizes[tileMode][0], tileY * tileSizes[tileMode][1] + HUD_HEIGHT, Graphics.LEFT | Graphics.TOP);
        for(int index = 0; index < mapItems.size(); index++)
        {
            byte item[] = (byte[])mapItems.elementAt(index);
            if(item[3] == 0)
                screenGraphics.drawImage(itemImages[item[2]], item[0] * tileSizes[tileMode][0], item[1] * tileSizes[tileMode][1] + HUD_HEIGHT, Graphics.LEFT | Graphics.TOP);
        }
        mapItemsDirty = false;
    }

    private void tick()
    {
        // Only STATE_PLAY runs the game, so pause, clear and game over freeze the world while
        // paint still shows it.
        if(gameState == STATE_TITLE && frameSequence != null)
            frameSequence.advance();
        if(gameState == STATE_PLAY)
            playTick();
    }

    private void playTick()
    {
        gameTimer++;
        if(mapItemsDirty)
            drawMap();
        // A held key keeps walking; a tap released before this tick still counts once.
        int dir = heldDir >= 0 ? heldDir : tappedDir;
        tappedDir = -1;
        // The target is a direction, else 4 for a pending bomb, else -1 to stand still.
        player.targetFace = (byte)(dir >= 0 ? dir : bombPending ? 4 : -1);
        // State 4 is read before the update, so the tick on which it ends can be detected and the
        // blast fired once.
        boolean burning = player.state == 4;
        // updateState returning false ends the game before any enemy moves this tick.
        if(!player.updateState())
        {
            gameOver();
            return;
        }
        if(burning && player.state != 4)
            blast();
        checkTrap(player);
        int alive = 0;
        // The loop runs backwards, so removeElementAt does not skip the following enemy.
        for(int index = enemies.size() - 1; index >= 0; index--)
        {
            Enemy enemy = (Enemy)enemies.elementAt(index);
            // tickMove returning false removes the enemy from the list and releases its animation.
            if(!enemy.tickMove())
            {
                enemy.releaseAnimation();
                enemies.removeElementAt(index);
                continue;
            }
            checkTrap(enemy);
            // Done enemies stay in the list until removed, but they neither count as alive nor
            // touch the hero.
            if(enemy.isDone())
                continue;
            alive++;
            // Touching means less than half a tile apart on both axes; with 16-pixel tiles, 7
            // pixels apart touches and 8 does not. The hero then gets tryMove with the enemy's
            // face, the same call blast makes on an enemy it hits.
            if(!player.isDone() && player.state != 13 && Math.abs(enemy.position.x - player.position.x) < tileSizes[tileMode][0] / 2 && Math.abs(enemy.position.y - player.position.y) < tileSizes[tileMode][1] / 2)
                player.tryMove(enemy.face);
        }
        if(gameTimer % 150 == 0)
            gameData.loopPlayback();
        // The level is clear only when the list is empty, so done enemies still waiting for
        // removal delay it; the game is over when live enemies remain, no bombs are left and no
        // bomb is burning.
        if(enemies.isEmpty())
            gameState = STATE_CLEAR;
        else if(alive > 0 && bombsLeft <= 0 && player.state != 4 && !player.isDone())
            gameOver();
    }

    /**
     * The burnt-out bomb hits the enemies on the tiles ahead of the hero, up to params[0][4]
     * tiles and not past a wall.
     */
    private void blast()
    {
        // The blast starts from the tile under the hero's centre, so a hero in mid-step blasts
        // from the nearer tile.
        int tileX = centreTile(player.position.x, 0);
        int tileY = centreTile(player.position.y, 1);
        // For example, a reach of 3 from (1,1) facing down checks (1,2), (1,3) and (1,4), stopping
        // early at the first wall.
        for(int step = 0; step < settings.params[0][4]; step++)
        {
            tileX += Enemy.DIR_OFFSETS[player.face][0];
            tileY += Enemy.DIR_OFFSETS[player.face][1];
            if(isWall(tileX, tileY))
                return;
            for(int index = 0; index < enemies.size(); index++)
            {
                Enemy enemy = (Enemy)enemies.elementAt(index);
                // tryMove returning true counts as a hit; the score is then rebuilt from scratch
                // as the sum of killCounts[kind] times params[5][kind] over kinds 0-2, not added
                // to.
                if(!enemy.isDone() && centreTile(enemy.position.x, 0) == tileX && centreTile(enemy.position.y, 1) == tileY && enemy.tryMove(player.face))
                {
                    score = 0;
                    for(int kind = 0; kind < 3; kind++)
                        score += killCounts[kind] * settings.params[5][kind];
                    gameData.playCoin();
                }
            }
        }
    }

    /**
     * The tile under the centre of a sprite at this pixel position, on axis 0 (x) or 1 (y).
     */
    private int centreTile(int pixel, int axis)
    {
        // Adding half a tile before dividing rounds to the nearest tile: with 16-pixel tiles, x 23
        // gives (23+8)/16 = 1 and x 24 gives 2.
        return (pixel + tileSizes[tileMode][axis] / 2) / tileSizes[tileMode][axis];
    }

    /**
     * An actor at rest on a tile whose active item is a trap (hole, net or mud) is caught by it.
     */
    private void checkTrap(Enemy actor)
    {
        // Only actors resting exactly on a tile are checked, and states 12 and up are skipped, so
        // an actor already caught is not caught again.
        if(actor.isDone() || actor.state >= 12 || actor.position.x % tileSizes[tileMode][0] != 0 || actor.position.y % tileSizes[tileMode][1] != 0)
            return;
        for(int index = 0; index < mapItems.size(); index++)
        {
            byte item[] = (byte[])mapItems.elementAt(index);
            // Types 2-4 count as traps and types 0-1 are ignored here; only the first active trap
            // found on the tile applies.
            if(item[3] == 0 && item[2] >= 2 && isOnTile(actor.position, item[0], item[1]))
            {
                actor.setCommand(item);
                return;
            }
        }
    }

    private void gameOver()
    {
        gameState = STATE_GAME_OVER;
        gameData.playDeath();
    }

    private static int faceFor(int action)
    {
        // Anything but the four directions gives -1, so callers can test the result with >= 0.
        switch(action)
        {
        case DOWN:
            return Enemy.DIR_DOWN;
        case LEFT:
            return Enemy.DIR_WEST;
        case UP:
            return Enemy.DIR_UP;
        case RIGHT:
            return Enemy.DIR_EAST;
        }
        return -1;
    }

    protected synchronized void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        switch(gameState)
        {
        case STATE_TITLE:
            // Adding 4 modulo 5 steps back with wrap, so 0 goes to 4.
            if(action == UP)
                menuIndex = (menuIndex + 4) % 5;
            else if(action == DOWN)
                menuIndex = (menuIndex + 1) % 5;
            else if(action == FIRE)
                chooseMenu();
            break;
        case STATE_PLAY:
            // Both fields are set: held for a long press, tapped so that a press released before
            // the next tick still moves once.
            if(faceFor(action) >= 0)
                heldDir = tappedDir = faceFor(action);
            else if(action == FIRE && bombsLeft > 0)
                bombPending = true;
            break;
        case STATE_PAUSE:
            if(action == FIRE)
            {
                paused = false;
                gameState = STATE_PLAY;
                gameData.setPaused(false);
            }
            else if(keyCode == -6 || keyCode == -7)
            {
                paused = false;
                gameState = STATE_TITLE;
            }
            break;
        case STATE_CLEAR:
            // Any key on the clear screen starts the next level while levels remain and
            // canContinue allows it; otherwise the game ends.
            if(level + 1 < gameData.levelBytes.length && midlet.canContinue())
            {
                level++;
                startLevel();
            }
            else
            {
                gameOver();
            }
            break;
        case STATE_GAME_OVER:
            // The score must beat the fifth place; a tie does not enter the table.
            if(score > topScores[4])
            {
                // A place in the top five: the lower entries move down and the name is asked.
                for(playerIndex = 4; playerIndex > 0 && score > topScores[playerIndex - 1]; playerIndex--)
                {
                    topScores[playerIndex] = topScores[playerIndex - 1];
                    playerNames[playerIndex] = playerNames[playerIndex - 1];
                }
                // With scores 500, 400, 300, 200, 100 and a new 350, the loop stops at index 2,
                // giving 500, 400, 350, 300, 200.
                topScores[playerIndex] = score;
                playerNames[playerIndex] = "";
                midlet.showInputForm();
            }
            else
            {
                // A score that makes no place goes straight back to the title.
                gameState = STATE_TITLE;
            }
            break;
        case STATE_TOP_FIVE:
            gameState = STATE_TITLE;
            break;
        case STATE_RANKING:
            midlet.resetToMenu();
            gameState = STATE_TITLE;
            break;
        }
    }

    protected synchronized void keyReleased(int keyCode)
    {
        // Only the held direction is cleared; releasing any other key leaves it, and tappedDir
        // still gives its one step.
        if(faceFor(getGameAction(keyCode)) == heldDir)
            heldDir = -1;
    }

    private void chooseMenu()
    {
        gameData.playClick();
        // Entries 2 and 3 show the menu form with different captions and flags, and switch the
        // display away from the canvas.
        switch(menuIndex)
        {
        case 0:
            newGame();
            break;
        case 1:
            gameState = STATE_TOP_FIVE;
            break;
        case 2:
            midlet.showMenuForm(gameData.captions[0][0], true);
            Display.getDisplay(midlet).setCurrent(midlet.menuForm);
            break;
        case 3:
            midlet.showMenuForm(gameData.captions[0][1], false);
            Display.getDisplay(midlet).setCurrent(midlet.menuForm);
            break;
        case 4:
            gameData.stopAll();
            midlet.exit();
            break;
        }
    }

    /**
     * Synchronized with the tick, so a frame never shows half a tick.
     */
    protected synchronized void paint(Graphics g)
    {
        int width = getWidth();
        int height = getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        // An error replaces every screen.
        if(errorText != null)
        {
            g.drawString(errorText, 2, height / 2, Graphics.LEFT | Graphics.TOP);
            return;
        }
        switch(gameState)
        {
        case STATE_LOADING:
            g.drawRect(10, height / 2, width - 21, 8);
            // The bar is (width - 24) * progress / 100 wide, with progress capped at 100; a
            // 240-pixel screen at 50 gives 108 pixels.
            g.fillRect(12, height / 2 + 2, (width - 24) * Math.min(loadProgress, 100) / 100, 5);
            if(gameData != null && gameData.texts != null)
                g.drawString(gameData.texts[1][3], width / 2, height / 2 - 4, Graphics.HCENTER | Graphics.BOTTOM);
            break;
        case STATE_TITLE:
            g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            if(frameSequence != null)
            {
                drawPos.setXY(width / 2 - frameSequence.getFirstWidth() / 2, 30);
                frameSequence.paint(g, drawPos);
            }
            for(int item = 0; item < 5; item++)
            {
                // Entries sit 20 pixels apart from y 100; the selected one gets a highlight bar
                // with black text on it.
                int y = 100 + item * 20;
                if(item == menuIndex)
                {
                    g.setColor(0xffd020);
                    g.fillRect(30, y - 2, width - 60, 18);
                    g.setColor(0);
                }
                else
                {
                    g.setColor(0xffffff);
                }
                g.drawString(gameData.texts[0][item], width / 2, y, Graphics.HCENTER | Graphics.TOP);
            }
            break;
        case STATE_TOP_FIVE:
            g.drawString(gameData.texts[1][4], width / 2, 20, Graphics.HCENTER | Graphics.TOP);
            for(int place = 0; place < 5; place++)
            {
                g.drawString((place + 1) + ". " + playerNames[place], 20, 50 + place * 24, Graphics.LEFT | Graphics.TOP);
                midlet.drawNumber(g, width - 20 - midlet.digitWidth, 52 + place * 24, topScores[place], (byte)1);
            }
            break;
        case STATE_RANKING:
            StringBuffer text = new StringBuffer();
            // A message comes first, then the waiting text while stopped is false, then the rows.
            if(messageText != null)
                text.append(messageText);
            else if(!stopped)
                text.append(gameData.dialogs[6][0]);
            else
                for(int row = 0; row < midlet.highScores.size(); row++)
                {
                    text.append(midlet.highScores.elementAt(row));
                    // A row without a trailing newline gets one, so each row starts on its own
                    // line.
                    if(text.charAt(text.length() - 1) != '\n')
                        text.append('\n');
                }
            String lines = text.toString();
            int y = 10;
            // Lines split on newlines are each drawn one font height lower; a blank line still
            // moves y down, and a trailing newline adds no empty line because start then equals
            // the length.
            for(int start = 0, end; start < lines.length(); start = end + 1, y += g.getFont().getHeight())
            {
                end = lines.indexOf('\n', start);
                if(end < 0)
                    end = lines.length();
                g.drawString(lines.substring(start, end), 10, y, Graphics.LEFT | Graphics.TOP);
            }
            break;
        case STATE_PLAY:
        case STATE_PAUSE:
        case STATE_CLEAR:
        case STATE_GAME_OVER:
            g.drawImage(screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            midlet.drawNumber(g, 2, 0, score, (byte)0);
            midlet.drawNumber(g, width - midlet.digitWidth - 2, 0, bombsLeft, (byte)1);
            // Actors are drawn in map coordinates by translating down HUD_HEIGHT, and the
            // translation is undone before the overlay.
            g.translate(0, HUD_HEIGHT);
            for(int index = 0; index < enemies.size(); index++)
                ((Enemy)enemies.elementAt(index)).draw(g);
            player.draw(g);
            g.translate(0, -HUD_HEIGHT);
            // Outside play, a box shows text 0 for pause, 2 for clear and 1 for game over, with
            // the score added on game over.
            if(gameState != STATE_PLAY)
            {
                g.setClip(0, 0, width, height);
                g.setColor(0);
                g.fillRect(20, height / 2 - 20, width - 40, 40);
                g.setColor(0xffffff);
                g.drawString(gameData.texts[1][gameState == STATE_PAUSE ? 0 : gameState == STATE_CLEAR ? 2 : 1], width / 2, height / 2 - 16, Graphics.HCENTER | Graphics.TOP);
                if(gameState == STATE_GAME_OVER)
                    midlet.drawNumber(g, width / 2, height / 2 + 4, score, (byte)0);
            }
            break;
        }
    }
}
