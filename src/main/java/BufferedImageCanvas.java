import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/*
  This class provides support for using a BufferedImage object as a
  canvas for drawing. Methods are provided to draw a line, draw text,
  and write the BufferedImage to a destination file.
*/
public class BufferedImageCanvas{
  private Graphics2D ig;
  private BufferedImage image;
  private int width;
  private int height;
  private Font orig_font;

  public BufferedImageCanvas(int nwidth, int nheight){
    width = nwidth;
    height = nheight;
    // TYPE_INT_RGB has no alpha channel, so the image can go directly to the JPEG writer used in
    // write.
    image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    
    ig = image.createGraphics();
    // start with a white background and black drawing color.
    ig.setColor(Color.white);
    ig.fillRect(0,0,width,height);
    ig.setColor(Color.black);

    // save the original font
    orig_font = ig.getFont();
  }

  // Write the current image to a destination file
  public void write(String dest){
    try{
      System.out.println("writing to: " + dest);
      if(!ImageIO.write(image, "jpg", new File(dest))){
	System.out.println("ImageIO.write of " + dest + " returns false");
      }
    }catch(Exception e){
      e.printStackTrace();
      // A failed write ends the program with an error status, so no run reports success without an image.
      System.exit(-1);
    }
  }

  public int stringLength(String s){
    // Width is measured with the current font and truncated to whole pixels, so set the font
    // before measuring.
    return (int) ig.getFontMetrics().getStringBounds(s, ig).getWidth();
  }

  // draw a line between two points
  public void drawLine(int x0, int y0, int x1, int y1, int thickness, Color color){
    ig.setColor(color);
    BasicStroke stroke = new BasicStroke(thickness);
    ig.setStroke(stroke);
    Line2D.Double newLine = new Line2D.Double(x0, y0, x1, y1);
    ig.draw(newLine);
  }

  // draw a rectangle
  public void drawRect(int x0, int y0, int w, int h, int thickness, Color color){
    ig.setColor(color);
    BasicStroke stroke = new BasicStroke(thickness);
    ig.setStroke(stroke);
    // (x0, y0) is the centre. w/2 and h/2 use integer division, so w=4 spans x0-2 to x0+2.
    Rectangle2D.Double newRect = new Rectangle2D.Double(x0-w/2, y0-h/2, w, h);
    ig.draw(newRect);
  }

  // draw a string
  public void drawString(String str, int x, int y, Color color){
    ig.setColor(color);
    ig.drawString(str, x, y);
  }

  // draw a string in vertical orientation
  public void drawVertString(String str, int x, int y, Color color){
    AffineTransform orig_trans = ig.getTransform();
    
    // The rotation replaces the whole current transform instead of composing with it. Turning -90
    // degrees about (x, y) makes the text read bottom to top, starting at that point.
    AffineTransform trans = AffineTransform.getRotateInstance(-Math.PI/2.0, x, y);
    ig.setTransform(trans);
    ig.setColor(color);
    ig.drawString(str, x, y);

    // Restoring the transform keeps later drawing unrotated.
    ig.setTransform(orig_trans);
  }

  /**
   * Keeps the current font name and size. style takes Font constants such as Font.BOLD.
   */
  public void setFontStyle(int style){
    Font font = ig.getFont();
    String fontname = font.getName();
    int fontsize = font.getSize();
    font = new Font(fontname,style,fontsize);
    ig.setFont(font);
  }

  public void setFontSize(int size){
    Font font = ig.getFont();
    String fontname = font.getName();
    int fontstyle = font.getStyle();
    font = new Font(fontname,fontstyle,size);
    ig.setFont(font);
  }

  public int getFontSize(){
    Font font = ig.getFont();
    int fontsize = font.getSize();
    return(fontsize);
  }

  public void restoreFont(){
    ig.setFont(orig_font);
  }
}
