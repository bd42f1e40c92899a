package io.melbetro.layout.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Request payload carrying site metadata, including an optional banner
 * upload id or banner removal flag.
 */
@NoArgsConstructor
@Data
public class SiteUpdateModel {

  private String  siteType;

  private String  siteName;

  private String  siteLabel;

  private String  siteDescription;

  private String  siteIcon;

  /**
   * Primitives default to false and 0 when unset, indistinguishable from explicit values.
   */
  private boolean displayed;

  private int     displayOrder;

  private String  bannerUploadId;

  private boolean bannerRemoved;

}
