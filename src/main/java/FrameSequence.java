import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class FrameSequence {
  private Vector frames;
  /**
   * advance() spends framesPerSlot+1 calls on each frame before moving on.
   */
  private byte framesPerSlot = 10;
  private byte currentIndex;
  private byte frameCounter;
  private int rotation = 0;

  public FrameSequence(byte slotLength) {
    frames = new Vector();
    currentIndex = 0;
    frameCounter = 0;
    framesPerSlot = slotLength;
  }

  public void releaseAll() {
    if (frames != null) {
      for (int i = 0; i < frames.size(); i++) {
        MyImage frame = (MyImage)frames.elementAt(i);
        if (frame != null) {
          frame.clearImage();
          frame = null;
        }
      }

      currentIndex = 0;
      frames.removeAllElements();
    }
  }

  public void paint(Graphics graphics, Vec4 vec) {
    try {
      MyImage frame = (MyImage)this.frames.elementAt(this.currentIndex);
      if (frame == null)
        return;
      int savedRotation = frame.getRotation();
      // The sequence's rotation is applied only for this draw, and the frame's own rotation
      // is put back afterwards.
      frame.setRotation(this.rotation);
      frame.drawAt(graphics, vec);
      frame.setRotation(savedRotation);
    }
    catch (Exception ex) {
    }
  }

  public MyImage getFrame(int index) {
  // Permet d'avoir un frame suivant son index 'index'
    if (index < this.frames.size()) {
      return (MyImage)this.frames.elementAt(index);
    }

    return null;
  }

  public void addFrame(MyImage frame) {
  //Permet d'ajouter un frame (sous forme d'une image) dans 'frames'
    this.frames.addElement(frame);
  }

  public int getFirstHeight() {
    return getFrame(0).getHeight();
  }

  public int getFirstWidth() {
    return getFrame(0).getWidth();
  }

  public int getCount() {
    return frames.size();
  }

  public int getTotalLength()
  {
    // advance() shows each frame for framesPerSlot+1 calls.
    return frames.size() * (framesPerSlot + 1);
  }

  public byte getCurrentIndex() {
    return currentIndex;
  }

  public boolean isLast() {
  // Permet de savoir si l'index de frame actuel est le dernier frame 
    return currentIndex == frames.size() - 1;
  }

  public void setRotation(int angle)
  {
  //Permet de définir 'rotation' avec la valeur passée en entrée 'angle'
    rotation = angle;
  }

  public void setCurrentIndex(int index)
  {
  // Permet de définir / set l'index actuel courant cad  'currentIndex' en précisant en entré 'index'
    if (index < frames.size())
      currentIndex = (byte)index;
    else {
      // An index past the end is clamped to the last frame. With no frames this gives -1.
      currentIndex = (byte)(frames.size() - 1);
    }
  }

  public void advance() {
    // The post-increment means each frame shows for framesPerSlot+1 calls. With no frames, the
    // modulo divides by zero.
    if (frameCounter++ >= framesPerSlot) {
      frameCounter = 0;
      currentIndex = (byte)(currentIndex + 1);
      currentIndex %= frames.size();
    }
  }

  public void retreat() {
  // Revient au frame précédent
    currentIndex = (byte)(currentIndex - 1);
    // Moving back from the first frame wraps to the last one.
    if (currentIndex < 0)
      currentIndex = (byte)(frames.size() - 1);
  }
}
