/*
 * Reads whitespace-separated tokens in a fixed order: grid type, visual angle, centre x and y and
 * two boundary values; a sample count followed by that many rows of index, type, eccentricity,
 * theta and value; then a triangle count followed by that many index triples. The getters hand out
 * the parsed arrays themselves, not copies.
 */
import java.io.FileInputStream;
import java.util.Scanner;

/**
 * One RetinaSamples1990 file as RetinaSamplesGrid.report writes it: the header, one row per
 * sample and the triangles as sample indices. Numbers are in the default locale.
 */
public class RetinaSamples1990
  {
    private String gridType;
    private double visualAngle;
    private double centerX;
    private double centerY;
    private double[] boundary = new double[2];
    private String[] types;
    private double[] eccentricities;
    private double[] thetas;
    // NaN where the sample was masked
    private double[] values;
    private int[][] triangles;

    public RetinaSamples1990 (FileInputStream input)
      {
        // Scanner parses numbers in the default locale, so the writer must have used the same one:
        // under a German locale 11,45 reads as 11.45.
        Scanner scanner = new Scanner (input);
        gridType = scanner.next ();
        visualAngle = scanner.nextDouble ();
        centerX = scanner.nextDouble ();
        centerY = scanner.nextDouble ();
        boundary[0] = scanner.nextDouble ();
        boundary[1] = scanner.nextDouble ();
        int nSamples = scanner.nextInt ();
        types = new String[nSamples];
        eccentricities = new double[nSamples];
        thetas = new double[nSamples];
        values = new double[nSamples];
        // Rows are stored in file order; each row's leading index is read and dropped without
        // being compared with i.
        for (int i = 0; i < nSamples; i++)
          {
            // each row starts with its index, which is i
            scanner.nextInt ();
            types[i] = scanner.next ();
            eccentricities[i] = scanner.nextDouble ();
            thetas[i] = scanner.nextDouble ();
            values[i] = scanner.nextDouble ();
          }
        // Each triangle holds three indices into the sample arrays.
        triangles = new int[scanner.nextInt ()][];
        for (int t = 0; t < triangles.length; t++)
            triangles[t] = new int[] {scanner.nextInt (), scanner.nextInt (), scanner.nextInt ()};
        // Closing the Scanner also closes the FileInputStream passed in.
        scanner.close ();
      }

    public String getGridType ()
      {
        return gridType;
      }

    public double getVisualAngle ()
      {
        return visualAngle;
      }

    public double getCenterX ()
      {
        return centerX;
      }

    public double getCenterY ()
      {
        return centerY;
      }

    public double[] getBoundary ()
      {
        return boundary;
      }

    public String[] getTypes ()
      {
        return types;
      }

    public double[] getEccentricities ()
      {
        return eccentricities;
      }

    public double[] getThetas ()
      {
        return thetas;
      }

    public double[] getValues ()
      {
        return values;
      }

    public int[][] getTriangles ()
      {
        return triangles;
      }
  }
