package VOLXML;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The values of one Image element of a Spectralis XML export: a LOCALIZER (en face) or an OCT
 * B-scan. Scales and coordinates are in mm.
 */
public class ImageXML
  {
    private String type;
    private String laterality;
    private String fileName;
    private double scaleX;
    private double scaleY;
    private int angle;
    // B-scan start and end in mm in the localizer's frame - NaN for a localizer
    private double startX;
    private double startY;
    private double endX;
    private double endY;

    /**
     * @param image - an Image element
     * @param seriesLaterality - the Series' laterality, used when the Image holds none
     */
    public ImageXML (Element image, String seriesLaterality)
      {
        String context = "OphthalmicAcquisitionContext/";
        type = getText (image, "ImageType/Type");
        laterality = getText (image, "Laterality");
        if (null == laterality) laterality = seriesLaterality;
        // ExamURL is a Windows path: its last part names the file in the export's folder
        String examURL = getText (image, "ImageData/ExamURL");
        fileName = examURL.substring (Math.max (examURL.lastIndexOf ('\\'), examURL.lastIndexOf ('/')) + 1);
        scaleX = getNumber (image, context + "ScaleX");
        scaleY = getNumber (image, context + "ScaleY");
        angle = (int) getNumber (image, context + "Angle");
        startX = getNumber (image, context + "Start/Coord/X");
        startY = getNumber (image, context + "Start/Coord/Y");
        endX = getNumber (image, context + "End/Coord/X");
        endY = getNumber (image, context + "End/Coord/Y");
      }


    /**
     * the trimmed text of the element that a path of child names leads to, null when it is missing
     */
    public static String getText (Element parent, String path)
      {
        Node node = parent;
        for (String name : path.split ("/"))
          {
            Node child = node.getFirstChild ();
            while (null != child && !name.equals (child.getNodeName ()))
                child = child.getNextSibling ();
            if (null == child) return null;
            node = child;
          }
        return node.getTextContent ().trim ();
      }


    private static double getNumber (Element parent, String path)
      {
        String text = getText (parent, path);
        return (null == text) ? Double.NaN : Double.parseDouble (text);
      }


    public String getType ()
      {
        return type;
      }

    public String getLaterality ()
      {
        return laterality;
      }

    public String getFileName ()
      {
        return fileName;
      }

    public double getScaleX ()
      {
        return scaleX;
      }

    public double getScaleY ()
      {
        return scaleY;
      }

    public int getAngle ()
      {
        return angle;
      }

    public double getStartX ()
      {
        return startX;
      }

    public double getStartY ()
      {
        return startY;
      }

    public double getEndX ()
      {
        return endX;
      }

    public double getEndY ()
      {
        return endY;
      }
  }
