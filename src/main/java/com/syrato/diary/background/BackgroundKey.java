/*
 * Identifies a background bitmap by its id and target size.
 */
package com.syrato.diary.background;

class BackgroundKey {

    public final long backgroundId;
    public final int width, height;


    public BackgroundKey(long backgroundId, int width, int height) {
        this.backgroundId = backgroundId;
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BackgroundKey) {
            BackgroundKey other = (BackgroundKey) o;
            return (backgroundId == other.backgroundId &&
                    width == other.width &&
                    height == other.height);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Only spreads keys for hashing; equals decides equality. Id 3 with width 100 and height
        // 200 gives 30000 + 500 + 200 = 30700, and the cast keeps only the low 32 bits of the id.
        return (int) backgroundId * 10000 + width * 5 + height;
    }
}
