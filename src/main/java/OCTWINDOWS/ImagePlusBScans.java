package OCTWINDOWS;

import VOLXML.VOLXML_2;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.util.ArrayList;

/**
 * The B-scan stack: every change of slice shows that B-scan's segmentation and has the linked en
 * face redraw its B-scan lines.
 */
public class ImagePlusBScans extends ImagePlus
  {
    private ImagePlusEnFace iPEnFace = null;
    private ArrayList<ArrayList<Roi>> segmentation = null;

    // the volume's B-scans are this stack's slices, so the B-scans need nothing else of it
    public ImagePlusBScans (String title, ImageStack stack, VOLXML_2 octVOL)
      {
        super (title, stack);
      }

    public void addImagePlusEnFace (ImagePlusEnFace iPEnFace)
      {
        this.iPEnFace = iPEnFace;
      }

    public void setSegmentation (ArrayList<ArrayList<Roi>> segmentation)
      {
        this.segmentation = segmentation;
      }


    /**
     * show the current B-scan's segmentation and the highlighted line on the en face
     */
    public void initialize ()
      {
        if (null != segmentation)
          {
            Overlay overlay = new Overlay ();
            for (Roi roi : segmentation.get (getCurrentSlice () - 1)) overlay.add (roi);
            setOverlay (overlay);
          }
        if (null != iPEnFace) iPEnFace.initialize ();
      }


    // the slider, keys, the mouse wheel and callers all change slice through setSlice
    @Override
    public synchronized void setSlice (int n)
      {
        super.setSlice (n);
        initialize ();
      }
  }
