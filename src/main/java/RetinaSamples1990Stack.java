/*
 * Loads a set of retina sample files listed in a manifest, one sample per manifest line. Each
 * non-blank line not starting with "#" gives a case ID, a modality and a file path relative to the
 * directory, split on whitespace. The constructor reads that file into a RetinaSamples1990 and
 * adds the ID, modality and sample to three lists in step. The getters hand out the lists
 * themselves.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Scanner;

public class RetinaSamples1990Stack
  {
    private String directory = null;
    private String manifest = null;
    /**
     * caseIDs, modalities and retinaSamples are parallel: index i in each comes from the same
     * manifest line.
     */
    private ArrayList<String> caseIDs = null;
    private ArrayList<String> modalities = null;
    private ArrayList<String> paths = null;
    private ArrayList<RetinaSamples1990> retinaSamples = null;

    public String getDirectory ()
      {
        return directory;
      }

    public String getManifest ()
      {
        return manifest;
      }

    public ArrayList<String> getCaseIDs ()
      {
        return caseIDs;
      }

    public ArrayList<String> getModalities ()
      {
        return modalities;
      }

    public ArrayList<RetinaSamples1990> getRetinaSamples ()
      {
        return retinaSamples;
      }


    /**
     * directory is joined to names by plain concatenation, so it must end with a separator, e.g.
     * "data/" + "list.txt" gives "data/list.txt"; a missing manifest or sample file throws
     * FileNotFoundException.
     */
    public RetinaSamples1990Stack (String directory, String manifest)
                                                                            throws FileNotFoundException
      {
        this.directory = directory;
        this.manifest = manifest;

        Scanner fileInput = new Scanner (new FileInputStream (new File (directory + manifest)));

        caseIDs = new ArrayList<String> ();
        modalities = new ArrayList<String> ();
        retinaSamples = new ArrayList<RetinaSamples1990> ();

        while (fileInput.hasNextLine ())
          {
            String line = fileInput.nextLine ().trim ();
            if (0 == line.length ()) continue;
            if (line.startsWith ("#")) continue;
            // Fields beyond the third are ignored.
            String[] splits = line.split ("\\s+");
            if (splits.length < 3)
              {
                // The manifest scanner is closed before the exception leaves the constructor.
                fileInput.close ();
                throw new RuntimeException ("RetinaSamples1990Stack: bad manifest line\n" + line);
              }
            File file = new File (directory + splits[2]);
            FileInputStream input = new FileInputStream (file);
            RetinaSamples1990 r1990 = new RetinaSamples1990 (input);
            retinaSamples.add (r1990);
            modalities.add (splits[1]);
            caseIDs.add (splits[0]);
          }
        fileInput.close ();
      }
  }
