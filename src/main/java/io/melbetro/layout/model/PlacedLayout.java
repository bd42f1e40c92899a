package io.melbetro.layout.model;

import java.util.List;

/**
 * A layout after a placement, with the child index path from the root to the
 * placed application.
 */
public record PlacedLayout(LayoutModel layout, List<Integer> path) {
}
