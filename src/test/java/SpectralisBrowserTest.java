import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import OCTWINDOWS.ImagePlusBScans;
import OCTWINDOWS.ImagePlusEnFace;

import ij.ImageJ;
import ij.Macro;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Calibration;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// needs a display: run under Xvfb
public class SpectralisBrowserTest
  {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder ();

    @Test
    public void sessionOpensLinkedWindows () throws Exception
      {
        // IJ.setTool needs ImageJ's toolbar
        new ImageJ (ImageJ.NO_SHOW);
        // one folder holds the export and the registered images; both choosers answer it
        for (String stub : new String[] {"stubs/export", "stubs/registered"})
            for (File file : new File (stub).listFiles ())
                Files.copy (file.toPath (), new File (folder.getRoot (), file.getName ()).toPath ());
        Throwable[] failure = new Throwable[1];
        // ImageJ answers DirectoryChooser from the macro options of a thread named Run$_...
        Thread session = new Thread (() ->
          {
            try
              {
                new SpectralisBrowser ();
              }
            catch (Throwable t)
              {
                failure[0] = t;
              }
          }, "Run$_SpectralisBrowserTest");
        Macro.setOptions (session, "choose=[" + folder.getRoot ().getPath () + File.separator + "]");
        session.start ();
        session.join (120000);
        assertFalse (session.isAlive ());
        assertNull (failure[0]);

        ImagePlusEnFace enFace = (ImagePlusEnFace) WindowManager.getImage ("en Face Stack");
        ImagePlusBScans bScans = (ImagePlusBScans) WindowManager.getImage ("BScan Stack");
        try
          {
            // the localizer, then each image of its size: the localizer again and the registered one
            assertEquals (3, enFace.getStackSize ());
            assertEquals ("localizer", enFace.getStack ().getSliceLabel (1));
            assertTrue (enFace.getStack ().getSliceLabel (2).equals ("autofluorescence")
                        || enFace.getStack ().getSliceLabel (3).equals ("autofluorescence"));
            assertEquals (4, bScans.getStackSize ());

            Calibration calibration = enFace.getCalibration ();
            assertEquals ("mm", calibration.getUnit ());
            assertEquals (0.09, calibration.pixelWidth, 1e-12);
            assertEquals (50.0, calibration.xOrigin, 1e-12);
            assertEquals (45.0, calibration.yOrigin, 1e-12);
            assertEquals ("mm", bScans.getCalibration ().getUnit ());

            assertEquals (1161, count (enFace.getOverlay (), OvalRoi.class));
            assertEquals (4, count (enFace.getOverlay (), Line.class));
            assertEquals (25.0, highlighted (enFace).y1d, 1e-9);
            assertEquals ("ILM", bScans.getOverlay ().get (0).getName ());
            assertEquals ("BM", bScans.getOverlay ().get (1).getName ());

            // the third B-scan crosses the fovea: its line and its ILM dip follow the slice
            bScans.setSlice (3);
            assertEquals (45.0, highlighted (enFace).y1d, 1e-9);
            assertEquals (14.0, bScans.getOverlay ().get (0).getFloatPolygon ().ypoints[24], 1e-6);
          }
        finally
          {
            enFace.close ();
            bScans.close ();
          }
      }

    private static int count (Overlay overlay, Class<?> type)
      {
        int n = 0;
        for (Roi roi : overlay) if (type == roi.getClass ()) n++;
        return n;
      }

    // the en face line of the current B-scan
    private static Line highlighted (ImagePlusEnFace enFace)
      {
        Line found = null;
        for (Roi roi : enFace.getOverlay ())
          {
            if (roi instanceof Line && Color.RED.equals (roi.getStrokeColor ()))
              {
                assertNull (found);
                found = (Line) roi;
              }
          }
        return found;
      }
  }
