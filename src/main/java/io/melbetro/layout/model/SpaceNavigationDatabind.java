/*
 * Extends the space template databind with node definitions, layout pages and a space template id.
 */
package io.melbetro.layout.model;

import io.melbetro.social.databind.model.SpaceTemplateDatabind;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality includes superclass state, but toString shows only the three fields declared here.
 */
@EqualsAndHashCode(callSuper = true)
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class SpaceNavigationDatabind extends SpaceTemplateDatabind {

  /**
   * Lists start empty, not null, unless the all-args constructor is given null.
   */
  @Getter
  @Setter
  private List<NodeDefinition> nodeDefinitions = new ArrayList<>();

  @Getter
  @Setter
  private List<LayoutModel>    pages           = new ArrayList<>();

  @Getter
  @Setter
  private String               spaceTemplateId;
}
