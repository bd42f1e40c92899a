package io.melbetro.layout.model;

import java.util.List;

/**
 * The requested site layout: both sidebars and both bar lists, null when not
 * sent.
 */
public record SiteLayoutUpdate(SiteContainerDescription leftSidebar,
                               SiteContainerDescription rightSidebar,
                               List<SiteContainerDescription> topbars,
                               List<SiteContainerDescription> bottomBars) {
}
