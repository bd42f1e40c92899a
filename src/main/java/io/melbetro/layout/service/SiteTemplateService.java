package io.melbetro.layout.service;

import io.melbetro.layout.model.SiteTemplate;
import io.melbetro.layout.model.SiteTemplateDescriptor;
import io.melbetro.layout.model.SiteTemplateDescriptorList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import tools.jackson.databind.json.JsonMapper;

/**
 * Serves the site templates shipped in {@code site-templates.json}. Each
 * descriptor names, by its nameId, the template site of type
 * {@value #TEMPLATE_SITE_TYPE} that sites are copied from; a descriptor whose
 * template site does not exist is not served.
 */
@Service
public class SiteTemplateService {

  public static final String                 TEMPLATE_SITE_TYPE = "portal_template";

  private static final Log                   LOG                = ExoLogger.getLogger(SiteTemplateService.class);

  private static final String                DESCRIPTOR         = "site-templates.json";

  private static final JsonMapper            JSON               = JsonMapper.builder().build();

  private final List<SiteTemplateDescriptor> descriptors;

  @Autowired
  private LayoutService                      layoutService;

  public SiteTemplateService() {
    descriptors = Collections.unmodifiableList(readDescriptors());
  }

  /**
   * The templates whose template site exists, disabled ones included.
   *
   * @param  layout the layout of the templates to return, null for all
   * @return        the templates, their id being the id of their template site
   */
  public List<SiteTemplate> getSiteTemplates(String layout) {
    List<SiteTemplate> templates = new ArrayList<>();
    for (SiteTemplateDescriptor descriptor : descriptors) {
      if (layout != null && !StringUtils.equals(layout, descriptor.getLayout())) {
        continue;
      }
      // The template site is looked up on each call, since it may be stored after this service starts.
      PortalConfig templateSite = layoutService.getPortalConfig(new SiteKey(TEMPLATE_SITE_TYPE, descriptor.getNameId()));
      if (templateSite == null || templateSite.getId() <= 0) {
        LOG.debug("Site template {} has no template site", descriptor.getNameId());
        continue;
      }
      SiteTemplate template = new SiteTemplate();
      template.setId(templateSite.getId());
      template.setLayout(descriptor.getLayout());
      template.setDisabled(descriptor.isDisabled());
      templates.add(template);
    }
    return templates;
  }

  private List<SiteTemplateDescriptor> readDescriptors() {
    try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(DESCRIPTOR)) {
      if (inputStream == null) {
        LOG.warn("No site templates: {} is missing", DESCRIPTOR);
        return List.of();
      }
      SiteTemplateDescriptorList list = JSON.readValue(inputStream, SiteTemplateDescriptorList.class);
      return list == null || list.getDescriptors() == null ? List.of()
                                                           : list.getDescriptors()
                                                                 .stream()
                                                                 .filter(descriptor -> StringUtils.isNotBlank(descriptor.getNameId()))
                                                                 .toList();
    } catch (Exception e) {
      LOG.warn("Site templates could not be read from {}", DESCRIPTOR, e);
      return List.of();
    }
  }

}
