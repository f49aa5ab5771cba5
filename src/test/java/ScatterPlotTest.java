/*
 * Runs the ScatterPlot program end to end and checks its exit code, its standard output and error
 * text, and pixels of the JPEG it writes. Each test writes tab-separated input into a temporary
 * folder and starts the program through run or plot. Those calls store their results in the exit,
 * out, err, indir and outdir fields. Each later call overwrites those fields, so a test must check
 * them before its next run or plot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// ScatterPlot.main ends in System.exit, so each test starts the built program in a child JVM, as a
// user does, on files written into a temporary folder.
public class ScatterPlotTest{
  /**
   * JUnit makes a fresh folder before each test and deletes it afterward, so files written by one
   * test never reach another.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Tab-separated title lines that tests put before their data lines when they need a labelled
   * plot.
   */
  private static final String TITLES = "title\tSales\nsubtitle\tBy month\nxtitle\tMonth\nytitle\tUnits\n";

  private File indir;
  private File outdir;
  private int exit;
  private String out;
  private String err;

  private void run(String... args) throws Exception{
    // Starts the same java binary as the test JVM, with the classpath target/classes relative to
    // the working directory, so tests need compiled classes and must run from the project root.
    List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "ScatterPlot"));
    cmd.addAll(Arrays.asList(args));
    File o = tmp.newFile();
    File e = tmp.newFile();
    // Output and error go to files, not pipes, so the child can't stall on a full pipe buffer
    // while waitFor blocks.
    exit = new ProcessBuilder(cmd).redirectOutput(o).redirectError(e).start().waitFor();
    out = new String(Files.readAllBytes(o.toPath()));
    err = new String(Files.readAllBytes(e.toPath()));
  }

  // Writes text to data.txt in a new input folder, plots it to plot.jpg in a new output folder and
  // returns the image, or null when none was written.
  private BufferedImage plot(String text, String... extra) throws Exception{
    indir = tmp.newFolder();
    outdir = tmp.newFolder();
    Files.write(new File(indir, "data.txt").toPath(), text.getBytes());
    List<String> args = new ArrayList<>(Arrays.asList("-s", "data.txt", "-d", "plot.jpg", "-indir", indir.getPath(), "-outdir", outdir.getPath()));
    args.addAll(Arrays.asList(extra));
    run(args.toArray(new String[0]));
    File jpg = new File(outdir, "plot.jpg");
    // Null means the program wrote no plot.jpg.
    return jpg.exists() ? ImageIO.read(jpg) : null;
  }

  // Darkness (0 white, 255 black) of the darkest pixel within 2 pixels of (x, y); JPEG blurs colours.
  private static int dark(BufferedImage img, int x, int y){
    int d = 0;
    for(int i=x-2; i<=x+2; ++i){
      for(int j=y-2; j<=y+2; ++j){
        int rgb = img.getRGB(i, j);
        // Averages red, green and blue and inverts the result, so black gives 255 and
        // (128,128,128) gives 127; x and y must be at least 2 pixels from every edge or getRGB
        // throws.
        d = Math.max(d, 255 - (((rgb>>16)&255) + ((rgb>>8)&255) + (rgb&255))/3);
      }
    }
    return d;
  }

  private double number_after(String label){
    // Parses the first whitespace-separated token after the first occurrence of label, so a label
    // of "pixels_per_box: " in output containing "pixels_per_box: 103.0 ..." gives 103.0; the
    // label must occur in out.
    return Double.parseDouble(out.substring(out.indexOf(label) + label.length()).trim().split("\\s")[0]);
  }

  @Test public void plotsTitlesGridAndPoints() throws Exception{
    // x 0..37 and y 0..12 give a grid x 0..40, y 0..15 with 5 units and 103 pixels a box.
    BufferedImage img = plot(TITLES + "data\t0\t0\ndata\t37\t12\ndata\t22\t7\n");
    assertEquals(out + err, 0, exit);
    assertTrue(out, out.contains("grid min/max: 0.0 40.0, 0.0 15.0"));
    assertEquals(1024, img.getWidth());
    assertEquals(768, img.getHeight());
    // With 103 pixels a box and the grid starting at pixel 100, x = 5 lies at 100 + 103 = 203.
    assertTrue(dark(img, 203, 150) > 128);                             // grid line x = 5
    assertTrue(dark(img, 150, 203) > 128);                             // grid line y = 10
    // Gives pixel (100 + 2266/5, 100 + 824/5) = (553, 264) in integer division.
    assertTrue(dark(img, 100 + 22*103/5, 100 + (15-7)*103/5) > 128);   // the point (22, 7)
    assertTrue(dark(img, 150, 150) < 64);                              // inside a box
    assertTrue(dark(img, 600, 600) < 64);                              // below the grid

    // A title line with no text gives an empty title.
    assertTrue(plot("title\t\nytitle\ndata\t1\t1\n") != null);
    assertEquals(out + err, 0, exit);
  }

  @Test public void widthAndHeightSizeTheImage() throws Exception{
    // Overrides the 1024 by 768 size produced when -w and -h are absent.
    BufferedImage img = plot(TITLES + "data\t0\t0\ndata\t37\t12\n", "-w", "640", "-h", "480");
    assertEquals(640, img.getWidth());
    assertEquals(480, img.getHeight());
  }

  @Test public void missingDestinationIsAnError() throws Exception{
    indir = tmp.newFolder();
    Files.write(new File(indir, "data.txt").toPath(), "data\t1\t1\n".getBytes());
    // Omits -d; because outdir is indir, finding only data.txt there afterwards shows nothing was
    // written.
    run("-s", "data.txt", "-indir", indir.getPath(), "-outdir", indir.getPath());
    assertNotEquals(0, exit);
    assertTrue(err, err.contains("No destination file specified"));
    assertTrue(err, err.contains("usage: java ScatterPlot"));
    assertEquals(1, indir.list().length);
  }

  @Test public void unreadableOrEmptyInputWritesNoImage() throws Exception{
    // Run only to create indir and outdir; the next run names a file that isn't in indir.
    plot("data\t1\t1\n");
    run("-s", "missing.txt", "-d", "none.jpg", "-indir", indir.getPath(), "-outdir", outdir.getPath());
    assertTrue(out, out.contains("can't open input file"));
    assertFalse(new File(outdir, "none.jpg").exists());

    // Comment, blank and whitespace-only lines give no data, so no JPEG is written.
    assertNull(plot("# only a comment\n\n   \n"));
  }

  @Test public void rangeRules() throws Exception{
    // A single point (5, 5) is expected to be widened by 10 each side to -5..15.
    plot("data\t5\t5\n");
    assertTrue(out, out.contains("Only one data point"));
    assertTrue(out, out.contains("data min/max: -5.0 15.0, -5.0 15.0"));

    // x spans 3 to 3.5 and y 3 to 3.25; both ranges are expected pushed out by 1 at each end, then
    // the grid rounded out to multiples of 5.
    plot("data\t3\t3\ndata\t3.5\t3.25\n");
    assertTrue(out, out.contains("Separating xmin, xmax"));
    assertTrue(out, out.contains("Separating ymin, ymax"));
    assertTrue(out, out.contains("data min/max: 2.0 4.5, 2.0 4.25"));
    assertTrue(out, out.contains("grid min/max: 0.0 5.0, 0.0 5.0"));
  }

  @Test public void gridHoldsTheSmallestAndLargestPoints() throws Exception{
    // One set is all positive and one all negative, so both a grid starting at 0 and one ending at
    // 0 are checked.
    double[][][] sets = { {{1, 2}, {10, 30}, {37, 12}, {20, 5}}, {{-3, -4}, {-30, -12}, {-17, -2}} };
    double[][] grids = { {0, 40, 0, 30}, {-30, 0, -15, 0} };
    for(int k=0; k<sets.length; ++k){
      String text = "";
      for(double[] p : sets[k])text += "data\t" + p[0] + "\t" + p[1] + "\n";
      BufferedImage img = plot(text);
      double[] g = grids[k];
      assertTrue(out, out.contains("grid min/max: " + g[0] + " " + g[1] + ", " + g[2] + " " + g[3]));
      // Both grids have 5 units a box; the grid's upper-left corner is at (100, 100).
      double ppu = number_after("pixels_per_box: ")/5;
      for(double[] p : sets[k]){
        int px = (int) ((p[0]-g[0])*ppu + 100);
        // Pixel y grows downward, so y is measured from the grid's top g[3]; for (-3, -4) with top
        // 0, py = 4*ppu + 100.
        int py = (int) ((g[3]-p[1])*ppu + 100);
        assertTrue(px >= 100 && px <= 100 + (g[1]-g[0])*ppu && py >= 100 && py <= 100 + (g[3]-g[2])*ppu);
        assertTrue(dark(img, px, py) > 128);
      }
    }
  }

  @Test public void verboseListsTheInputDirectory() throws Exception{
    plot("data\t1\t1\n", "-v");
    // Verbose mode prints the folder path and then each entry indented by four spaces.
    assertTrue(out, out.contains(indir.getPath() + " contains:"));
    assertTrue(out, out.contains("    data.txt"));

    String file = new File(indir, "data.txt").getPath();
    // Passes the data file itself as -indir, which verbose mode reports as not a directory.
    run("-v", "-s", "data.txt", "-d", "plot.jpg", "-indir", file, "-outdir", outdir.getPath());
    assertTrue(out, out.contains(file + " is not a directory"));
  }
}
