/*
 * Stand-in for the RenderScript runtime (the native side of android.renderscript), which has no
 * build for this host: under Robolectric, the app's Android host here, RenderScript's native calls
 * do nothing, so an allocation would hold no pixels. This Robolectric shadow of RenderScript answers
 * the native calls that the image export makes (ImageExportTask and RotationScript): a context,
 * elements and types get ids, and each allocation keeps its bytes in memory: made from a bitmap's
 * pixels, read into an array, written from an array, copied back into a bitmap, and dropped with
 * its context. No kernel runs here; RotationScript's kernels are Java. Registered as a shadow in
 * src/test/resources/robolectric.properties.
 */
package stubs.renderscript;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(RenderScript.class)
public class RenderScriptRuntime {

    private static final AtomicLong ids = new AtomicLong();
    private static final Map<Long, Allocation> allocations = new ConcurrentHashMap<>();

    /** The pixels of one allocation, rows of width cells. */
    private static class Allocation {
        final long context;
        final int width;
        final byte[] bytes;

        Allocation(long context, int width, byte[] bytes) {
            this.context = context;
            this.width = width;
            this.bytes = bytes;
        }
    }

    /** A context as the native runtime would give it: an id, and the message thread (not started). */
    @Implementation
    protected static RenderScript internalCreate(Context context, int sdkVersion, RenderScript.ContextType type, int flags) {
        try {
            Constructor<RenderScript> constructor = RenderScript.class.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            RenderScript renderScript = constructor.newInstance(context);
            set(renderScript, "mContext", ids.incrementAndGet());
            Constructor<?> thread = Class.forName("android.renderscript.RenderScript$MessageThread")
                    .getDeclaredConstructor(RenderScript.class);
            thread.setAccessible(true);
            set(renderScript, "mMessageThread", thread.newInstance(renderScript));
            return renderScript;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(RenderScript renderScript, String name, Object value) throws ReflectiveOperationException {
        Field field = RenderScript.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(renderScript, value);
    }

    @Implementation
    protected void rsnContextDestroy(long context) {
        allocations.values().removeIf(allocation -> allocation.context == context);
    }

    @Implementation
    protected long rsnElementCreate(long context, long type, int kind, boolean normalized, int size) {
        // Only a fresh id; kind, size and normalization are not kept, whereas the native runtime
        // builds an element from them.
        return ids.incrementAndGet();
    }

    @Implementation
    protected long rsnTypeCreate(long context, long element, int x, int y, int z, boolean mips, boolean faces, int yuv) {
        return ids.incrementAndGet();
    }

    @Implementation
    protected long rsnAllocationCreateFromBitmap(long context, long type, int mip, Bitmap bitmap, int usage) {
        byte[] bytes = new byte[bitmap.getByteCount()];
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(bytes));
        long id = ids.incrementAndGet();
        allocations.put(id, new Allocation(context, bitmap.getWidth(), bytes));
        return id;
    }

    @Implementation
    protected void rsnAllocationRead(long context, long id, Object data, int dataType, int elementSize, boolean padding) {
        byte[] bytes = allocations.get(id).bytes;
        // Copies the stored bytes whole and ignores dataType, elementSize and padding, which the
        // native read uses to lay out the array.
        System.arraycopy(bytes, 0, data, 0, bytes.length);
    }

    /** Writes the rectangle at (x, y), w by h cells, row by row from the array. */
    @Implementation
    protected void rsnAllocationData2D(long context, long id, int x, int y, int mip, int face, int w, int h,
                                       Object data, int sizeBytes, int dataType, int elementSize, boolean padding) {
        Allocation allocation = allocations.get(id);
        int cell = sizeBytes / (w * h);
        for (int row = 0; row < h; row++) {
            System.arraycopy(data, row * w * cell, allocation.bytes, ((y + row) * allocation.width + x) * cell, w * cell);
        }
    }

    @Implementation
    protected void rsnAllocationCopyToBitmap(long context, long id, Bitmap bitmap) {
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(allocations.get(id).bytes));
    }
}
