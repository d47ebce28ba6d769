package OCTWINDOWS;

import VOLXML.ImageXML;
import VOLXML.VOLXML_2;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;

/**
 * The en face stack, overlaid with the sample grid around the fovea and one line per B-scan; the
 * linked B-scan stack's current B-scan has a colour of its own.
 */
public class ImagePlusEnFace extends ImagePlus
  {
    private static final Color gridColor = Color.YELLOW;
    private static final Color bScanColor = Color.GREEN;
    private static final Color currentBScanColor = Color.RED;

    private VOLXML_2 octVOL;
    private ImagePlusBScans iPBScans = null;
    private Overlay gridOverlay = null;

    public ImagePlusEnFace (String title, ImageStack stack, VOLXML_2 octVOL)
      {
        super (title, stack);
        this.octVOL = octVOL;
      }

    public void addImagePlusBScans (ImagePlusBScans iPBScans)
      {
        this.iPBScans = iPBScans;
      }


    /**
     * draw the grid and the B-scan lines
     */
    public void initialize ()
      {
        Overlay overlay = new Overlay ();
        if (null != gridOverlay)
            for (Roi roi : gridOverlay) overlay.add (roi);
        ImageXML localizer = octVOL.getLocalizer ();
        ImageXML[] bScans = octVOL.getBScans ();
        int current = (null == iPBScans) ? 0 : iPBScans.getCurrentSlice ();
        for (int i = 0; i < bScans.length; i++)
          {
            // B-scan ends are in mm in the localizer's frame
            Line line = new Line (bScans[i].getStartX () / localizer.getScaleX (), bScans[i].getStartY () / localizer.getScaleY (),
                                  bScans[i].getEndX () / localizer.getScaleX (), bScans[i].getEndY () / localizer.getScaleY ());
            line.setStrokeColor ((i + 1 == current) ? currentBScanColor : bScanColor);
            overlay.add (line);
          }
        setOverlay (overlay);
      }


    /**
     * place the fovea: a sample grid centred at (x, y)
     */
    public void setXY (int x, int y)
      {
        ImageXML localizer = octVOL.getLocalizer ();
        try
          {
            // RetinaSamplesGrid stands in the default package, which a named package reaches
            // only by reflection.
            Class<?> gridClass = Class.forName ("RetinaSamplesGrid");
            Object grid = gridClass.getConstructor (int.class, int.class, double.class, double.class, int.class, int.class,
                                                    double.class, double.class, ImageProcessor.class)
                            .newInstance (x, y, localizer.getScaleX (), localizer.getScaleY (), getWidth (),
                                          localizer.getAngle (), 0.0, 0.0, null);
            gridOverlay = (Overlay) gridClass.getMethod ("getOverlay", Color.class).invoke (grid, gridColor);
          }
        catch (ReflectiveOperationException e)
          {
            IJ.log ("ImagePlusEnFace: no sample grid: " + e);
          }
        initialize ();
      }
  }
