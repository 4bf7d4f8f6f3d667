/**
 * Holds a point of four short components. setXY and the two-argument constructor touch only x and
 * y, and the setters cast int inputs to short, dropping high bits. copyFrom copies all four, and
 * sign returns -1, 0 or 1.
 */
public class Vec4
{
    public short x;
    public short y;

    public Vec4(short x, short y)
    {
        this.x = x;
        this.y = y;
    }

    public Vec4()
    {
        z = w = y = x = 0;
    }

    public short z;
    public short w;

    public void copyFrom(Vec4 other)
    {
        x = other.x;
        y = other.y;
        z = other.z;
        w = other.w;
    }

    public void setXYZW(int ix, int iy, int iz, int iw)
    {
        x = (short)ix;
        y = (short)iy;
        z = (short)iz;
        w = (short)iw;
    }

    public void setXY(int ix, int iy)
    {
        x = (short)ix;
        y = (short)iy;
    }

    public static final int sign(int val)
    {
        if(val < 0)
            return -1;
        return val > 0 ? 1 : 0;
    }

    public void addScaled(Vec4 other, int scale)
    {
        x += other.x * scale;
        y += other.y * scale;
    }
}
