// Stand-in for the portal platform's start-up: builds the UserACL from the portal's settings and fills the in-memory
// stand-ins (users, groups, sites, pages, windows, navigation) from the data file portal-data.json.
package org.exoplatform.portal.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import jakarta.annotation.PostConstruct;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import org.exoplatform.container.xml.InitParams;
import org.exoplatform.container.xml.ValueParam;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PageBody;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.config.model.TransientApplicationState;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.page.PageState;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.exoplatform.services.organization.OrganizationServiceImpl;

@Configuration
public class PortalDataLoader {

  public static final JsonNode DATA = read();

  @Autowired
  private OrganizationServiceImpl organizationService;

  @Autowired
  private LayoutService           layoutService;

  @Autowired
  private NavigationService       navigationService;

  @Bean
  public UserACL userAcl(OrganizationServiceImpl organizationService) {
    InitParams params = new InitParams();
    DATA.get("acl").properties().forEach(entry -> {
      ValueParam param = new ValueParam();
      param.setName(entry.getKey());
      param.setValue(entry.getValue().asString());
      params.addParameter(param);
    });
    return new UserACL(params, organizationService);
  }

  @PostConstruct
  public void load() {
    DATA.get("groups").forEach(group -> organizationService.addGroup(group.get("id").asString(), group.get("label").asString()));
    DATA.get("membershipTypes").forEach(type -> organizationService.addMembershipType(type.asString()));
    for (JsonNode user : DATA.get("users")) {
      String name = user.get("name").asString();
      organizationService.addUser(name);
      user.get("memberships").forEach(m -> organizationService.addMembership(name, m.get(1).asString(), m.get(0).asString()));
    }
    DATA.get("sites").forEach(this::loadSite);
  }

  /**
   * The platform imports each site from its portal.xml, pages.xml and navigation.xml descriptors.
   * Here a site, its pages and its navigation all come from one JSON entry.
   */
  private void loadSite(JsonNode data) {
    PortalConfig site = new PortalConfig(data.get("type").asString(), data.get("name").asString());
    site.setLabel(text(data, "label"));
    site.setDescription(text(data, "description"));
    site.setDisplayed(data.path("displayed").asBoolean(false));
    site.setDisplayOrder(data.path("displayOrder").asInt(0));
    site.setRemovable(data.path("removable").asBoolean(true));
    site.setAccessPermissions(permissions(data));
    site.setEditPermission(text(data, "editPermission"));
    site.setPortalLayout((Container) element(data.get("layout")));
    layoutService.create(site);
    SiteKey siteKey = site.getSiteKey();
    for (JsonNode pageData : data.get("pages")) {
      Page page = new Page(siteKey.getTypeName(), siteKey.getName(), pageData.get("name").asString());
      page.setTitle(text(pageData, "title"));
      page.setAccessPermissions(permissions(pageData));
      page.setEditPermission(text(pageData, "editPermission"));
      pageData.get("layout").forEach(child -> page.getChildren().add(element(child)));
      layoutService.save(new PageContext(page.getPageKey(), state(page.getTitle(), pageData, "PAGE", null)), page);
    }
    navigationService.createNavigation(siteKey);
    long rootId = Long.parseLong(navigationService.loadNode(siteKey).getId());
    for (JsonNode node : data.get("navigation")) {
      String name = node.get("name").asString();
      PageKey pageKey = new PageKey(siteKey, node.has("page") ? node.get("page").asString() : name);
      if (node.has("link")) {
        layoutService.save(new PageContext(pageKey, state(text(node, "label"), data, "LINK", text(node, "link"))), null);
      }
      navigationService.createNode(rootId, null, name, new NodeState.Builder().label(text(node, "label"))
                                                                               .target("SAME_TAB")
                                                                               .pageRef(pageKey)
                                                                               .build());
    }
  }

  private static PageState state(String title, JsonNode permissions, String type, String link) {
    String[] access = permissions(permissions);
    return new PageState(title, null, false, false, false, null, null,
                         access == null ? null : List.of(access), text(permissions, "editPermission"), type, link);
  }

  private static ModelObject element(JsonNode data) {
    ModelObject element;
    if (data.has("contentId")) {
      Portlet preferences = new Portlet();
      data.path("preferences").properties().forEach(p -> preferences.setValue(p.getKey(), p.getValue().asString()));
      Application application = new Application();
      application.setState(new TransientApplicationState(data.get("contentId").asString(), preferences));
      element = application;
    } else if ("PageBody".equals(text(data, "template"))) {
      element = new PageBody();
    } else {
      Container container = new Container();
      container.setTemplate(text(data, "template"));
      data.path("children").forEach(child -> container.getChildren().add(element(child)));
      element = container;
    }
    element.setTitle(text(data, "title"));
    element.setCssClass(text(data, "cssClass"));
    element.setWidth(text(data, "width"));
    element.setHeight(text(data, "height"));
    if (data.has("style")) {
      ModelStyle style = new ModelStyle();
      style.setBackgroundColor(text(data.get("style"), "backgroundColor"));
      element.setCssStyle(style);
    }
    return element;
  }

  private static String[] permissions(JsonNode data) {
    if (!data.has("accessPermissions")) {
      return null;
    }
    List<String> permissions = new ArrayList<>();
    data.get("accessPermissions").forEach(p -> permissions.add(p.asString()));
    return permissions.toArray(new String[0]);
  }

  private static String text(JsonNode data, String field) {
    return data.has(field) ? data.get(field).asString() : null;
  }

  private static JsonNode read() {
    try (InputStream input = PortalDataLoader.class.getClassLoader().getResourceAsStream("portal-data.json")) {
      return JsonMapper.builder().build().readTree(input);
    } catch (java.io.IOException e) {
      throw new IllegalStateException("portal-data.json could not be read", e);
    }
  }
}
