/*
 * Converts a layout model tree into portal model objects ready to be stored. toModelObject decides
 * per node between a page body placeholder, a container and an application window, and toContainer
 * recurses back into toModelObject for each child, so the whole subtree is converted depth first.
 * fill copies the fields common to every kind of element, and toStyle builds the element style
 * from the model's style values. The style is dropped to null when isEmpty finds no value, using
 * LayoutStyleValidator.styleValues for the text properties and its own checks for margins and
 * radii.
 */
package io.melbetro.layout.util;

import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.PortletInstancePreference;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.PageBody;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.config.model.TransientApplicationState;
import org.exoplatform.portal.pom.spi.portlet.Portlet;

/**
 * Writes layout models as portal layout elements: containers, the page body
 * placeholder and application windows with their state and style.
 */
public final class EntityMapper {

  /**
   * Only static methods are offered, so no instance is ever made.
   */
  private EntityMapper() {
    // Utility class
  }

  /**
   * Converts a layout model and its subtree. A model with a template or a
   * children list is a container, the page body template gives the page body
   * placeholder, any other model is a window. A window keeping its storage id
   * points at its stored state; a new window gets a state holding its content
   * id and preferences.
   */
  public static ModelObject toModelObject(LayoutModel model) {
    // Tested first: a model carrying the page body template could otherwise be taken as a
    // container by the next test. The page body gets the common fields but no children.
    if (LayoutModel.PAGE_BODY_TEMPLATE.equals(model.getTemplate())) {
      PageBody pageBody = new PageBody();
      fill(model, pageBody);
      return pageBody;
    }
    // A non-null but empty children list still makes a container, so an emptied column stays a
    // column. A blank template such as " " with null children falls through to a window.
    if (StringUtils.isNotBlank(model.getTemplate()) || model.getChildren() != null) {
      // The storage id goes to the constructor and is set again by fill through toContainer, so a
      // new container keeps a null id.
      return toContainer(model, new Container(model.getStorageId()));
    }
    Application application = new Application(model.getStorageId());
    fill(model, application);
    // A window that is already stored keeps only a reference to its stored state; its content id
    // and preferences are not read in this case.
    if (model.getStorageId() != null) {
      application.setState(new PersistentApplicationState(model.getStorageId()));
    } else if (model.getPreferences() == null) {
      application.setState(new TransientApplicationState(model.getContentId()));
    } else {
      Portlet portlet = new Portlet();
      // Values are set in list order, so a preference name that appears twice is set once for each
      // occurrence.
      for (PortletInstancePreference preference : model.getPreferences()) {
        portlet.setValue(preference.getName(), preference.getValue());
      }
      application.setState(new TransientApplicationState(model.getContentId(), portlet));
    }
    return application;
  }

  /**
   * Writes a layout model as the given container, its children being
   * converted by {@link #toModelObject(LayoutModel)}.
   *
   * @return the given container
   */
  public static <T extends Container> T toContainer(LayoutModel model, T container) {
    // The common fields and style are written before the template and children, the same order as
    // for windows.
    fill(model, container);
    container.setTemplate(model.getTemplate());
    // A fresh list is always set, so a model with null children yields a container with an empty,
    // non-null children list.
    ArrayList<ModelObject> children = new ArrayList<>();
    if (model.getChildren() != null) {
      // Each child goes back through toModelObject, so nested containers recurse as deep as the
      // model tree.
      model.getChildren().forEach(child -> children.add(toModelObject(child)));
    }
    container.setChildren(children);
    return container;
  }

  private static void fill(LayoutModel model, ModelObject modelObject) {
    modelObject.setStorageId(model.getStorageId());
    modelObject.setCssClass(model.getCssClass());
    modelObject.setWidth(model.getWidth());
    modelObject.setHeight(model.getHeight());
    modelObject.setTitle(model.getTitle());
    // The permission array is cloned so that later changes to the model's array do not reach the
    // element, and the reverse; null stays null.
    modelObject.setAccessPermissions(model.getAccessPermissions() == null ? null : model.getAccessPermissions().clone());
    modelObject.setCssStyle(toStyle(model));
  }

  /**
   * The style of the model, null when it sets no style value.
   */
  private static ModelStyle toStyle(LayoutModel model) {
    // Every property is copied, nulls included, and emptiness is only decided afterwards.
    ModelStyle style = new ModelStyle();
    style.setMarginTop(model.getMarginTop());
    style.setMarginRight(model.getMarginRight());
    style.setMarginBottom(model.getMarginBottom());
    style.setMarginLeft(model.getMarginLeft());
    style.setBorderColor(model.getBorderColor());
    style.setBorderSize(model.getBorderSize());
    style.setBoxShadow(model.getBoxShadow());
    style.setRadiusTopLeft(model.getRadiusTopLeft());
    style.setRadiusTopRight(model.getRadiusTopRight());
    style.setRadiusBottomRight(model.getRadiusBottomRight());
    style.setRadiusBottomLeft(model.getRadiusBottomLeft());
    style.setBackgroundColor(model.getBackgroundColor());
    style.setBackgroundEffect(model.getBackgroundEffect());
    style.setBackgroundImage(model.getBackgroundImage());
    style.setBackgroundSize(model.getBackgroundSize());
    style.setBackgroundPosition(model.getBackgroundPosition());
    style.setBackgroundAttachment(model.getBackgroundAttachment());
    style.setBackgroundRepeat(model.getBackgroundRepeat());
    style.setTextTitleColor(model.getTextTitleColor());
    style.setTextTitleFontSize(model.getTextTitleFontSize());
    style.setTextTitleFontWeight(model.getTextTitleFontWeight());
    style.setTextTitleFontStyle(model.getTextTitleFontStyle());
    style.setTextTitleBackgroundColor(model.getTextTitleBackgroundColor());
    style.setTextTitleBackgroundEffect(model.getTextTitleBackgroundEffect());
    style.setTextTitleBackgroundImage(model.getTextTitleBackgroundImage());
    style.setTextTitleBackgroundSize(model.getTextTitleBackgroundSize());
    style.setTextTitleBackgroundRepeat(model.getTextTitleBackgroundRepeat());
    style.setTextTitleBackgroundPosition(model.getTextTitleBackgroundPosition());
    style.setTextTitleBackgroundPadding(model.getTextTitleBackgroundPadding());
    style.setTextTitleBackgroundRadius(model.getTextTitleBackgroundRadius());
    style.setTextHeaderColor(model.getTextHeaderColor());
    style.setTextHeaderFontSize(model.getTextHeaderFontSize());
    style.setTextHeaderFontWeight(model.getTextHeaderFontWeight());
    style.setTextHeaderFontStyle(model.getTextHeaderFontStyle());
    style.setTextHeaderBackgroundColor(model.getTextHeaderBackgroundColor());
    style.setTextHeaderBackgroundEffect(model.getTextHeaderBackgroundEffect());
    style.setTextHeaderBackgroundImage(model.getTextHeaderBackgroundImage());
    style.setTextHeaderBackgroundSize(model.getTextHeaderBackgroundSize());
    style.setTextHeaderBackgroundRepeat(model.getTextHeaderBackgroundRepeat());
    style.setTextHeaderBackgroundPosition(model.getTextHeaderBackgroundPosition());
    style.setTextHeaderBackgroundPadding(model.getTextHeaderBackgroundPadding());
    style.setTextHeaderBackgroundRadius(model.getTextHeaderBackgroundRadius());
    style.setTextColor(model.getTextColor());
    style.setTextFontSize(model.getTextFontSize());
    style.setTextFontWeight(model.getTextFontWeight());
    style.setTextFontStyle(model.getTextFontStyle());
    style.setTextSubtitleColor(model.getTextSubtitleColor());
    style.setTextSubtitleFontSize(model.getTextSubtitleFontSize());
    style.setTextSubtitleFontWeight(model.getTextSubtitleFontWeight());
    style.setTextSubtitleFontStyle(model.getTextSubtitleFontStyle());
    style.setIconColor(model.getIconColor());
    // Returning null rather than an empty style leaves elements without style values carrying no
    // style at all.
    return isEmpty(style) ? null : style;
  }

  /**
   * styleValues covers only the text properties, so margins and radii are checked separately: a
   * style whose only value is a top margin of 10 is not empty.
   */
  private static boolean isEmpty(ModelStyle style) {
    return LayoutStyleValidator.styleValues(style).values().stream().allMatch(value -> value == null)
           && style.getMarginTop() == null
           && style.getMarginRight() == null
           && style.getMarginBottom() == null
           && style.getMarginLeft() == null
           && style.getRadiusTopLeft() == null
           && style.getRadiusTopRight() == null
           && style.getRadiusBottomRight() == null
           && style.getRadiusBottomLeft() == null;
  }
}
