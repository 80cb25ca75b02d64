package com.syrato.diary;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * The quarter-turn kernels of the image export, in the wrapper form ImageExportTask calls. A script
 * generated from a .rs file needs its compiled bitcode, which no tool of this build makes, so the
 * kernels run in Java over the allocations' pixels: rotate90 writes output pixel (x, y) from input
 * pixel (y, h - 1 - x) and rotate270 from (w - 1 - y, x), where w and h are the source size and the
 * input is the allocation given to setInput. The RenderScript context is the one the caller
 * creates.
 */
public class RotationScript {

    private int width;
    private int height;
    private Allocation input;

    public RotationScript(RenderScript renderScript) {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void rotate90(Allocation in, Allocation out) {
        rotate(out, true);
    }

    public void rotate270(Allocation in, Allocation out) {
        rotate(out, false);
    }

    /**
     * The output is h pixels wide and w high; each pixel is moved whole, whatever its byte size.
     */
    private void rotate(Allocation out, boolean clockwise) {
        // setWidth, setHeight and setInput must come first. out must hold width * height pixels of
        // the same size.
        int pixelSize = input.getElement().getBytesSize();
        byte[] source = new byte[width * height * pixelSize];
        byte[] target = new byte[source.length];
        input.copyTo(source);
        // y walks the output rows (w of them) and x the output columns (h of them). Example with w
        // = 3, h = 2, clockwise: output (0, 0) takes input (0, 1).
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < height; x++) {
                int sourceX = clockwise ? y : width - 1 - y;
                int sourceY = clockwise ? height - 1 - x : x;
                // Byte offsets: input pixel (sx, sy) starts at (sy * w + sx) * pixelSize, and
                // output pixel (x, y) at (y * h + x) * pixelSize.
                System.arraycopy(source, (sourceY * width + sourceX) * pixelSize,
                        target, (y * height + x) * pixelSize, pixelSize);
            }
        }
        out.copyFrom(target);
    }
}
