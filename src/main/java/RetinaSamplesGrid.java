import ij.IJ;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Builds a spiral sample grid in polar retinal degrees around the fovea, then maps it to pixels
 * for the report file and the display overlay.
 */
public class RetinaSamplesGrid
  {
    private static final double mmPerRetinalDegree = 0.2;
    private static final double mmPerVisualDegree = 0.288;
    /**
     * assumes square images
     */
    private static final int canvasSize = 1024;


    /**
     * pixelsPerVisualDegree sets the spacing between data points
     * which increases linearly with pixelsPerVisualDegree
     */

    // inner disk field diameter of perimetry field - parafovea
    private static final double width0 = 240.0;
    // inner disk radius we might want to average over
    private static final double width1 = 2.0;
    // radial spacing parameters for field
    private static final double dRho0 = 0.05;
    /**
     * With dRho starting at 0.05 and growing 3% per ring, about 145 rings fit under 120, giving
     * about 145 * 8 + 1 = 1161 points.
     */
    private static final double maxRho = 120.0;
    // angular spacing parameters for field
    private static final double dTheta = 10.0;
    // field - spiral arms parameters
    private static final double[] thetas = {0.0, 45.0, 90.0, 135.0, 180.0, 225.0, 270.0, 315.0};

    // screen (in pixels) location of our fovea
    private int foveaX;
    private int foveaY;
    // scale factor converting our pixels to screen pixels along x
    private double scaleX;
    // scale factor converting our pixels to screen pixels along y
    private double scaleY;
    // the number of retina samples for the whole grid
    // defined by the (square) width of a Region of Interest parameter
    private int width;
    // assumed visual field angle of interest
    private int angle;

    // fixation disparity
    private double FD;
    // rotation of perimetry frame relative to screen
    private double rotateBy;

    // vortex mask - null if not used
    private ImageProcessor vmIP;


    private double pixelsPerVisualDegree;
    private double pixelsPerRetinalDegree;
    ArrayList<CC_Point2D> polarList;


    /**
     * Monkey Retina Imaging field specification
     * "physical" retina and overlay must be same size or crash later
     */
    public void report (FloatProcessor physical, String directory, String caseID, String modality)
      {
        CC_DelaunayN2 delaunay;
        PrintStream report = null;
        String reportPath = directory + "RetinaSamples1990_" + caseID + "_" + modality;
        try
          {
            report = new PrintStream (reportPath);
            report.printf ("%s\n", "L"); // grid type
            report.printf ("%6.3f\n", 11.45); // visual angle of grid
            report.printf ("%15.5f %15.5f\n", 0.0, 0.0); // center x y
            // short rectangle boundary
            report.printf ("%15.5f %15.5f\n", 21.0, 180.0);
          }
        catch (Exception fnf)
          {
            new MessageDialog (null, "ERROR", "Could not write " + reportPath);
            return;
          }

        // After the header the file holds the sample count, one row per sample, the triangle
        // count, then triangles as sample indices.
        int nSamples = polarList.size ();
        int nTriangles = 0;
        CC_Point2D[]points = new CC_Point2D[nSamples];
        report.printf ("%5d\n", nSamples);
        for (int i = 0; i < nSamples; i++)
          {
            CC_Point2D polarCoords = polarList.get (i);
            double eccentricity = polarCoords.getX ();
            // The reported angle subtracts rotateBy, while the pixel position below is taken from
            // the polar angle as stored.
            double theta = polarCoords.getY () - rotateBy;
            points[i] = polar2Cartesian (polarCoords);
          // ImageJ: zero is upper left / positive Y is down
            int x = foveaX + (int) (pixelsPerRetinalDegree * points[i].getX ());
            int y = foveaY + (int) (pixelsPerRetinalDegree * points[i].getY ());
            double pixelValue = physical.getPixelValue (x, y);
            if (null != vmIP)
              {
                // Samples where the mask is 128 or more are written as NaN instead of the image
                // value.
                if (vmIP.getPixelValue (x, y) >= 128.0d) pixelValue = Double.NaN;
              }
            report.printf ("%5d %s %15.5f %15.5f %15.5f\n", i, "R",
                                         eccentricity, theta, pixelValue);
          }
        // Triangle vertex indices match the sample indices i written above, because points is
        // filled in the same order.
        delaunay = new CC_DelaunayN2 (points);
        nTriangles = delaunay.triangles.size ();
        report.printf ("%5d\n", nTriangles);
        for (int[] triangle : delaunay.triangles)
          {
            report.printf ("%5d %5d %5d\n", triangle[0], triangle[1], triangle[2]);
          }
        report.close ();
      }


    /**
     * return an overlay for a GUI view
     */
    public Overlay getOverlay (Color overlayColor)
      {

        Overlay overlay = new Overlay ();
        float strokeWidth = 2.0f;

        for (int i = 0; i < polarList.size (); i++)
          {
            CC_Point2D point = polar2Cartesian (polarList.get (i));

            double xCenter = foveaX + pixelsPerRetinalDegree * point.getX ();
            double yCenter = foveaY + pixelsPerRetinalDegree * point.getY ();
            // Fixed 3-pixel dots; subtracting half the diameter centres each oval on its sample.
            double diameter = 3;
            double originX = xCenter - 0.5 * diameter;
            double originY = yCenter - 0.5 * diameter;
            Roi oval = new OvalRoi (originX, originY, diameter, diameter);
            oval.setStrokeWidth (strokeWidth);
            oval.setStrokeColor (overlayColor);

            overlay.add (oval);
          }
        return overlay;
      }


    /**
     * Given locus of the fovea, pixels per degree of visual field angle,
     * and x scale and y scale and FD and rotation and vortex mask, construct the grid
     * @param fx - fovea x coordinate pixels from upper left in our coordinates
     * @param fy - fovea y coordinate pixels from upper left in our coordinates
     * @param x_scale - scale along x
     * @param y_scale - scale along y
     * @param width - maximum width for which to display ROI
     * @param angle - assumed visual field angle for width - in degrees
     * @param FD - assumed fixation disparity
     * @param rotateBy - grid rotation degrees
     * @param vmIP - vortex mask - null accepted for no mask
     */
    public RetinaSamplesGrid (int fx, int fy, double x_scale, double y_scale, int width, int angle,
                              double FD, double rotateBy, ImageProcessor vmIP)
      {
        foveaX = fx;
        foveaY = fy;
        this.scaleX = x_scale;
        this.scaleY = y_scale;
        // Exact comparison; differing scales only log a warning, and construction still goes on.
        if (x_scale != y_scale)
          IJ.log ("RetinaSamplesGrid: WARNING x and y scales differ: call key operator!");
        this.width = width;
        this.angle = angle;
        this.FD = FD;
        this.rotateBy = rotateBy;
        this.vmIP = vmIP;
        // initialize reads width and angle, so it must run after every field is assigned.
        initialize ();
      }


    private void initialize ()
      {
        // For example, width 240 and angle 20 give 12 px per visual degree, and 12 * 0.2 / 0.288
        // gives about 8.33 px per retinal degree. An angle of 0 gives Infinity or NaN here instead
        // of an exception.
        pixelsPerVisualDegree = width / ((double) angle);
        pixelsPerRetinalDegree = pixelsPerVisualDegree * mmPerRetinalDegree / mmPerVisualDegree;
        polarList = Spirals ();
      }


    /**
     * generate a list of polar coordinates (radius, angle in degrees)
     */
    private ArrayList<CC_Point2D> Spirals ()
      {
        ArrayList<CC_Point2D> polarList = new ArrayList<CC_Point2D> ();
        // each grid starts its spiral arms from the same initial angles
        double[] armThetas = thetas.clone ();
        // put a point at the center and then spiral out in n arms
        polarList.add (new CC_Point2D (0, 0));
        double dRho = dRho0;
        // Rings fall at 0.05, 0.1015, 0.1545 and so on, because each step is 3% wider than the
        // last.
        for (double rho = dRho0; rho <= maxRho; rho += dRho)
          {
            for (int i = 0; i < armThetas.length; i++)
              {
                polarList.add (new CC_Point2D (rho, armThetas[i]));
                // Each arm turns 10 degrees per ring, which traces the spiral; the modulo keeps
                // angles in [0, 360).
                armThetas[i] = (armThetas[i] + dTheta) % 360;
              }
          // increase spacing exponentially with radius
            dRho *= 1.03;
          }
        return polarList;
      }


    public CC_Point2D polar2Cartesian (CC_Point2D polar)
      {
        double rho = polar.getX ();
        // Degrees are converted to radians; on screen, positive y points down.
        double theta = polar.getY () * Math.PI / 180.0;
        double x = rho * Math.cos (theta);
        double y = rho * Math.sin (theta);
        return new CC_Point2D (x, y);
      }


    public CC_Point2D cartesian2Polar (CC_Point2D cartesian)
      {
        double x = cartesian.getX ();
        double y = cartesian.getY ();
        // atan2 returns angles in (-180, 180], so a round trip through polar2Cartesian can return
        // a negative angle instead of one from [0, 360). The origin maps to rho 0 and theta 0.
        double theta = 180.0 * Math.atan2 (y, x) / Math.PI;
        double rho = Math.sqrt (x * x + y * y);
        return new CC_Point2D (rho, theta);
      }
  }
