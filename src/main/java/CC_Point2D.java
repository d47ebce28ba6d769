import java.awt.geom.Point2D;

/**
 * a point of two doubles
 */
public class CC_Point2D extends Point2D.Double
  {
    public CC_Point2D (double x, double y)
      {
        super (x, y);
      }
  }
