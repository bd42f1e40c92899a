package io.melbetro.layout.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A category of the application catalog.
 */
@Data
@NoArgsConstructor
public class PortletInstanceCategory {

  private long   id;

  private String name;

}
