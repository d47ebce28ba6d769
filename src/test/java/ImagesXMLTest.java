/*
 * Checks ImagesXML against the export in stubs/export, one localizer and four B-scans each with an
 * ILM and a BM line, and checks that an unreadable XML name leaves the en face stack null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import VOLXML.ImageXML;

import ij.gui.Roi;
import ij.process.ColorProcessor;
import ij.process.FloatPolygon;
import ij.process.FloatProcessor;

import java.util.ArrayList;

import org.junit.Test;

public class ImagesXMLTest
  {
    @Test
    public void readsTheStandInExport ()
      {
        ImagesXML imagesXML = new ImagesXML ("stubs/export/", "export.xml");
        assertEquals (1, imagesXML.getEnFaceStack ().getSize ());
        assertTrue (imagesXML.getEnFaceStack ().getProcessor (1) instanceof ColorProcessor);
        // The slice label is the localizer's file name without its extension.
        assertEquals ("localizer", imagesXML.getEnFaceStack ().getSliceLabel (1));
        assertEquals (1, imagesXML.getEnFaceDataStack ().getSize ());
        assertTrue (imagesXML.getEnFaceDataStack ().getProcessor (1) instanceof FloatProcessor);
        assertEquals (4, imagesXML.getBScansStack ().getSize ());
        // No image of a third type, so the list was never created.
        assertNull (imagesXML.getOtherImages ());

        ImageXML localizer = imagesXML.getLocalizer ();
        assertEquals ("R", localizer.getLaterality ());
        assertEquals (0.09, localizer.getScaleX (), 1e-12);
        assertEquals (0.09, localizer.getScaleY (), 1e-12);
        assertEquals (4, imagesXML.getBScans ().length);

        ArrayList<ArrayList<Roi>> segmentation = imagesXML.getSegmentation ();
        assertEquals (4, segmentation.size ());
        for (ArrayList<Roi> rois : segmentation)
          {
            assertEquals (2, rois.size ());
            assertEquals ("ILM", rois.get (0).getName ());
            // 48 points means no ILM value reached the missing-layer threshold; BM has 47 because
            // one A-scan was dropped.
            assertEquals (48, rois.get (0).size ());
            // BM is missing at A-scan 5
            assertEquals ("BM", rois.get (1).getName ());
            assertEquals (47, rois.get (1).size ());
            FloatPolygon bm = rois.get (1).getFloatPolygon ();
            for (int i = 0; i < bm.npoints; i++)
              {
                // Each remaining BM point keeps its A-scan index as x, so x 5 must not appear.
                assertTrue (5.0f != bm.xpoints[i]);
                assertEquals (22.0, bm.ypoints[i], 1e-6);
              }
          }
      }

    @Test
    public void anUnreadableExportLeavesNoEnFaceStack ()
      {
        // Parsing a file that is not there throws inside the constructor, which returns with every
        // stack still null.
        assertNull (new ImagesXML ("stubs/export/", "missing.xml").getEnFaceStack ());
      }
  }
