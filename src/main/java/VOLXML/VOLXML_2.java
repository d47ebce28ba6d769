package VOLXML;

/**
 * An OCT volume of a Spectralis XML export: the localizer and the B-scans in document order.
 */
public class VOLXML_2
  {
    private ImageXML localizer;
    private ImageXML[] bScans;

    public VOLXML_2 (ImageXML localizer, ImageXML[] bScans)
      {
        this.localizer = localizer;
        this.bScans = bScans;
      }

    public ImageXML getLocalizer ()
      {
        return localizer;
      }

    public ImageXML[] getBScans ()
      {
        return bScans;
      }
  }
