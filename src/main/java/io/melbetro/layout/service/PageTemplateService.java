package io.melbetro.layout.service;

import io.melbetro.layout.model.PageTemplate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.stereotype.Service;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Serves the page templates shipped in {@code page-templates.json}: a
 * {@code descriptors} array whose entries hold the template id, category,
 * system and disabled flags, and the page layout as LayoutModel JSON text in
 * {@code content}.
 */
@Service
public class PageTemplateService {

  private static final Log          LOG        = ExoLogger.getLogger(PageTemplateService.class);

  private static final String       DESCRIPTOR = "page-templates.json";

  private static final JsonMapper   JSON       = JsonMapper.builder().build();

  private final List<PageTemplate>  pageTemplates;

  public PageTemplateService() {
    pageTemplates = Collections.unmodifiableList(readPageTemplates());
  }

  /**
   * All the templates, disabled ones included.
   */
  public List<PageTemplate> getPageTemplates() {
    return new ArrayList<>(pageTemplates);
  }

  /**
   * The template with this id, or null when there is none.
   */
  public PageTemplate getPageTemplate(long id) {
    return pageTemplates.stream().filter(template -> template.getId() == id).findFirst().orElse(null);
  }

  private List<PageTemplate> readPageTemplates() {
    List<PageTemplate> templates = new ArrayList<>();
    try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(DESCRIPTOR)) {
      if (inputStream == null) {
        LOG.warn("No page templates: {} is missing", DESCRIPTOR);
        return templates;
      }
      for (JsonNode descriptor : JSON.readTree(inputStream).path("descriptors")) {
        JsonNode content = descriptor.path("content");
        // The layout is usually JSON text; an embedded object is accepted as well.
        String layout = content.isObject() ? JSON.writeValueAsString(content) : content.asString(null);
        templates.add(new PageTemplate(descriptor.path("id").asLong(),
                                       descriptor.path("disabled").asBoolean(false),
                                       descriptor.path("system").asBoolean(true),
                                       descriptor.path("category").asString(null),
                                       layout));
      }
    } catch (Exception e) {
      LOG.warn("Page templates could not be read from {}", DESCRIPTOR, e);
    }
    return templates;
  }

}
