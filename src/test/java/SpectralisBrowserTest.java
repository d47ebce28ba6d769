/*
 * Drives whole SpectralisBrowser sessions on a thread that ImageJ answers from macro options,
 * while runSession cancels each file chooser and closes each message box until the session ends.
 * The first test checks the linked en face and B-scan windows, their calibration and overlays, and
 * that changing the B-scan slice moves both overlays; the others check that a cancelled chooser
 * opens nothing and that an export without B-scans opens only the en face window. Windows are
 * found by title through WindowManager.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import OCTWINDOWS.ImagePlusBScans;
import OCTWINDOWS.ImagePlusEnFace;

import ij.ImageJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Calibration;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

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
        // ImageJ answers DirectoryChooser from the macro options of a thread named Run$_...
        assertNull (runSession ("choose=[" + folder.getRoot ().getPath () + File.separator + "]"));

        // The casts hold only if the session opened these titles as the OCTWINDOWS subclasses.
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

            // Ovals come from the sample grid and lines one per B-scan; count matches classes
            // exactly.
            assertEquals (1161, count (enFace.getOverlay (), OvalRoi.class));
            assertEquals (4, count (enFace.getOverlay (), Line.class));
            // The red line marks the B-scan of slice 1, current right after opening.
            assertEquals (25.0, highlighted (enFace).y1d, 1e-9);
            assertEquals ("ILM", bScans.getOverlay ().get (0).getName ());
            assertEquals ("BM", bScans.getOverlay ().get (1).getName ());

            // the third B-scan crosses the fovea: its line and its ILM dip follow the slice
            bScans.setSlice (3);
            // setSlice re-runs initialize on the B-scans, which redraws the en face, so the red
            // line moves to B-scan 3.
            assertEquals (45.0, highlighted (enFace).y1d, 1e-9);
            // ILM has no dropped points, so polygon index 24 is A-scan 24.
            assertEquals (14.0, bScans.getOverlay ().get (0).getFloatPolygon ().ypoints[24], 1e-6);
          }
        finally
          {
            // Closing in finally keeps these titles out of WindowManager for later tests.
            enFace.close ();
            bScans.close ();
          }
      }

    @Test
    public void cancelledChooserStopsCleanly () throws Exception
      {
        new ImageJ (ImageJ.NO_SHOW);
        // Null options leave the directory chooser unanswered; runSession cancels it and the
        // session must end without throwing.
        assertNull (runSession (null));
        assertNull (WindowManager.getImage ("en Face Stack"));
      }

    @Test
    public void exportWithoutBScansOpensEnFaceOnly () throws Exception
      {
        new ImageJ (ImageJ.NO_SHOW);
        Files.copy (new File ("stubs/export/localizer.tif").toPath (), new File (folder.getRoot (), "localizer.tif").toPath ());
        String xml = new String (Files.readAllBytes (new File ("stubs/export/export.xml").toPath ()), "UTF-8");
        // keep the localizer's Image only
        xml = xml.substring (0, xml.indexOf ("<Image>", xml.indexOf ("LOCALIZER"))) + xml.substring (xml.lastIndexOf ("</Series>"));
        // The kept text runs up to the first Image tag after the LOCALIZER text and resumes at the
        // last Series end tag, so every later Image is dropped.
        Files.write (new File (folder.getRoot (), "export.xml").toPath (), xml.getBytes ("UTF-8"));

        assertNull (runSession ("choose=[" + folder.getRoot ().getPath () + File.separator + "]"));
        ImagePlus enFace = WindowManager.getImage ("en Face Stack");
        assertNull (WindowManager.getImage ("BScan Stack"));
        enFace.close ();
      }

    // runs a session with these macro options, cancels its file choosers and closes its messages
    private static Throwable runSession (String options) throws Exception
      {
        // A one-element array, since the lambda can capture only effectively final locals.
        Throwable[] failure = new Throwable[1];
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
        // Options are keyed by thread, so they are set before the thread starts and asks for them.
        Macro.setOptions (session, options);
        session.start ();
        for (int waited = 0; session.isAlive (); waited++)
          {
            // 600 rounds of up to 200 ms each cap the wait near two minutes.
            assertTrue (waited < 600);
            session.join (200);
            // Swing windows are inspected and closed on the event thread.
            EventQueue.invokeAndWait (() ->
              {
                for (Window window : Window.getWindows ())
                  {
                    if (!window.isShowing ()) continue;
                    if (window instanceof MessageDialog) window.dispose ();
                    // cancelSelection answers the chooser held as the dialog's first component
                    // with cancel.
                    if (window instanceof JDialog && ((JDialog) window).getContentPane ().getComponent (0) instanceof JFileChooser)
                        ((JFileChooser) ((JDialog) window).getContentPane ().getComponent (0)).cancelSelection ();
                  }
              });
          }
        // Null when the session returned normally, else what it threw.
        return failure[0];
      }

    private static int count (Overlay overlay, Class<?> type)
      {
        int n = 0;
        // Exact class comparison: subclasses of the type are not counted.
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
                // Only one line may be red, the current B-scan's.
                assertNull (found);
                found = (Line) roi;
              }
          }
        return found;
      }
  }
