import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

////////////////////////////////////////////////////////////////
// Canvas created in fullscreen mode, reporting a fixed
// 176x220 size
////////////////////////////////////////////////////////////////
public class FullScreenCanvas extends Canvas {

  public FullScreenCanvas() { setFullScreenMode(true); }
  
  public int getWidth() {
    return 176;
  }
  
  public int getHeight() {
    return 220;
  }
  
  public void paint(Graphics g) { 
  }
  
}
