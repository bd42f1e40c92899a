package io.melbetro.layout.model;

import io.melbetro.layout.constant.StylingDestination;

/**
 * Where an application goes: the cell, the application it is placed before
 * (null for the end) and the styling destination of the cell.
 */
public record PlacementSlot(LayoutModel cell, LayoutModel next, StylingDestination destination) {
}
