// Stand-in for the portal platform's TopbarConfiguration: the topbar display options and applications, compared by value.
package io.melbetro.portal.navigation.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TopbarConfiguration {

  private boolean                 displayCompanyName;

  private boolean                 displaySiteName;

  private boolean                 displayMobileCompanyLogo;

  private List<TopbarApplication> applications;

}
