/*
 * Places a style can target, each with fixed flags that say which styling features apply there;
 * callers read the flags through the accessors.
 */
package io.melbetro.layout.constant;

public enum StylingDestination {

  /**
   * Arguments run application, border, corners, text, height, display, desktopHiding, so
   * DYNAMIC_SECTION has only the display and desktop-hiding flags set.
   */
  DYNAMIC_SECTION(false, false, false, false, false, true, true),
  /**
   * GRID_SECTION has every flag cleared.
   */
  GRID_SECTION(false, false, false, false, false, false, false),
  /**
   * APPLICATION is the only destination with height set; the grid-cell and site-container
   * destinations match it otherwise.
   */
  APPLICATION(true, true, true, true, true, true, true),
  GRID_CELL_APPLICATION(true, true, true, true, false, true, true),
  SITE_CONTAINER_APPLICATION(true, true, true, true, false, true, true),
  /**
   * BANNER and SIDEBAR set text and display but not desktop hiding.
   */
  BANNER(false, false, false, true, false, true, false),
  SIDEBAR(false, false, false, true, false, true, false);

  private final boolean application;

  private final boolean border;

  private final boolean corners;

  private final boolean text;

  private final boolean height;

  private final boolean display;

  private final boolean desktopHiding;

  StylingDestination(boolean application,
                     boolean border,
                     boolean corners,
                     boolean text,
                     boolean height,
                     boolean display,
                     boolean desktopHiding) {
    this.application = application;
    this.border = border;
    this.corners = corners;
    this.text = text;
    this.height = height;
    this.display = display;
    this.desktopHiding = desktopHiding;
  }

  public boolean isApplication() {
    return application;
  }

  public boolean hasBorder() {
    return border;
  }

  public boolean hasCorners() {
    return corners;
  }

  public boolean hasText() {
    return text;
  }

  public boolean hasHeight() {
    return height;
  }

  public boolean hasDisplay() {
    return display;
  }

  public boolean hasDesktopHiding() {
    return desktopHiding;
  }

}
