package OCTWINDOWS;

import ij.gui.StackWindow;

/**
 * the window of the B-scan stack
 */
public class StackWindowBScans extends StackWindow
  {
    public StackWindowBScans (ImagePlusBScans imp)
      {
        super (imp);
      }
  }
