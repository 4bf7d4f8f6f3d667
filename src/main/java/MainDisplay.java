import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The full-screen game canvas and its one game thread: loading, the title menu, the maze play,
 * the scores and the online ranking.
 */
public class MainDisplay extends Canvas implements Runnable
{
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

    public static Settings settings;
    public static Vec4 drawPos = new Vec4();
    public static final int tileSizes[][] = { { 16, 16 } };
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
    public int tileMode = 0;
    public int gameState = 0;
    public int loadProgress;
    public String errorText;
    public boolean paused;
    public long gameTimer;
    private Thread thread;
    private int menuIndex;

    public Image canvasImg;
    public FrameSequence frameSequence;
    public Image titleImage;
    public Image wallImage;
    public Image floorImage;
    public FrameSequence bombAnimations[] = new FrameSequence[4];
    public FrameSequence enemyAnimations[][] = new FrameSequence[3][4];
    public FrameSequence actorAnimation;
    public FrameSequence explosionAnimation;
    public FrameSequence fuseAnimation;
    public FrameSequence deathEffect;
    public MyImage deathImage;
    public Image remainsImage;
    public Image itemImages[] = new Image[5];
    public Image markerImages[] = new Image[1];

    public Enemy player;
    public Vector enemies = new Vector();
    /**
     * Items on the map, each byte[4]: tile x, tile y, type 0-4 and status (0 while active).
     */
    public Vector mapItems = new Vector();
    public boolean mapItemsDirty;
    public Vector deadPositions = new Vector();
    public Image screenImage;
    public Graphics screenGraphics;
    public byte spawnFace;
    public int bombsLeft;
    public int bombCount;
    public boolean bombPending;
    public int killCounts[] = new int[4];
    public int score;
    private Random random = new Random();

    public String playerNames[] = { "", "", "", "", "" };
    public int topScores[] = new int[5];
    public int playerIndex;
    public boolean stopped = true;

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
        if(thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run()
    {
        if(!load())
        {
            repaintProgress();
            return;
        }
        while(true)
        {
            long start = System.currentTimeMillis();
            synchronized(this)
            {
                tick();
            }
            repaintProgress();
            long wait = 66 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(wait > 10 ? wait : 10);
            }
            catch(InterruptedException ex)
            {
                return;
            }
        }
    }

    private boolean load()
    {
        gameState = STATE_LOADING;
        try
        {
            gameData = new SoundDataLoader();
            gameData.game = this;
            gameData.loadResources("/t.res");
            settings = new Settings(gameData);
            kindSpeeds = gameData.stateBytes[1];
            midlet.okCommand = new Command(gameData.names[0][0], Command.OK, 1);
            midlet.submitCommand = new Command(gameData.names[0][1], Command.SCREEN, 2);
            for(int pack = 0; pack < packFiles.length; pack++)
            {
                byte data[] = midlet.loadRawData(packFiles[pack]);
                if(data == null || !midlet.readPack(new DataInputStream(new ByteArrayInputStream(data)), packNames[pack], pack, packLengths[pack], true))
                {
                    errorText = midlet.errorMessage;
                    return false;
                }
            }
            midlet.setBackground(loadImage("sz"));
            titleImage = loadImage("title");
            wallImage = loadImage("wall");
            floorImage = loadImage("floor");
            for(int face = 0; face < 4; face++)
            {
                bombAnimations[face] = strip("hero", 4, 0, Enemy.ANGLES_REVERSED[face]);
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
            for(int type = 0; type < itemImages.length; type++)
                itemImages[type] = Image.createImage(image, type * tileSizes[tileMode][0], 0, tileSizes[tileMode][0], image.getHeight(), Sprite.TRANS_NONE);
            pumpLoading(100 - loadProgress);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            if(errorText == null)
                errorText = ex.toString();
            return false;
        }
        gameState = STATE_TITLE;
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
        int width = image.getWidth() / cells;
        for(int cell = 0; cell < cells; cell++)
            sequence.addFrame(MyImage.create(image, cell * width, 0, width, image.getHeight()));
        sequence.setOffset(angle);
        return sequence;
    }

    /**
     * Every pack's images are decoded and cached while loading, so the pack index does not matter.
     */
    public Image loadImage(String key)
    {
        return midlet.loadImage(key, 0);
    }

    public void pumpLoading(int amount)
    {
        loadProgress += amount;
        repaintProgress();
    }

    public void repaintProgress()
    {
        repaint();
        serviceRepaints();
    }

    public boolean canMoveTo(Enemy actor, int steps, int tileX, int tileY)
    {
        return false;
    }

    public boolean canMoveActor(Enemy actor)
    {
        return false;
    }

    public boolean canPlaceActor(Enemy actor)
    {
        return false;
    }

    public int nextRandom()
    {
        return random.nextInt();
    }

    public void saveTopScores(boolean send)
    {
    }

    public void showMessage(String text, boolean flag)
    {
    }

    public void hideNotify()
    {
    }

    public void showNotify()
    {
        repaint();
    }

    private void tick()
    {
        if(gameState == STATE_TITLE && frameSequence != null)
            frameSequence.advance();
    }

    protected synchronized void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        if(gameState == STATE_TITLE)
        {
            String menu[] = gameData.texts[0];
            if(action == UP)
                menuIndex = (menuIndex + 4) % 5;
            else if(action == DOWN)
                menuIndex = (menuIndex + 1) % 5;
            else if(action == FIRE)
                chooseMenu();
        }
    }

    protected synchronized void keyReleased(int keyCode)
    {
    }

    private void chooseMenu()
    {
        gameData.playClick();
        switch(menuIndex)
        {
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

    protected synchronized void paint(Graphics g)
    {
        int width = getWidth();
        int height = getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        if(errorText != null)
        {
            g.drawString(errorText, 2, height / 2, Graphics.LEFT | Graphics.TOP);
            return;
        }
        switch(gameState)
        {
        case STATE_LOADING:
            g.drawRect(10, height / 2, width - 21, 8);
            g.fillRect(12, height / 2 + 2, (width - 24) * Math.min(loadProgress, 100) / 100, 5);
            if(gameData != null && gameData.texts != null)
                g.drawString(gameData.texts[1][3], width / 2, height / 2 - 4, Graphics.HCENTER | Graphics.BOTTOM);
            break;
        case STATE_TITLE:
            g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            if(frameSequence != null)
            {
                drawPos.setXY(width / 2 - frameSequence.getFirstHeight() / 2, 30);
                frameSequence.paint(g, drawPos);
            }
            for(int item = 0; item < 5; item++)
            {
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
        }
    }
}
