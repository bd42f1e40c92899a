// Stand-in for the portal platform's BrandingService implementation: keeps the branding in memory.
package org.exoplatform.portal.branding;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.exoplatform.portal.branding.model.Branding;
import org.exoplatform.portal.branding.model.Logo;
import org.exoplatform.portal.config.PortalDataLoader;
import org.springframework.stereotype.Component;

@Component
public class BrandingServiceImpl implements BrandingService {

  private static final Map<String, String> DEFAULT_THEME_STYLE = defaultThemeStyle();

  private static final Pattern             UNSAFE_VALUE        = Pattern.compile("(?i)[;{}<>\"'\\\\]|javascript:|expression\\(");

  private Branding                         branding            = new Branding();

  @Override
  public synchronized Branding getBrandingInformation(boolean retrieveInternalData) {
    return copy(branding);
  }

  @Override
  public Map<String, String> getDefaultThemeStyle() {
    return DEFAULT_THEME_STYLE;
  }

  @Override
  public synchronized void updateBrandingInformation(Branding branding) {
    if (branding == null) {
      throw new IllegalArgumentException("branding.missing");
    }
    if (branding.getThemeStyle() != null) {
      branding.getThemeStyle().forEach((option, value) -> {
        // Like the host's save-time check, a value must be a plain CSS value: no script, markup or declaration break.
        if (value == null || value.isBlank() || UNSAFE_VALUE.matcher(value).find()) {
          throw new IllegalArgumentException("branding.theme.invalidValue:" + option);
        }
      });
    }
    this.branding = copy(branding);
  }

  /**
   * The default of every theme option, kept as data in portal-data.json ("themeDefaults").
   */
  private static Map<String, String> defaultThemeStyle() {
    Map<String, String> defaults = new LinkedHashMap<>();
    PortalDataLoader.DATA.get("themeDefaults").properties().forEach(entry -> defaults.put(entry.getKey(), entry.getValue().asString()));
    return Collections.unmodifiableMap(defaults);
  }

  private static Branding copy(Branding source) {
    Branding copy = new Branding();
    if (source.getLogo() != null) {
      Logo logo = new Logo();
      logo.setUploadId(source.getLogo().getUploadId());
      copy.setLogo(logo);
    }
    copy.setLoginTitle(source.getLoginTitle() == null ? new HashMap<>() : new HashMap<>(source.getLoginTitle()));
    copy.setPageWidth(source.getPageWidth());
    copy.setPageBackgroundColor(source.getPageBackgroundColor());
    copy.setPageBackgroundEffect(source.getPageBackgroundEffect());
    copy.setPageBackgroundSize(source.getPageBackgroundSize());
    copy.setPageBackgroundRepeat(source.getPageBackgroundRepeat());
    copy.setPageBackgroundPosition(source.getPageBackgroundPosition());
    copy.setPageBackgroundAttachment(source.getPageBackgroundAttachment());
    copy.setThemeStyle(source.getThemeStyle() == null ? new HashMap<>() : new HashMap<>(source.getThemeStyle()));
    return copy;
  }

}
