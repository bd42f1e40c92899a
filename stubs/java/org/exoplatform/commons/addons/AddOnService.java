// Stand-in for the portal platform's AddOnService: the add-on containers registry, with no member used here.
package org.exoplatform.commons.addons;

import org.springframework.stereotype.Component;

@Component
public class AddOnService {
}
