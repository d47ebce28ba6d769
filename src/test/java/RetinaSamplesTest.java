/*
 * The first test writes a RetinaSamplesGrid report under a German locale, lists it in a manifest,
 * reads it back through RetinaSamples1990Stack and checks each sample's value against the pixel
 * its polar position points to, that every sample is in some triangle, and that a manifest line
 * with too few fields throws. The second triangulates a lattice plus one extra point and checks
 * orientation, total area, coverage and empty circumcircles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

import java.io.File;
import java.io.PrintStream;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RetinaSamplesTest
  {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder ();

    @Test
    public void reportIsLoadedThroughAManifest () throws Exception
      {
        // the report and its reader both use the default locale, here one with a decimal comma
        Locale saved = Locale.getDefault ();
        // Restored in the finally block, since the default locale is shared by every later test in
        // the JVM.
        Locale.setDefault (Locale.GERMANY);
        try
          {
            int size = 400;
            int fovea = 200;
            // each pixel's value tells where it is; the mask covers the rows above the fovea
            FloatProcessor image = new FloatProcessor (size, size);
            ByteProcessor mask = new ByteProcessor (size, size);
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                  {
                    // A value encodes its pixel: (3, 2) holds 3 + 400 * 2 = 803.
                    image.setf (x, y, x + size * y);
                    mask.set (x, y, (y < fovea) ? 255 : 0);
                  }
            // 60 pixels for 30 degrees: 2 pixels per visual degree
            RetinaSamplesGrid grid = new RetinaSamplesGrid (fovea, fovea, 1.0, 1.0, 60, 30, 0.0, 0.0, mask);
            String directory = folder.getRoot ().getPath () + File.separator;
            grid.report (image, directory, "case1", "IR");
            PrintStream manifest = new PrintStream (directory + "manifest");
            // A comment line, a blank line and one entry; the stack must yield exactly one sample
            // set.
            manifest.print ("# case modality file\n\ncase1 IR RetinaSamples1990_case1_IR\n");
            manifest.close ();

            RetinaSamples1990Stack stack = new RetinaSamples1990Stack (directory, "manifest");
            assertEquals ("case1", stack.getCaseIDs ().get (0));
            assertEquals ("IR", stack.getModalities ().get (0));
            assertEquals (1, stack.getRetinaSamples ().size ());
            RetinaSamples1990 samples = stack.getRetinaSamples ().get (0);
            assertEquals ("L", samples.getGridType ());
            assertEquals (11.45, samples.getVisualAngle (), 1e-9);
            assertEquals (180.0, samples.getBoundary ()[1], 1e-9);

            double pixelsPerRetinalDegree = 2.0 * 0.2 / 0.288;
            double[] values = samples.getValues ();
            int masked = 0;
            for (int i = 0; i < values.length; i++)
              {
                double theta = Math.toRadians (samples.getThetas ()[i]);
                // Eccentricity 10 at theta 90 degrees gives x = 200 and y about 200 + 13.9, since
                // the factor above is about 1.389.
                double expectedX = fovea + pixelsPerRetinalDegree * samples.getEccentricities ()[i] * Math.cos (theta);
                double expectedY = fovea + pixelsPerRetinalDegree * samples.getEccentricities ()[i] * Math.sin (theta);
                if (Double.isNaN (values[i]))
                  {
                    masked++;
                    assertTrue (expectedY < fovea);
                    continue;
                  }
                // Decoding a value: 80203 gives x = 203 and y = 200.
                int x = (int) values[i] % size;
                int y = (int) values[i] / size;
                assertTrue (mask.get (x, y) < 128);
                // The sampled pixel may sit up to one pixel from the exact polar position.
                assertEquals (expectedX, x, 1.0);
                assertEquals (expectedY, y, 1.0);
              }
            // Masked and unmasked samples must both occur, so the mask really took effect.
            assertTrue (0 < masked && masked < values.length);

            boolean[] used = new boolean[values.length];
            for (int[] triangle : samples.getTriangles ())
                for (int index : triangle) used[index] = true;
            // No sample may be left out of the triangulation.
            for (boolean isUsed : used) assertTrue (isUsed);

            PrintStream badManifest = new PrintStream (directory + "bad");
            badManifest.print ("case1 IR\n");
            badManifest.close ();
            // Two fields where three are expected must make the constructor fail.
            assertThrows (RuntimeException.class, () -> new RetinaSamples1990Stack (directory, "bad"));
          }
        finally
          {
            Locale.setDefault (saved);
          }
      }

    @Test
    public void delaunayCircumcirclesAreEmpty ()
      {
        // a 4 x 4 lattice, whose squares have four points on one circle, and one point off it
        CC_Point2D[] points = new CC_Point2D[17];
        // Index i goes to (i % 4, i / 4): i = 6 gives (2, 1).
        for (int i = 0; i < 16; i++) points[i] = new CC_Point2D (i % 4, i / 4);
        // Lies inside the cell from (1, 1) to (2, 2).
        points[16] = new CC_Point2D (1.3, 1.6);
        CC_DelaunayN2 delaunay = new CC_DelaunayN2 (points);

        // 2 n - 2 - (hull points) triangles fill the 3 x 3 hull
        assertEquals (2 * 17 - 2 - 12, delaunay.triangles.size ());
        double area = 0.0;
        boolean[] used = new boolean[points.length];
        for (int[] t : delaunay.triangles)
          {
            CC_Point2D a = points[t[0]], b = points[t[1]], c = points[t[2]];
            // Twice the signed area; positive means a, b, c run counter-clockwise.
            double twiceArea = (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y);
            assertTrue (twiceArea > 0.0);
            area += 0.5 * twiceArea;
            used[t[0]] = used[t[1]] = used[t[2]] = true;
            // circumcentre and radius
            double d = 2.0 * twiceArea;
            double a2 = a.x * a.x + a.y * a.y, b2 = b.x * b.x + b.y * b.y, c2 = c.x * c.x + c.y * c.y;
            // For (0, 0), (1, 0), (0, 1): twiceArea 1, d 2, a2 0, b2 1, c2 1, so the centre is
            // (0.5, 0.5).
            double ux = (a2 * (b.y - c.y) + b2 * (c.y - a.y) + c2 * (a.y - b.y)) / d;
            double uy = (a2 * (c.x - b.x) + b2 * (a.x - c.x) + c2 * (b.x - a.x)) / d;
            double radius = a.distance (ux, uy);
            // The 1e-9 slack lets lattice points lying on the circle pass; only a point strictly
            // inside fails.
            for (CC_Point2D p : points) assertFalse (p.distance (ux, uy) < radius - 1e-9);
          }
        // Positive areas summing to 9 mean the triangles tile the 3 x 3 hull without overlap or
        // gap.
        assertEquals (9.0, area, 1e-9);
        for (boolean isUsed : used) assertTrue (isUsed);
      }
  }
