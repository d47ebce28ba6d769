/*
 * Parses the XML at directory + xmlFileName and, for each Image element in document order, opens
 * the file it names from the same directory and sorts it by type. A LOCALIZER becomes a one-slice
 * RGB stack and a one-slice float stack; an OCT image becomes the next B-scan slice plus one
 * polyline ROI per SegLine; any other type is kept as a plain ImagePlus. The localizer's and
 * B-scans' ImageXML values end in a VOLXML_2, which the last two getters read through.
 */
import VOLXML.ImageXML;
import VOLXML.VOLXML_2;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a Spectralis OCT XML export (HEDX/BODY/Patient/Study/Series/Image) and opens its images
 * from the export's directory: the localizer as en face stacks, the B-scans with their layer
 * segmentation, and any other images.
 */
public class ImagesXML
  {
    // a segmentation value at or above this marks an A-scan where the layer is missing
    private static final double missingLayer = 3.0e+38;

    /**
     * All of these stay null, and segmentation empty, when the XML cannot be parsed; otherImages
     * stays null until an image of a third type opens.
     */
    private VOLXML_2 octVOL = null;
    private ImageStack enFaceStack = null;
    private ImageStack enFaceDataStack = null;
    private ImageStack bScansStack = null;
    /**
     * Entry k holds the ROIs of B-scan slice k + 1, since both grow in the same branch.
     */
    private ArrayList<ArrayList<Roi>> segmentation = new ArrayList<ArrayList<Roi>> ();
    private ArrayList<ImagePlus> otherImages = null;

    public ImagesXML (String directory, String xmlFileName)
      {
        NodeList images;
        try
          {
            // Any failure of reading or parsing, such as a missing file, ends the constructor
            // after logging, with every field at its initial value.
            images = DocumentBuilderFactory.newInstance ().newDocumentBuilder ()
                       .parse (new File (directory + xmlFileName)).getElementsByTagName ("Image");
          }
        catch (Exception e)
          {
            IJ.log ("ImagesXML: cannot read " + directory + xmlFileName + ": " + e.getMessage ());
            return;
          }

        ImageXML localizer = null;
        ArrayList<ImageXML> bScans = new ArrayList<ImageXML> ();
        for (int i = 0; i < images.getLength (); i++)
          {
            Element image = (Element) images.item (i);
            // the Series holds the laterality that an Image may leave out
            ImageXML imageXML = new ImageXML (image, ImageXML.getText ((Element) image.getParentNode (), "Laterality"));
            String fileName = imageXML.getFileName ();
            // An image that cannot be opened is skipped before any list grows, so the B-scans,
            // their slices and their segmentation stay in step.
            ImagePlus imp = IJ.openImage (directory + fileName);
            if (null == imp)
              {
                IJ.log ("ImagesXML: cannot open " + directory + fileName);
                continue;
              }
            if ("LOCALIZER".equals (imageXML.getType ()))
              {
                // A later LOCALIZER replaces the localizer and both en face stacks.
                localizer = imageXML;
                int extDotIndex = fileName.lastIndexOf ('.');
                // The label drops the extension: localizer.tif gives localizer; a name without a
                // dot, or whose only dot is first, stays whole.
                String sliceLabel = (extDotIndex > 0) ? fileName.substring (0, extDotIndex) : fileName;
                enFaceStack = new ImageStack (imp.getWidth (), imp.getHeight ());
                enFaceStack.addSlice (sliceLabel, imp.getProcessor ().convertToColorProcessor ());
                enFaceDataStack = new ImageStack (imp.getWidth (), imp.getHeight ());
                enFaceDataStack.addSlice (sliceLabel, imp.getProcessor ().convertToFloatProcessor ());
              }
            else if ("OCT".equals (imageXML.getType ()))
              {
                bScans.add (imageXML);
                // The first B-scan fixes the stack's size; later B-scans must match it.
                if (null == bScansStack) bScansStack = new ImageStack (imp.getWidth (), imp.getHeight ());
                bScansStack.addSlice (fileName, imp.getProcessor ());
                segmentation.add (readSegmentation (image));
              }
            else
              {
                if (null == otherImages) otherImages = new ArrayList<ImagePlus> ();
                otherImages.add (imp);
              }
          }
        // Built even with no localizer (null) or no B-scans (an empty array).
        octVOL = new VOLXML_2 (localizer, bScans.toArray (new ImageXML[0]));
      }


    /**
     * one polyline per SegLine: x the A-scan's index, y the layer's row, missing points left out
     */
    private ArrayList<Roi> readSegmentation (Element image)
      {
        ArrayList<Roi> rois = new ArrayList<Roi> ();
        NodeList segLines = image.getElementsByTagName ("SegLine");
        for (int i = 0; i < segLines.getLength (); i++)
          {
            Element segLine = (Element) segLines.item (i);
            String[] values = ImageXML.getText (segLine, "Array").split ("\\s+");
            float[] xs = new float[values.length];
            float[] ys = new float[values.length];
            int n = 0;
            for (int aScan = 0; aScan < values.length; aScan++)
              {
                // Trimmed text splits with no leading empty token. Example: 10 3.4e38 12 gives
                // points (0, 10) and (2, 12) with n = 2; the arrays stay longer than n and
                // PolygonRoi uses only the first n.
                double row = Double.parseDouble (values[aScan]);
                if (row >= missingLayer) continue;
                xs[n] = aScan;
                ys[n] = (float) row;
                n++;
              }
            Roi roi = new PolygonRoi (xs, ys, n, Roi.POLYLINE);
            roi.setName (ImageXML.getText (segLine, "Name"));
            rois.add (roi);
          }
        return rois;
      }


    public VOLXML_2 getOCTVOL ()
      {
        return octVOL;
      }

    public ImageStack getEnFaceStack ()
      {
        return enFaceStack;
      }

    public ImageStack getEnFaceDataStack ()
      {
        return enFaceDataStack;
      }

    public ImageStack getBScansStack ()
      {
        return bScansStack;
      }

    public ArrayList<ArrayList<Roi>> getSegmentation ()
      {
        return segmentation;
      }

    public ArrayList<ImagePlus> getOtherImages ()
      {
        return otherImages;
      }

    /**
     * These two read through octVOL, which is set only after a successful parse.
     */
    public ImageXML getLocalizer ()
      {
        return octVOL.getLocalizer ();
      }

    public ImageXML[] getBScans ()
      {
        return octVOL.getBScans ();
      }
  }
