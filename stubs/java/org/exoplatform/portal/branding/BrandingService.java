// Stand-in for the portal platform's BrandingService: reads and stores the company branding and its theme.
package org.exoplatform.portal.branding;

import java.util.Map;

import org.exoplatform.portal.branding.model.Branding;

public interface BrandingService {

  /**
   * @return the stored branding; the caller may change it and give it back to
   *         {@link #updateBrandingInformation(Branding)}
   */
  Branding getBrandingInformation(boolean retrieveInternalData);

  /**
   * @return the default value of each theme option
   */
  Map<String, String> getDefaultThemeStyle();

  /**
   * @throws IllegalArgumentException "branding.theme.invalidValue:" + option for a blank theme value
   */
  void updateBrandingInformation(Branding branding);

}
