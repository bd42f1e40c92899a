package io.melbetro.layout.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A site template; layout is the name of the layout it creates.
 */
@Data
@NoArgsConstructor
public class SiteTemplate {

  private long    id;

  private String  layout;

  private boolean disabled;

}
