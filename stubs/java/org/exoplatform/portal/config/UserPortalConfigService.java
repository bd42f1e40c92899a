// Stand-in for the portal platform's UserPortalConfigService: the user portal configuration service, with no member used here.
package org.exoplatform.portal.config;

import org.springframework.stereotype.Component;

@Component
public class UserPortalConfigService {
}
