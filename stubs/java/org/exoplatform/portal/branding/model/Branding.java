// Stand-in for the portal platform's Branding: the company branding (logo, login titles, page fields, theme style).
package org.exoplatform.portal.branding.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Branding {

  private Logo                logo;

  private Map<String, String> loginTitle = new HashMap<>();

  private String              pageWidth;

  private String              pageBackgroundColor;

  private String              pageBackgroundEffect;

  private String              pageBackgroundSize;

  private String              pageBackgroundRepeat;

  private String              pageBackgroundPosition;

  private String              pageBackgroundAttachment;

  private Map<String, String> themeStyle = new HashMap<>();

}
