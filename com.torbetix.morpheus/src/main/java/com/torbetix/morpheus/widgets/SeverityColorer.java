package com.torbetix.morpheus.widgets;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.widgets.Control;

/**
 * Helper class for assigning severity-dependent colors to controls.
 */
public class SeverityColorer {

  private boolean disposed = false;
  private final Color systemWhite;
  private final Color systemBlack;
  private Collection<Color> toBeDisposed = new ArrayList<Color>();
  private Color veryhighForeground;
  private Color veryhighBackground;
  private Color highForeground;
  private Color highBackground;
  private Color mediumForeground;
  private Color mediumBackground;
  private Color lowForeground;
  private Color lowBackground;
  private Color verylowForeground;
  private Color verylowBackground;
  private Color informationalForeground;
  private Color informationalBackground;

  public SeverityColorer(Device device) {
    // White and black are shared by several severities and are released by dispose too.
    systemWhite = new Color(device, 255, 255, 255);
    toBeDisposed.add(systemWhite);
    systemBlack = new Color(device, 0, 0, 0);
    toBeDisposed.add(systemBlack);
    /*
     * Define literal colors. (There must be a one-to-one correspondence between these and the public
     * getters.)
     */
    veryhighForeground = systemWhite;
    // Every created background colour is recorded so dispose can release it; new colours need the
    // same step.
    veryhighBackground = new Color(device, 216, 44, 134);
    toBeDisposed.add(veryhighBackground);
    highForeground = systemWhite;
    highBackground = new Color(device, 227, 36, 47);
    toBeDisposed.add(highBackground);
    mediumForeground = systemWhite;
    mediumBackground = new Color(device, 241, 114, 64);
    toBeDisposed.add(mediumBackground);
    lowForeground = systemBlack;
    lowBackground = new Color(device, 254, 204, 69);
    toBeDisposed.add(lowBackground);
    verylowForeground = systemBlack;
    verylowBackground = new Color(device, 202, 217, 64);
    toBeDisposed.add(verylowBackground);
    informationalForeground = systemBlack;
    informationalBackground = new Color(device, 142, 188, 72);
    toBeDisposed.add(informationalBackground);
  }

  /**
   * Returns the desired foreground color for the given severity.
   * 
   * @param severity A severity value (1-5).
   * @return The corresponding foreground color.
   */
  public Color getForeground(int severity) {
    // Values outside 1 to 5, including 0 and negatives, fall through to the informational colours.
    switch (severity) {
      case 5:
        return veryhighForeground;
      case 4:
        return highForeground;
      case 3:
        return mediumForeground;
      case 2:
        return lowForeground;
      case 1:
        return verylowForeground;
      default:
        return informationalForeground;
    }
  }

  /**
   * Returns the desired background color for the given severity.
   * 
   * @param severity A severity value (1-5).
   * @return The corresponding background color.
   */
  public Color getBackground(int severity) {
    // Must map the same cases as getForeground so each severity gets a matching pair.
    switch (severity) {
      case 5:
        return veryhighBackground;
      case 4:
        return highBackground;
      case 3:
        return mediumBackground;
      case 2:
        return lowBackground;
      case 1:
        return verylowBackground;
      default:
        return informationalBackground;
    }
  }

  /**
   * Assigns the foreground and background severity-dependent colors to the given control.
   * 
   * @param severity The severity.
   * @param control The control.
   */
  public void assign(int severity, Control control) {
    // Both colours belong to this object, so the control must not use them after dispose.
    control.setForeground(getForeground(severity));
    control.setBackground(getBackground(severity));
  }

  /**
   * Disposes any local resources. Must be called when this object is no longer needed or must be
   * treated as a "singleton" owned by some area.
   */
  public void dispose() {
    if (disposed) {
      return;
    }
    // Set first so a repeated call releases nothing twice.
    disposed = true;
    for (Color c : toBeDisposed) {
      c.dispose();
    }
    toBeDisposed.clear();
  }
}
