// Stand-in for the portal platform's ModelStyle: the style options of a layout element (margins, radii, border, background, texts).
package org.exoplatform.portal.config.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ModelStyle {

  private Integer marginTop;

  private Integer marginRight;

  private Integer marginBottom;

  private Integer marginLeft;

  private Integer radiusTopLeft;

  private Integer radiusTopRight;

  private Integer radiusBottomRight;

  private Integer radiusBottomLeft;

  private String  borderColor;

  private String  borderSize;

  private String  boxShadow;

  private String  iconColor;

  private boolean mobileHidden;

  private String  backgroundColor;

  private String  backgroundImage;

  private String  backgroundEffect;

  private String  backgroundPosition;

  private String  backgroundSize;

  private String  backgroundRepeat;

  private String  backgroundAttachment;

  private String  textColor;

  private String  textFontSize;

  private String  textFontWeight;

  private String  textFontStyle;

  private String  textTitleColor;

  private String  textTitleFontSize;

  private String  textTitleFontWeight;

  private String  textTitleFontStyle;

  private String  textTitleBackgroundColor;

  private String  textTitleBackgroundEffect;

  private String  textTitleBackgroundImage;

  private String  textTitleBackgroundSize;

  private String  textTitleBackgroundRepeat;

  private String  textTitleBackgroundPosition;

  private String  textTitleBackgroundPadding;

  private String  textTitleBackgroundRadius;

  private String  textHeaderColor;

  private String  textHeaderFontSize;

  private String  textHeaderFontWeight;

  private String  textHeaderFontStyle;

  private String  textHeaderBackgroundColor;

  private String  textHeaderBackgroundEffect;

  private String  textHeaderBackgroundImage;

  private String  textHeaderBackgroundSize;

  private String  textHeaderBackgroundRepeat;

  private String  textHeaderBackgroundPosition;

  private String  textHeaderBackgroundPadding;

  private String  textHeaderBackgroundRadius;

  private String  textSubtitleColor;

  private String  textSubtitleFontSize;

  private String  textSubtitleFontWeight;

  private String  textSubtitleFontStyle;

}
