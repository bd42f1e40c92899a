package io.melbetro.layout.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A navigation node of a space template, with its labels by language and its
 * child nodes.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NodeDefinition {

  private String               name;

  private Map<String, String>  labels;

  private String               icon;

  private List<NodeDefinition> children;

}
