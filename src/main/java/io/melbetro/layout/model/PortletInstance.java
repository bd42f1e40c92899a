package io.melbetro.layout.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An application of the catalog: a content with preset preferences, in a
 * category. Lombok names the flag getter isDisabled().
 */
@Data
@NoArgsConstructor
public class PortletInstance {

  private long                            id;

  private long                            categoryId;

  private String                          contentId;

  private String                          name;

  private String                          description;

  private boolean                         disabled;

  private List<PortletInstancePreference> preferences;

}
