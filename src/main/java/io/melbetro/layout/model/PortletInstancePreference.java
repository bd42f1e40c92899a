package io.melbetro.layout.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A window preference, compared by value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PortletInstancePreference {

  private String name;

  private String value;

}
