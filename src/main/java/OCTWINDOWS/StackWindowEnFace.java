package OCTWINDOWS;

import ij.gui.StackWindow;

/**
 * the window of the en face stack
 */
public class StackWindowEnFace extends StackWindow
  {
    public StackWindowEnFace (ImagePlusEnFace imp)
      {
        super (imp);
      }
  }
