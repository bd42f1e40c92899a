package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Null flags are omitted from JSON, so an unset option stays distinct from an explicit false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TopbarDisplayOptions(
    // Display the company name
    @JsonProperty("display_company_name") Boolean displayCompanyName,

    // Display the site name
    @JsonProperty("display_site_name") Boolean displaySiteName,

    // Display the company logo on mobile
    @JsonProperty("display_mobile_company_logo") Boolean displayMobileCompanyLogo,

    // Application options of the top bar
    @JsonProperty("applications") List<TopbarApplicationOption> applications
) {
}
