/*
 * Runs a whole browsing session from its constructor. It asks for a directory holding a Spectralis
 * XML export and loads the en face, en face data and B-scan stacks, segmentation and other images
 * through ImagesXML. It can append same-sized registered en face images as both float data slices
 * and RGB display slices. It then opens linked en face and B-scan windows and takes the fovea
 * position from FoveaAndDiskEdge.csv, or the image centre if that fails. It ends by setting mm
 * calibrations on both views. Failures are reported through ImageJ messages and the log, and most
 * of them end the constructor early.
 */
import OCTWINDOWS.ImagePlusBScans;
import OCTWINDOWS.ImagePlusEnFace;
import OCTWINDOWS.StackWindowBScans;
import OCTWINDOWS.StackWindowEnFace;

import VOLXML.ImageXML;
import VOLXML.VOLXML_2;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.io.DirectoryChooser;
import ij.measure.Calibration;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Color;
import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class SpectralisBrowser
  {
    /**
     * Screen positions in pixels for the windows. Extra images start at the "other" location and
     * cascade from there.
     */
    private static String programName = "SpectralisBrowser";
    private static final int bScansLocationX = 800;
    private static final int bScansLocationY = 128;
    private static final int enFaceLocationX = 0;
    private static final int enFaceLocationY = 128;
    private static final int otherLocationX = 1344;
    private static final int otherLocationY = 128;
    private static final int dialogLocationX = 0;
    private static final int dialogLocationY = 0;

    // point overlays
    private static final boolean showDot = false;
    private static final int dotSize = 8;
    private static final double dotStrokeWidth = 4.0;
    private static final Color dotColor = Color.RED;

    // csv files use "," or ";" as delimiters

    private Locale ourLocale = Locale.GERMAN;
    // CSV needs a delimiter != decimal point
    private char csvSep = ';';

    /**
     * The parsed volume is handed to both the en face and the B-scan wrappers.
     */
    private VOLXML_2 octVOL;

    /**
     * eFS holds RGB display slices and eFSData holds float copies. Registered images are appended
     * to both in the same order, so slice n matches in each.
     */
    private ImageStack eFS = null;
    private ImageStack eFSData = null;
    private ImageStack bS = null;
    private ArrayList<ImagePlus> eFOther = null;

    ArrayList<ArrayList<Roi>> segmentation = null;

    private ImagePlusBScans iPBScans = null;
    private ImagePlusEnFace iPEnFace = null;
    private StackWindowBScans sWBScans = null;
    private StackWindowEnFace sWEnFace = null;

    private String message;

    /**
     * convert an ImageProcessor to a ColorProcessor for use in an EnFace RGB Stack
     */
    private ColorProcessor ip2cp(ImageProcessor ip)
      {
        // Works on a duplicate so the caller's processor is untouched. The display range is set to
        // the full min..max before the 16-bit conversion. Enhance Contrast saturates 0.35% of
        // pixels, and Apply LUT bakes that stretch into the pixel values before the RGB
        // conversion.
        if (ip.isGrayscale ())
          {
            ImageProcessor gray16Processor = ip.duplicate ();
            ImagePlus temp16Plus = new ImagePlus ("temp", gray16Processor);
            ImageStatistics stats16 = gray16Processor.getStatistics ();
            temp16Plus.setDisplayRange (stats16.min, stats16.max);
            IJ.run (temp16Plus, "16-bit", "true");
            // gray level saturation for enhance contrast
            IJ.run (temp16Plus, "Enhance Contrast", "saturated=0.35");
            IJ.run (temp16Plus, "Apply LUT", "");
            return temp16Plus.getProcessor ().convertToColorProcessor ();
          }
        else
          {
            // Colour images need no contrast stretch and are converted directly.
            return ip.convertToColorProcessor ();
          }
      }


    public SpectralisBrowser ()
      {
        // The field's initial GERMAN value is replaced by the platform default locale.
        ourLocale = Locale.getDefault ();
        DecimalFormatSymbols dFS = new DecimalFormatSymbols (ourLocale);
        // The CSV separator must differ from the decimal separator. With a comma decimal, as in
        // "3,5", ';' is used, and otherwise ','.
        if (',' == dFS.getDecimalSeparator ()) csvSep = ';'; else csvSep = ',';

        IJ.setTool ("hand");
        IJ.setBackgroundColor (0, 0, 0);
        IJ.setForegroundColor (255, 255, 255);

        message = "Choose a directory containing a Spectralis OCT XML export:";
        IJ.showStatus (message);
        // DirectoryChooser returns null when the user cancels.
        String imagesDirectory = new DirectoryChooser (message).getDirectory ();
        // the user cancelled the chooser
        if (null == imagesDirectory) return;

        // choose the first .xml file from the directory
        String[] filesList = new File (imagesDirectory).list (new FileNameFilterBySuffix (".xml"));
        // File.list returns null when the path is not a readable directory.
        if (null == filesList || 0 == filesList.length)
          {
            message = String.format (ourLocale, "%s: \"%s\" is empty!", programName, imagesDirectory);
            IJ.showMessage (message);
            IJ.log (message);
            return;
          }
        // File.list guarantees no order, so which .xml file counts as "first" is not defined.
        if (1 < filesList.length)
          {
            message = String.format (ourLocale, "%s: \"%s\" contains more than 1 .xml file - using the first one!",
                                                          programName, imagesDirectory);
            IJ.showMessage (message);
            IJ.log (message);
          }
        String xmlFileName = filesList[0];

        // handle DOM XML stuff
        ImagesXML imagesXML = new ImagesXML (imagesDirectory, xmlFileName);
        octVOL = imagesXML.getOCTVOL ();

        eFS = imagesXML.getEnFaceStack ();
        eFSData = imagesXML.getEnFaceDataStack ();
        bS = imagesXML.getBScansStack ();
        segmentation = imagesXML.getSegmentation ();
        eFOther = imagesXML.getOtherImages ();
        // Without an en face stack the constructor returns before any window is opened.
        if (null == eFS)
          {
            message = String.format (ourLocale, "%s: no en Face Stack!", programName);
            IJ.log (message);
            IJ.showMessage (message);
            return;
          }
        // any other windows must be the same size as the eFS
        int eFS_W = eFS.getWidth ();
        int eFS_H = eFS.getHeight ();

        ImageXML locXML = imagesXML.getLocalizer ();
        boolean rightEyed = locXML.getLaterality ().equals ("R");

        // Users choose registered EnFace
        message = "Choose a directory containing registered en face images:";
        IJ.showStatus (message);
        // A null result here, from cancelling, skips loading registered images entirely.
        String registeredDirectory = new DirectoryChooser (message).getDirectory ();

        // if available - fill and open other images from directory
        if (null != registeredDirectory)
          {
            // add any images in the directory
            String[] registeredFileNames = new File (registeredDirectory).list ();
            if (null == registeredFileNames)
              {
                message = String.format (ourLocale, "%s/run: \"%s\" is empty!", programName, registeredDirectory);
                IJ.showMessage (message);
                IJ.log (message);
              }
            else
              {
                for (String fileName : registeredFileNames)
                  {
                    // IJ.openImage returns null for files it cannot read as images; those are
                    // logged and skipped.
                    ImagePlus imp = IJ.openImage (registeredDirectory + fileName);
                    if (null == imp)
                      {
                        message = String.format (ourLocale, "%s: %s%s is not an image!", programName,
                                                                           registeredDirectory, fileName);
                        IJ.log (message);
                      }
                    else
                      {
                        int W = imp.getWidth ();
                        int H = imp.getHeight ();
                        // Only images exactly as wide and high as the en face stack are added;
                        // others are logged and dropped.
                        if ((W != eFS_W) || (H != eFS_H))
                          {
                            message = String.format (ourLocale, "%s: dimensions do not match Localizer", programName);
                            IJ.log (message);
                          }
                        else
                          {
                            // The slice label drops the extension, e.g. "reg1.tif" becomes "reg1".
                            // A name like ".tif" has its dot at index 0 and is kept whole.
                            int extDotIndex = fileName.lastIndexOf ('.');
                            String sliceLabel;
                            if (extDotIndex > 0)
                                sliceLabel = fileName.substring (0, extDotIndex);
                            else
                                sliceLabel = fileName;

                            // retain possible unregistered data
                            FloatProcessor floatProcessor = imp.getProcessor ().convertToFloatProcessor ();
                            // The float copy keeps the original values for measurement, while the
                            // RGB slice below is only for display.
                            eFSData.addSlice (sliceLabel, floatProcessor);
                            // convert 2D to RGB stack
                            ColorProcessor colorProcessor = ip2cp (imp.getProcessor ());
                            eFS.addSlice (sliceLabel, colorProcessor);
                          }
                      }
                  }
              }
          }

        if (null == eFS)
          {
            message = String.format (ourLocale, "%s/run: no en Face Stack!", programName);
            IJ.log (message);
            IJ.showMessage (message);
            return;
          }
        // The en face window is opened before the B-scan check, so it stays on screen even when
        // the B-scan stack is missing.
        iPEnFace = new ImagePlusEnFace ("en Face Stack", eFS, octVOL);
        sWEnFace = new StackWindowEnFace (iPEnFace);
        sWEnFace.setLocation (enFaceLocationX, enFaceLocationY);
        if (null == bS)
          {
            message = String.format (ourLocale, "%s/run: no BScan Stack!", programName);
            IJ.log (message);
            IJ.showMessage (message);
            return;
          }
        iPBScans = new ImagePlusBScans ("BScan Stack", bS, octVOL);
        sWBScans = new StackWindowBScans (iPBScans);
        sWBScans.setLocation (bScansLocationX, bScansLocationY);
        

        if (null != eFOther)
          {
            // Each extra image window is offset 64 pixels right and down from the previous one so
            // they do not fully overlap.
            int other_x = otherLocationX;
            int other_y = otherLocationY;
            for (ImagePlus imp : eFOther)
              {
                ImageWindow iW = new ImageWindow (imp);
                iW.setLocation (other_x, other_y);
                iW.show ();
                other_x += 64;
                other_y += 64;
              }
          }

        // Both wrappers are linked to each other, and the B-scans to the segmentation, before
        // either one's initialize is called.
        if (null != iPBScans) iPBScans.addImagePlusEnFace (iPEnFace);
        if (null != iPBScans) iPBScans.setSegmentation (segmentation);
        if (null != iPEnFace) iPEnFace.addImagePlusBScans (iPBScans);

        if (null != iPBScans) iPBScans.initialize ();
        if (null != iPEnFace) iPEnFace.initialize ();



        // -1 marks "not read from the CSV" and selects the centre fallback below.
        int foveaX = -1;
        int foveaY = -1;
        int middleX = -1;
        int middleY = -1;

        double granularity = 3.6;

        // see if the directory which contains the .xml file contains a .csv file with fovea coordinates
        Scanner fDDScanner = null;
        boolean readFoveaAndDiskEdge = false;
        IJ.log ("looking for FoveaAndDiskEdge.csv");
        try
          {
            File foveaAndDiskEdgeFile = new File (imagesDirectory + "FoveaAndDiskEdge.csv");
            // The Scanner throws if the file is absent. The flag then stays false and only a
            // message is shown.
            fDDScanner = new Scanner (foveaAndDiskEdgeFile);
            readFoveaAndDiskEdge = true;
          }
        catch (Exception fnf)
          {
            message = String.format (ourLocale, "%s: Cannot open %sFoveaAndDiskEdge.csv",
                                                                    programName, imagesDirectory);
            IJ.log (message);
            IJ.showMessage (message);
          }

        if (readFoveaAndDiskEdge)
          {
            fDDScanner.useLocale (ourLocale);
            while (fDDScanner.hasNextLine ())
              {
                String potentialHeaders = fDDScanner.nextLine ();
                // The line after a header starting "FoveaX" must hold four integers, fovea x and y
                // then middle x and y, separated by ',' or ';', e.g. "512;496;820;480".
                if (potentialHeaders.startsWith ("FoveaX"))
                  {
                    String foveaAndDiskEdge = fDDScanner.nextLine ();
                    Scanner aPoint = new Scanner (foveaAndDiskEdge);
                    // comma or semicolon delimited
                    aPoint.useDelimiter (",|;");
                    foveaX = aPoint.nextInt ();
                    foveaY = aPoint.nextInt ();
                    middleX = aPoint.nextInt ();
                    middleY = aPoint.nextInt ();
                    // Only the first matching header is used.
                    break;
                  }
              }
            fDDScanner.close ();
          }

        // foveaX is still -1 if no coordinates were read
        if (-1 == foveaX)
          {
            // The fallback is the image centre, e.g. a 768×768 en face gives (384, 384).
            foveaX = iPEnFace.getWidth () / 2;
            foveaY = iPEnFace.getHeight () / 2;
          }

        iPEnFace.setXY (foveaX, foveaY);

        Calibration enFaceCalibration = new Calibration ();
        enFaceCalibration.setUnit ("mm");
        // Pixel sizes come from the localizer scale, in mm per pixel.
        enFaceCalibration.pixelWidth = locXML.getScaleX ();
        enFaceCalibration.pixelHeight = locXML.getScaleY ();
        // Placing the origin at the fovea makes calibrated positions relative to it. With
        // pixelWidth 0.0114, a pixel 10 to the right of foveaX reads as 0.114 mm.
        enFaceCalibration.xOrigin = foveaX; /* center of grid, using macular coordinates - explicitly imposed */
        enFaceCalibration.yOrigin = foveaY;
        iPEnFace.setCalibration (enFaceCalibration);

        /**
         * set scale assumed to be the same for all bScans
         * which is not necessarily true
         */
        ImageXML[] bScansXML = imagesXML.getBScans ();
        Calibration bScansCalibration = new Calibration ();
        bScansCalibration.setUnit ("mm");
        // The first B-scan's scale is applied to the whole stack, which requires at least one
        // B-scan entry.
        bScansCalibration.pixelWidth = bScansXML[0].getScaleX ();
        bScansCalibration.pixelHeight = bScansXML[0].getScaleY ();
        iPBScans.setCalibration (bScansCalibration);
      }


    /**
     * Accepts file names ending in the suffix regardless of case, e.g. "SCAN.XML" matches ".xml",
     * but rejects any file the platform reports as hidden.
     */
    private static class FileNameFilterBySuffix
                                 implements FilenameFilter
      {
        private String suffix;

        public FileNameFilterBySuffix (String suffix)
          {
            this.suffix = suffix.toLowerCase ();
          }

        @Override
        public boolean accept (final File f, final String name)
          {
            if (new File (f, name).isHidden ())
              return false;
            return name.toLowerCase ().endsWith (suffix);
          }
      }
  }
