package org.quamenex.graphics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The elements that GOCA drawing orders have drawn.
 */
public class GraphicsPlane {
    /** A line through x/y points, or a text (not null) at its one point. */
    public record Element(int color, int[] points, String text) {}

    private final List<Element> elements = new CopyOnWriteArrayList<>();

    public List<Element> getElements() { return List.copyOf(elements); }
    public void add(Element element) { elements.add(element); }
    public void clear() { elements.clear(); }
}
