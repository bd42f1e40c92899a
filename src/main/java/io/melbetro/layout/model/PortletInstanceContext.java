package io.melbetro.layout.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The context window preferences are expanded in: an export, or a copy with
 * its properties (such as draft=true).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PortletInstanceContext {

  private boolean             export;

  private Map<String, String> properties;

}
