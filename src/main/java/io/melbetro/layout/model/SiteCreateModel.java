package io.melbetro.layout.model;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.exoplatform.portal.config.model.PortalConfig;

/**
 * A site to create from a site template: siteId is the id of the template the
 * site is created from.
 */
@Data
@NoArgsConstructor
public class SiteCreateModel {

  private long         siteId;

  private PortalConfig portalConfig;

}
