package com.example.imagetopainting.model;

/** A rectangle of tiles, 1-based and inclusive on both axes. */
public record Region(int x1, int y1, int x2, int y2) {
    public int tileCount() { return (x2 - x1 + 1) * (y2 - y1 + 1); }
}
