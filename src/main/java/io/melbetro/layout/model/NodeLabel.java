package io.melbetro.layout.model;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The labels of a navigation node or site by language, with the default
 * language; both null when there is none.
 */
@Data
@NoArgsConstructor
public class NodeLabel {

  private Map<String, String> labels;

  private String              defaultLanguage;

}
