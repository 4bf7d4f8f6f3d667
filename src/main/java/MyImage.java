/*
 * Draws a width-by-height region of a larger Image, found at offsetX, offsetY in the source. It
 * clips to the target rectangle and draws the whole image shifted so the region lands there.
 * drawAt adds rotation and flips through the Nokia DirectGraphics extension, remapping the offsets
 * for the transformed image and putting them back afterwards. Each draw saves the Graphics clip in
 * static fields shared by all instances and restores it when done.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MyImage
{
    public short offsetX;
    public short offsetY;
    private short width;
    private short height;
    /**
     * 0 draws plainly; any value above 0 is passed to DirectGraphics.drawImage as its transform.
     */
    private int rotation;
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipHeight;
    public static int savedClipWidth;
    public static final int ANGLE_90 = 90;
    public static final int ANGLE_180 = 180;
    public static final int ANGLE_270 = 270;
    public static final int FLAG_FLIP_H = 8192;
    public static final int FLAG_FLIP_V = 16384;
    private Image image;

    public MyImage()
    {
        rotation = 0;
    }

    public void setImageRegion(Image img, short x, short y, short w, short h)
    {
        image = img;
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
    }

    public static MyImage create(Image img, int x, int y, int w, int h)
    {
        MyImage obj = new MyImage();
        obj.setImageRegion(img, (short)x, (short)y, (short)w, (short)h);
        return obj;
    }

    public Image getImage()
    {
        return image;
    }

    public void clearImage()
    {
        image = null;
    }

    public void setRegion(short x, short y, short w, short h)
    {
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
    }

    public void setRegionArray(short params[])
    {
        offsetX = params[0];
        offsetY = params[1];
        width = params[2];
        height = params[3];
    }

    /**
     * clipRect intersects the current clip, so the region never draws outside it. For example, a
     * 16x16 region at (32,0) drawn at (100,50) puts the image at (68,50), and only x 100 to 115
     * shows.
     */
    public void drawClipped(Graphics g, int x, int y)
    {
        try
        {
            savedClipX = g.getClipX();
            savedClipY = g.getClipY();
            savedClipHeight = g.getClipHeight();
            savedClipWidth = g.getClipWidth();
            g.clipRect(x, y, width, height);
            g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        catch(Exception ex)
        {
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            System.out.println(ex.toString() + "MyImage.draw");
        }
    }

    public void drawAt(Graphics g, Vec4 pos)
    {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipHeight = g.getClipHeight();
        savedClipWidth = g.getClipWidth();
        short prevOffX = offsetX;
        short prevOffY = offsetY;
        if(rotation > 0)
        {
            // map the source offsets into the transformed image before drawing
            if(rotation == ANGLE_90)
            {
                offsetY = (short)(image.getWidth() - offsetX - width);
                offsetX = prevOffY;
            } else
            if(rotation == ANGLE_270)
            {
                offsetY = offsetX;
                offsetX = prevOffY;
            } else
            {
                // 180 and the flips mirror the offsets across the axes that they turn over.
                if(rotation != FLAG_FLIP_V)
                    offsetX = (short)(image.getWidth() - offsetX - width);
                if(rotation == ANGLE_180 || rotation == FLAG_FLIP_V)
                    offsetY = (short)(image.getHeight() - offsetY - height);
            }
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            if(rotation == FLAG_FLIP_H)
                g.clipRect(pos.x, pos.y, width, height * 2);
            else
                g.clipRect(pos.x, pos.y, width, height);
            dg.drawImage(image, pos.x - offsetX, pos.y - offsetY, Graphics.TOP | Graphics.LEFT, rotation);
            dg = null;
            // Put back so the stored region stays in source coordinates for the next draw.
            offsetX = prevOffX;
            offsetY = prevOffY;
            g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        else
            drawClipped(g, pos.x, pos.y);
    }

    public void drawSimple(Graphics g, int x, int y)
    {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipHeight = g.getClipHeight();
        savedClipWidth = g.getClipWidth();
        // setClip replaces the current clip instead of intersecting it as drawClipped does, and no
        // exception is caught here.
        g.setClip(x, y, width, height);
        g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public int getHeight()
    {
        return height;
    }

    public int getRotation()
    {
        return rotation;
    }

    public int getWidth()
    {
        return width;
    }

    public void setRotation(int val)
    {
        rotation = val;
    }
}
