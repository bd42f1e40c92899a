/*
 * Mutable Lombok bean that holds a navigation node's parent and previous node ids, label, id,
 * visibility, schedule bounds, page reference, target, icon and labels map.
 */
package io.melbetro.layout.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NavigationCreateModel {

  private Long              parentNodeId;

  private Long              previousNodeId;

  private String            nodeLabel;

  private String            nodeId;

  private boolean           visible;

  private boolean           scheduled;

  private boolean           draft;

  private Long              startScheduleDate;

  private Long              endScheduleDate;

  private String            pageRef;

  private String            target;

  /**
   * Lombok drops the is prefix of this boolean, so its accessors are isPasteMode() and
   * setPasteMode().
   */
  private boolean           isPasteMode;

  private String            icon;

  private Map<String, String> labels;
}
