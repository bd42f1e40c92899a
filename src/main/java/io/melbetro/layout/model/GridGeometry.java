package io.melbetro.layout.model;

import java.util.Map;

/**
 * Grid geometry: dimensions plus the anchor model of each element.
 */
public record GridGeometry(int rows, int columns, Map<String, LayoutModel> anchors) { }
