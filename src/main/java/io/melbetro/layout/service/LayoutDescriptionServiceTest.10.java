package io.melbetro.layout.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentCaptor.forClass;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.model.BackgroundBlock;
import io.melbetro.layout.model.BackgroundImageBlock;
import io.melbetro.layout.model.ElementStyling;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.ImageTarget;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.NodeLabel;
import io.melbetro.layout.model.PortletInstance;
import io.melbetro.layout.model.PortletInstanceContext;
import io.melbetro.layout.model.PortletInstancePreference;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.StylingDescription;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.mop.Visibility;
import org.exoplatform.portal.mop.navigation.NodeContext;
import org.exoplatform.portal.mop.page.PageState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Only the two layout services are loaded as real beans. PortletInstanceService is replaced by the
 * Mockito bean below.
 */
@SpringBootTest(classes = { LayoutDescriptionService.class, LayoutStylingService.class })
@ExtendWith(MockitoExtension.class)
public class LayoutDescriptionServiceTest {

  @MockitoBean
  private PortletInstanceService           portletInstanceService;

  @Autowired
  private LayoutDescriptionService         descriptionService;

  @Test
  public void aNewImageOfAStyledPageSurvivesValidationAsAPlaceholderKeyedOnTheLivePage() throws Exception {
    // given a persisted page with a persisted section
    Container section = container("FlexContainer", "layout-section");
    children(section, container("CellContainer", null));
    Page stored = storedPage(section);
    // and a styling description that points at the not-yet-saved new background image
    ImageConsumption images = new ImageConsumption("page_44", key -> "u1".equals(key));
    StylingDescription styling = new StylingDescription(null, null, null,
                                                        new BackgroundBlock(true,
                                                                            null,
                                                                            "#222222",
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            new BackgroundImageBlock("u1",
                                                                                                     null,
                                                                                                     null,
                                                                                                     null,
                                                                                                     null,
                                                                                                     null,
                                                                                                     null,
                                                                                                     null)),
                                                        null,
                                                        null);
    // when it is applied to the saved page
    LayoutModel result = descriptionService.toStyledPage(List.of(new ElementStyling(section.getStorageId(), styling, null)),
                                                         stored,
                                                         "john",
                                                         images);
    // then the new image is written with a placeholder
    LayoutModel written = (LayoutModel) result.getChildren().get(0).getChildren().get(0);
    // The written background image is the placeholder "upload_" plus the upload id ("u1" gives
    // "upload_u1"), not a url, because the image is not committed yet.
    assertEquals("upload_u1", written.getBackgroundImage());
    // The image block leaves the size null here, so the written size is expected to fall back to
    // "cover". The second test shows an explicit "contain" passing through.
    assertEquals("cover", written.getBackgroundSize());
    // and the image is recorded against the live page and section
    assertEquals(new ImageTarget("containerBackground", "page_44_" + section.getStorageId()),
                 images.getTargets().get("u1"));
    // when the image is committed and its url resolved
    images.setUrl("u1", "/portal/rest/v1/social/attachments/containerBackground/page_44_" + section.getStorageId() + "/9");
    // the placeholder maps to the live image url
    assertEquals("/portal/rest/v1/social/attachments/containerBackground/page_44_" + section.getStorageId() + "/9",
                 images.resolve(written.getBackgroundImage()));
  }

  @Test
  public void aNewImageOfANewSectionInARebuiltPageIsKeyedOnItsUploadId() throws Exception {
    ImageConsumption images = new ImageConsumption("page_44", key -> "u1".equals(key));
    StylingDescription styling = new StylingDescription(null, null, null,
                                                        new BackgroundBlock(true,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            new BackgroundImageBlock("u1",
                                                                                                     null,
                                                                                                     "contain",
                                                                                                     "top left",
                                                                                                     null,
                                                                                                     null,
                                                                                                     null,
                                                                                                     null)),
                                                        null,
                                                        null);
    // given a page description where the new section carries no storage id yet
    SectionDescription section = new SectionDescription(null, SectionType.DYNAMIC, 1, null, List.of(List.of()), null, styling, null);
    // when applied to the previous stored page
    LayoutModel result = descriptionService.toPageLayout(List.of(section), storedPage(), "john", Locale.ENGLISH, images);
    // then the new image is written with a placeholder
    LayoutModel written = (LayoutModel) result.getChildren().get(0).getChildren().get(0);
    assertEquals("upload_u1", written.getBackgroundImage());
    assertEquals("contain", written.getBackgroundSize());
    // Position passes through as given, for example "top left".
    assertEquals("top left", written.getBackgroundPosition());
    // and the image is recorded against the new section
    assertEquals(new ImageTarget("containerBackground", "page_44_u1"),
                 images.getTargets().get("u1"));
  }

  private Container container(String template, String cssClass) {
    // The storage id comes from the clock rather than a fixed value. The first test reads it back
    // through getStorageId() to build the expected keys.
    Container container = new Container(String.valueOf(System.nanoTime()));
    container.setTemplate(template);
    container.setCssClass(cssClass);
    // The children list is mutable and starts empty, so containers can be filled in later.
    container.setChildren(new ArrayList<>());
    return container;
  }

  private Application application(String storageId, String cssClass, ModelStyle style) {
    Application application = new Application(storageId);
    // The application state reuses the application's own storage id.
    application.setState(new PersistentApplicationState(storageId));
    application.setCssClass(cssClass);
    application.setCssStyle(style);
    return application;
  }

  private void children(Container container, ModelObject... children) {
    // The varargs are copied into an ArrayList because List.of is immutable and callers may need
    // to change the children.
    container.setChildren(new ArrayList<>(java.util.List.of(children)));
  }

  private NodeLabel nodeLabel(String english) {
    NodeLabel nodeLabel = new NodeLabel();
    nodeLabel.setDefaultLanguage("en");
    nodeLabel.setLabels(java.util.Map.of("en", english));
    return nodeLabel;
  }

  private PageState pageState(String type, String link, String editPermission, String... accessPermissions) {
    PageState state = mock(PageState.class);
    // Stubs are lenient so that stubs a test never calls do not fail under the strict stubbing of
    // MockitoExtension.
    lenient().when(state.getType()).thenReturn(type);
    lenient().when(state.getLink()).thenReturn(link);
    lenient().when(state.getEditPermission()).thenReturn(editPermission);
    // No access permissions yields null, not an empty list.
    lenient().when(state.getAccessPermissions()).thenReturn(accessPermissions.length == 0 ? null : List.of(accessPermissions));
    return state;
  }

  private PortletInstance widgetApplication() {
    PortletInstance application = new PortletInstance();
    application.setContentId("ide/WidgetPortlet");
    application.setName("Widget");
    // The preference list is mutable and seeded with a single "data.init" entry set to "{}".
    application.setPreferences(new ArrayList<>(java.util.List.of(new PortletInstancePreference("data.init", "{}"))));
    return application;
  }

  private PortletInstance instance(long id, long categoryId, String name, String description, boolean disabled) {
    PortletInstance instance = new PortletInstance();
    instance.setId(id);
    instance.setCategoryId(categoryId);
    instance.setName(name);
    instance.setDescription(description);
    instance.setDisabled(disabled);
    // Only id 10 maps to the NewsListView content id. Every other id maps to Links.
    instance.setContentId(id == 10 ? "content/NewsListView" : "layout/Links");
    return instance;
  }

  private NodeContext<NodeContext<Object>> node(long id,
                                                String name,
                                                org.exoplatform.portal.mop.page.PageKey pageRef,
                                                Visibility visibility) {
    @SuppressWarnings("unchecked")
    NodeContext<NodeContext<Object>> node = mock(NodeContext.class);
    lenient().when(node.getId()).thenReturn(String.valueOf(id));
    lenient().when(node.getName()).thenReturn(name);
    org.exoplatform.portal.mop.navigation.NodeState.Builder builder =
                                                                   new org.exoplatform.portal.mop.navigation.NodeState.Builder()
                                                                                                                                .pageRef(pageRef)
                                                                                                                                .visibility(visibility)
                                                                                                                                .label("Label")
                                                                                                                                .target("NEW_TAB");
    // Only TEMPORAL nodes get a publication window, from 1000 to 2000 ms.
    if (visibility == Visibility.TEMPORAL) {
      builder.startPublicationTime(1000L).endPublicationTime(2000L);
    }
    lenient().when(node.getState()).thenReturn(builder.build());
    // A node starts with no children. nodes() overrides this count for a parent.
    lenient().when(node.getNodeCount()).thenReturn(0);
    return node;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @SafeVarargs
  private void nodes(NodeContext<NodeContext<Object>> parent, NodeContext<NodeContext<Object>>... children) {
    // This replaces the zero count stubbed in node(). Children are returned by get(i) in argument
    // order.
    when(parent.getNodeCount()).thenReturn(children.length);
    for (int i = 0; i < children.length; i++) {
      // The raw cast lets the generic mock accept a child of the nested NodeContext type.
      when((NodeContext) parent.get(i)).thenReturn(children[i]);
    }
  }

  // Fails unless expandPortletPreferences ran at least once, and every captured context is
  // non-export with a "draft" property equal to "true".
  private void assertCopiedForADraft() {
    ArgumentCaptor<PortletInstanceContext> contexts = forClass(PortletInstanceContext.class);
    verify(portletInstanceService,
           atLeastOnce()).expandPortletPreferences((Application) any(), contexts.capture());
    // A null property map fails the match rather than throwing.
    assertTrue(contexts.getAllValues().stream().allMatch(c -> !c.isExport()
                                                              && c.getProperties() != null
                                                              && "true".equals(c.getProperties().get("draft"))));
  }
}
