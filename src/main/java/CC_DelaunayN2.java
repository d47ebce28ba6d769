import java.util.ArrayList;

/**
 * The Delaunay triangulation of a set of points (Bowyer-Watson): triangles as index triples into
 * the points, counter-clockwise, with no point inside any triangle's circumcircle.
 */
public class CC_DelaunayN2
  {
    public final ArrayList<int[]> triangles = new ArrayList<int[]> ();

    private double[] xs;
    private double[] ys;

    public CC_DelaunayN2 (CC_Point2D[] points)
      {
        int n = points.length;
        // the points, then the three corners of a triangle that holds them all
        xs = new double[n + 3];
        ys = new double[n + 3];
        double minX = 0.0, maxX = 0.0, minY = 0.0, maxY = 0.0;
        for (int i = 0; i < n; i++)
          {
            xs[i] = points[i].getX ();
            ys[i] = points[i].getY ();
            if (0 == i || xs[i] < minX) minX = xs[i];
            if (0 == i || xs[i] > maxX) maxX = xs[i];
            if (0 == i || ys[i] < minY) minY = ys[i];
            if (0 == i || ys[i] > maxY) maxY = ys[i];
          }
        double span = Math.max (1.0, Math.max (maxX - minX, maxY - minY)) * 100.0;
        double midX = 0.5 * (minX + maxX);
        double midY = 0.5 * (minY + maxY);
        xs[n] = midX - span;
        ys[n] = midY - span;
        xs[n + 1] = midX + span;
        ys[n + 1] = midY - span;
        xs[n + 2] = midX;
        ys[n + 2] = midY + span;
        triangles.add (new int[] {n, n + 1, n + 2});

        for (int p = 0; p < n; p++)
          {
            // the triangles whose circumcircle holds p leave a hole; the hole's edges, which
            // no other such triangle shares, are joined to p
            ArrayList<int[]> edges = new ArrayList<int[]> ();
            for (int t = triangles.size () - 1; t >= 0; t--)
              {
                int[] triangle = triangles.get (t);
                if (!inCircumcircle (triangle, p)) continue;
                triangles.remove (t);
                for (int k = 0; k < 3; k++)
                  {
                    int a = triangle[k];
                    int b = triangle[(k + 1) % 3];
                    boolean shared = false;
                    for (int e = 0; e < edges.size (); e++)
                      {
                        if (edges.get (e)[0] == b && edges.get (e)[1] == a)
                          {
                            edges.remove (e);
                            shared = true;
                            break;
                          }
                      }
                    if (!shared) edges.add (new int[] {a, b});
                  }
              }
            for (int[] edge : edges) triangles.add (new int[] {edge[0], edge[1], p});
          }

        // drop the triangles that touch the outer corners
        for (int t = triangles.size () - 1; t >= 0; t--)
          {
            int[] triangle = triangles.get (t);
            if (triangle[0] >= n || triangle[1] >= n || triangle[2] >= n) triangles.remove (t);
          }
      }


    /**
     * whether point p lies strictly inside the circumcircle of a counter-clockwise triangle
     */
    private boolean inCircumcircle (int[] triangle, int p)
      {
        double ax = xs[triangle[0]] - xs[p], ay = ys[triangle[0]] - ys[p];
        double bx = xs[triangle[1]] - xs[p], by = ys[triangle[1]] - ys[p];
        double cx = xs[triangle[2]] - xs[p], cy = ys[triangle[2]] - ys[p];
        double det = (ax * ax + ay * ay) * (bx * cy - cx * by)
                   - (bx * bx + by * by) * (ax * cy - cx * ay)
                   + (cx * cx + cy * cy) * (ax * by - bx * ay);
        return det > 0.0;
      }
  }
