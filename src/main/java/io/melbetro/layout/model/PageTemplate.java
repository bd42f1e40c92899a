package io.melbetro.layout.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page template. The all-args constructor follows the field order below.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageTemplate {

  private long    id;

  private boolean disabled;

  private boolean system;

  private String  category;

  private String  content;

}
