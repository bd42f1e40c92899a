/*
 * Holds one site template's identifier, layout, icon, keyed names and descriptions, illustration
 * path and two boolean flags.
 */
package io.melbetro.layout.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok's all-args constructor follows field order, so reordering fields reorders its parameters.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SiteTemplateDescriptor {

  private String                nameId;

  private String                layout;

  private String                icon;

  private Map<String, String>   names;

  private Map<String, String>   descriptions;

  private String                illustrationPath;

  private boolean               system;

  private boolean               disabled;
}
