package io.melbetro.layout.model;

/**
 * Site properties to change, null when unchanged: label, description, icon,
 * displayed flag, banner upload id and banner removal, in that order.
 */
public record SitePropertiesUpdate(String label,
                                   String description,
                                   String icon,
                                   Boolean displayed,
                                   String bannerUploadId,
                                   Boolean removeBanner) {
}
