// Stand-in for the portal platform's branding Logo: the company logo, by its upload id.
package org.exoplatform.portal.branding.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Logo {

  private String uploadId;

}
