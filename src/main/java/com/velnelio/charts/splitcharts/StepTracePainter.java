/*
 * Draws a trace as one polyline in which each run of consecutive points sharing a pixel x
 * collapses into a vertical segment of at most four points: entry, highest, lowest and exit y.
 * startPaintIteration clears the buffer and the open segment. paintPoint feeds each segment's end
 * point through addPoint, which closes the open segment whenever x changes, and endPaintIteration
 * closes the last one and issues a single drawPolyline. The buffer is static, so every instance
 * shares it and each iteration's reset discards whatever another instance put there.
 */
package com.velnelio.charts.splitcharts;

import info.monitorenter.gui.chart.ITracePoint2D;
import info.monitorenter.gui.chart.traces.painters.ATracePainter;

import java.awt.Graphics;

class StepTracePainter extends ATracePainter {

    private static XYBuffer points = new XYBuffer(128);

    private int xCurrent; // Integer.MIN_VALUE while no segment is open

    /**
     * x of the last segment of the previous iteration, or Integer.MIN_VALUE before any iteration
     * or after one that added no points.
     */
    private int xEnd = Integer.MIN_VALUE;

    private int yEntry;

    private int yMin;

    private int yMax;

    private int yExit;

    @Override
    public void startPaintIteration(Graphics g) {
        super.startPaintIteration(g);
        points.reset();
        this.xCurrent = Integer.MIN_VALUE;
    }


    @Override
    public void paintPoint(final int absoluteX, final int absoluteY,
                           final int nextX, final int nextY, final Graphics g, final ITracePoint2D original) {
        super.paintPoint(absoluteX, absoluteY, nextX, nextY, g, original);
        // Normally only each segment's end point is added; the start point is added only on the
        // first call of an iteration, and only when its x equals the previous iteration's last x.
        if (!hasSomePoints() && xEnd == absoluteX) {
            addPoint(absoluteX, absoluteY);
        }
        addPoint(nextX, nextY);
    }

    private void addPoint(int x, int y) {
        if (xCurrent != x) {
            final boolean hasPrev = hasSomePoints();
            closeCurrentSegment();
            xCurrent = x;
            // A new column starts at the previous column's exit y, so the path runs across and
            // then up or down, giving steps; after exit 8 at x=10, a point (11,3) yields (11,8)
            // then (11,3).
            final int startY = hasPrev ? yExit : y;
            yMin = startY;
            yMax = startY;
            yEntry = startY;
        }
        yMax = Math.max(yMax, y);
        yMin = Math.min(yMin, y);
        yExit = y;
    }

    private boolean hasSomePoints() {
        return xCurrent != Integer.MIN_VALUE;
    }

    private void closeCurrentSegment() {
        if (!hasSomePoints()) {
            return;
        }
        points.add(xCurrent, yEntry);
        // Points go out as entry, max, min, exit, and one is skipped only when it equals the value
        // before it; entry 5, max 8, min 5, exit 8 emits all four.
        if (yMax != yEntry) {
            points.add(xCurrent, yMax);
        }
        if (yMin != yMax) {
            points.add(xCurrent, yMin);
        }
        if (yExit != yMin) {
            points.add(xCurrent, yExit);
        }
    }

    @Override
    public void endPaintIteration(final Graphics g) {
        closeCurrentSegment();
        xEnd = xCurrent;
        // drawPolyline needs at least two points to draw a line; the null check lets an iteration
        // run without drawing.
        if (g != null && points.size() > 1) {
            g.drawPolyline(points.xs(), points.ys(), points.size());
        }
        super.endPaintIteration(g);
    }

    private static class XYBuffer {

        private int size;

        private int[] xs;
        private int[] ys;

        private XYBuffer(final int size) {
            if (size < 1) {
                throw new IllegalArgumentException("Size should be > 0, but was " + size);
            }
            this.size = size;
            xs = new int[size];
            ys = new int[size];
        }

        public void add(int x, int y) {
            xs = setItem(x, xs, size);
            ys = setItem(y, ys, size);
            size++;
        }

        public void reset() {
            size = 0;
        }

        public int size() {
            return size;
        }

        public int[] xs() {
            return xs;
        }

        public int[] ys() {
            return ys;
        }

        private int[] setItem(int value, int[] arr, int i) {
            // Capacity doubles, recursing until the index fits; index 128 in a 128-slot array is
            // copied into a 256-slot one.
            if (i >= arr.length) {
                final int[] extended = new int[arr.length * 2];
                System.arraycopy(arr, 0, extended, 0, arr.length);
                return setItem(value, extended, i);
            } else {
                arr[i] = value;
            }
            return arr;
        }
    }
}
