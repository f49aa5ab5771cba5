import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ScatterPlot{
  private static boolean verbose = false;
  private static String source = null;
  private static String dest = null;
  private static String indir = null;
  private static String outdir = null;

  private static String usage = "usage: java ScatterPlot -h <height> -w <width> -s <source> -d <dest> -indir <dir> -outdir <dir>";

  private static int canvas_w = 1024;
  private static int canvas_h = 768;

  private Hashtable colors = new Hashtable();

  private Vector lines = new Vector();
  private Vector points = new Vector();  // for storing the x,y points read from the data file.

  private double x_min = Double.MAX_VALUE;
  private double x_max = -Double.MAX_VALUE;
  private double y_min = Double.MAX_VALUE;
  private double y_max = -Double.MAX_VALUE;
  
  // These are the title and axes labels for the graph.
  private String plot_title = "";
  private String sub_title = "";
  private String x_axis_title = "";
  private String y_axis_title = "";

  // These are the pixel margins on the outside of the graph. They are where
  // strings are written, such as the grid values, and the chart's title and
  // axes labels.
  private int graph_margin_top = 100;
  private int graph_margin_bot = 100;
  private int graph_margin_left = 100;
  private int graph_margin_right = 100;

  /**
   * This reads the margin fields above, so they must stay declared before it.
   */
  private int graph_org_x = graph_margin_left;  // upper-left corner of actual grid in the chart.
  private int graph_org_y = graph_margin_top;

  private int graph_w = 0;          // width of graph area after removing margins
  private int graph_h = 0;          // height of graph area after removing margins

  private BufferedImageCanvas canvas = null;

  public ScatterPlot(){
    canvas = new BufferedImageCanvas(canvas_w, canvas_h);
    // With the default 1024x768 canvas and 100-pixel margins, this gives 824 by 568.
    graph_w = canvas_w - graph_margin_left - graph_margin_right;
    graph_h = canvas_h - graph_margin_top - graph_margin_bot;

    colors = new Hashtable();
    colors.put("black", Color.black);
    colors.put("red", Color.red);
    colors.put("blue", Color.blue);
    colors.put("green", Color.green);
  }

  // Process an input file containing titles and x,y data points, draw them
  // on the scatter plot and write the result.
  private void process_file(){
    // read the data from the source file
    Vector vv = read_file(indir+"/"+source);
    // A missing or empty file ends processing without writing an image.
    if(vv==null || vv.size()==0)return;

    for(int i=0; i<vv.size(); ++i){
      // StringTokenizer drops empty tokens, so a run of tabs counts as one separator. A title line
      // with no second field sets an empty title, data lines need three fields, and lines with any
      // other id are ignored.
      Vector v = tokenize((String) vv.elementAt(i), "\t");
      if(v.size()<1)continue;

      String id = (String) v.elementAt(0);

      if(id.equalsIgnoreCase("title")){
	plot_title = v.size()>1 ? (String) v.elementAt(1) : "";
	
      }else if(id.equalsIgnoreCase("subtitle")){
	sub_title = v.size()>1 ? (String) v.elementAt(1) : "";

      }else if(id.equalsIgnoreCase("xtitle")){
	x_axis_title = v.size()>1 ? (String) v.elementAt(1) : "";

      }else if(id.equalsIgnoreCase("ytitle")){
	y_axis_title = v.size()>1 ? (String) v.elementAt(1) : "";

      }else if(id.equalsIgnoreCase("data")){
	double x = Double.parseDouble((String) v.elementAt(1));
	double y = Double.parseDouble((String) v.elementAt(2));
	Point2D.Double pnt = new Point2D.Double(x,y);
	points.add(pnt);
	
	if(x < x_min)x_min = x;
	if(x > x_max)x_max = x;
	if(y < y_min)y_min = y;
	if(y > y_max)y_max = y;
      }
    }

    // The grid is computed only after every line is read, because its range depends on all data
    // points.
    compute_grid(x_min, x_max, y_min, y_max);

    // Write the contents of the canvas to an output file.
    canvas.write(outdir+"/"+dest);
  }

  // This routine is used to determine what labels to put on the axes of the
  // scatter plot.
  private void compute_grid(double xmin, double xmax, double ymin, double ymax){
    if(points.size()==1){
      System.out.println("Only one data point");
      // A lone point gives a zero range on both axes, so it is padded by 10 in every direction.
      xmin -= 10.0; xmax += 10.0; ymin -= 10.0; ymax += 10.0;
    }
    // Spans under 1 are widened by 1 on each side, so the range is never zero when it is divided
    // below.
    if((xmax-xmin) < 1.0){
      System.out.println("Separating xmin, xmax");
      xmax += 1.0;
      xmin -= 1.0;
    }
    if((ymax-ymin) < 1.0){
      System.out.println("Separating ymin, ymax");
      ymax += 1.0;
      ymin -= 1.0;
    }
 
    System.out.println("data min/max: " + xmin + " " + xmax + ", " + ymin + " " + ymax);

    // base increment for the grid units
    double base_incr = 5.0;

    // to determine appropriate graph axis box size, compute size in x and y
    // and use the maximum of the two.
    int box_size_x = box_size(xmin, xmax, base_incr);
    int box_size_y = box_size(ymin, ymax, base_incr);
    // One box size serves both axes, so grid boxes are square. For example, x 0..37 and y 0..12
    // give box_size 1 and units_per_box 5. The grid then runs x 0..40 and y 0..15, which is 8 by 3
    // boxes.
    int box_size = Math.max(box_size_x, box_size_y);
    if(box_size < 1)box_size = 1;

    // Units per box in real coordinates: the box multiplier times the base
    // increment.
    double units_per_box = box_size * base_incr;

    // grid will start at the highest whole box_size interval at or below the minimum and end at
    // the lowest one at or above the maximum. Subtracting from 0.0 keeps a zero end from reading -0.0.
    double grid_x_min = 0.0 - next_incr(-xmin, units_per_box);  
    double grid_x_max = next_incr(xmax, units_per_box);
    double grid_y_min = 0.0 - next_incr(-ymin, units_per_box);
    double grid_y_max = next_incr(ymax, units_per_box);

    System.out.println("grid min/max: " + grid_x_min + " " + grid_x_max + ", " + grid_y_min + " " + grid_y_max);

    // how many boxes in each direction
    double num_x_boxes = (grid_x_max - grid_x_min)/units_per_box;
    double num_y_boxes = (grid_y_max - grid_y_min)/units_per_box;

    // size of each box in pixels
    double pixels_per_box = Math.min(graph_w/num_x_boxes, graph_h/num_y_boxes);
    // Flooring puts every tick on a whole-pixel spacing.
    pixels_per_box = Math.floor(pixels_per_box);
    double pixels_per_unit = pixels_per_box/units_per_box;
    System.out.println("pixels_per_box: " + pixels_per_box);

    Color color = Color.black;

    int grid_w = (int) (num_x_boxes * pixels_per_box);
    int grid_h = (int) (num_y_boxes * pixels_per_box);

    // draw x-axis ticks
    for(double x=grid_x_min; x<=grid_x_max; x+=units_per_box){
      int px = (int) ((x-grid_x_min)*pixels_per_unit+graph_org_x);  // compute x position in pixels
      canvas.drawLine(px, graph_org_y, px, graph_org_y+grid_h, 1, color);
      String s = "" + x;
      int w = canvas.stringLength(s);
      canvas.drawString(s, px - w/2, graph_org_y+grid_h+15, color);
    }

    // draw y-axes ticks
    for(double y=grid_y_min; y<=grid_y_max; y+=units_per_box){
      int py = (int) ((grid_y_max-y)*pixels_per_unit+graph_org_y);  // compute y position in pixels, flipped like the points
      canvas.drawLine(graph_org_x, py, graph_org_x+grid_w, py, 1, color);
      String s = "" + y;
      int w = canvas.stringLength(s);
      canvas.drawString(s, graph_org_x-w-5, py+3, color);
    }

    // Scale each point to the grid and draw it
    double scale_x = grid_w/(grid_x_max-grid_x_min);
    double scale_y = grid_h/(grid_y_max-grid_y_min);
    for(int i=0; i<points.size(); ++i){
      Point2D.Double pnt = (Point2D.Double) points.elementAt(i);
      double x = pnt.getX();
      double y = pnt.getY();

      // Compute position of x,y in the grid. Translate it by graph_org to
      // make sure the grid and graph locations are computed.
      // y values on the grid increase in the opposite direction from the
      // canvas, so compute grid_y_max - y to flip the y values for the grid.
      int px = (int) (scale_x * (x-grid_x_min) + graph_org_x);
      int py = (int) (scale_y * (grid_y_max-y) + graph_org_y);

      canvas.drawRect(px, py, 4, 4, 1, color);
    }
     
    // Draw title for the graph.
    canvas.setFontStyle(Font.BOLD);
    int len = canvas.stringLength(plot_title);
    canvas.drawString(plot_title, graph_org_x + grid_w/2-len/2, graph_org_y-50, color);
    len = canvas.stringLength(sub_title);
    canvas.drawString(sub_title, graph_org_x + grid_w/2-len/2, graph_org_y-30, color);
    len = canvas.stringLength(x_axis_title);
    canvas.drawString(x_axis_title, graph_org_x + grid_w/2-len/2, graph_org_y+grid_h+50, color);
    len = canvas.stringLength(y_axis_title);
    // The baseline sits at x = 50 in the left margin. Starting len/2 below the grid's middle
    // centres the rotated text vertically.
    canvas.drawVertString(y_axis_title, 50, graph_org_y + grid_h/2+len/2, color);

    // restore the default font so no other text is drawn differently.
    canvas.restoreFont();
  }

  // Returns the smallest box multiplier for which the grid between low and
  // high, in steps of multiplier * base_incr, spans at most 10 boxes.
  private int box_size(double low, double high, double base_incr){
    int box_len = 0;

    while(true){
      box_len++;
      double box_incr = box_len * base_incr;
      double start = -next_incr(-low, box_incr);
      double limit = (next_incr(high, box_incr) - start)/box_incr;
      if(limit <= 10.0)break;
    }
    return(box_len);
  }

  // This routine rounds the given value up to a multiple of the specified
  // increment. Adding 0.0 turns a -0.0 result into 0.0.
  private double next_incr(double val, double incr){
    double intervals = Math.ceil(val/incr);
    return( intervals * incr + 0.0 );
  }
  
  // Split a string into tokens. If delim is null, the input string is split
  // in the same way that the StringTokenizer(String) constructor works. It
  // splits the string on whitespace.
  private static Vector tokenize(String in, String delim){
    StringTokenizer st;
    if(delim == null){
      st = new StringTokenizer(in);
    }else{
      st = new StringTokenizer(in, delim);
    }
    Vector v = new Vector();
    while(st.hasMoreTokens()){
      v.add(st.nextToken());
    }
    return(v);
  }

  // Read a file and return the contents as a vector of lines. Blank lines
  // and lines beginning with '#' are skipped. Returned vector is null if file
  // cannot be opened.
  private Vector read_file(String filename){
    Vector v = new Vector();

    BufferedReader br;
    String line;

    System.out.println("ScatterPlot processing '" + filename + "'");

    try{
      br = new BufferedReader(new FileReader(filename));
    }catch(Exception e){
      System.out.println("ScatterPlot can't open input file '" + filename + "'");
      e.printStackTrace();
      return(null);
    }

    try{
      while((line=br.readLine()) != null){
	if(line.trim().length()==0 || line.startsWith("#"))continue;
	v.add(line);
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    try{ br.close(); }catch(Exception e){}
    return(v);
  }

  public void list_files(String path){
    try{
      File f = new File(path);

      if(!f.isDirectory()){
	System.out.println(path + " is not a directory");
	return;
      }

      String[] files = f.list();
      System.out.println(path + " contains: ");
      for(int i=0; i<files.length; ++i){
	System.out.println("    " + files[i]);
      }

    }catch(Exception e){
      e.printStackTrace();
    }
  }

  private static void parseArgs(String[] args){
    for(int i=0; i<args.length; ++i){
      String arg = args[i];

      if(arg.equals("-v")){
	verbose = true;

      }else if(arg.equals("-s")){
	source = args[++i];

      }else if(arg.equals("-d")){
	dest = args[++i];

      }else if(arg.equals("-indir")){
	indir = args[++i];

      }else if(arg.equals("-outdir")){
	outdir = args[++i];

      }else if(arg.equals("-w")){
	canvas_w = Integer.parseInt(args[++i]);

      }else if(arg.equals("-h")){
	canvas_h = Integer.parseInt(args[++i]);

      }else{
	System.out.println("Unknown arg: " + arg);
      }
    }

    if(source==null){
      System.err.println("No source file specified");
      System.err.println(usage);
      System.exit(-1);
    }

    if(dest==null){
      System.err.println("No destination file specified");
      System.err.println(usage);
      System.exit(-1);
    }

    if(indir==null){
      System.err.println("No input directory specified");
      System.err.println(usage);
      System.exit(-1);
    }

    if(outdir==null){
      System.err.println("No output directory specified");
      System.err.println(usage);
      System.exit(-1);
    }

  }
  
  public static void main(String[] args){
    // This must run before the constructor, because the constructor sizes the canvas from canvas_w
    // and canvas_h, which -w and -h set here.
    parseArgs(args);

    ScatterPlot sp = new ScatterPlot();

    if(verbose)sp.list_files(indir);
    sp.process_file();
    System.exit(0);
  }
}
