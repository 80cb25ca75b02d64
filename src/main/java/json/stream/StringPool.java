/*
 * Caches strings built from char array ranges in a 512-slot table, so repeated equal ranges return
 * one String instance.
 */
package json.stream;

final class StringPool {

    private final String[] strings = new String[512];

    public String intern(char[] data, int start, int len) {
        int result = 0;
        for (int i = start; i < start + len; i++) {
            result = 31 * result + data[i];
        }

        // Mixes high bits down before the mask reduces the hash to 0..511, which requires a
        // power-of-two table length.
        result ^= result >>> 20 ^ result >>> 12;
        result ^= result >>> 7 ^ result >>> 4;
        result &= strings.length - 1;

        String value = strings[result];
        // Each slot holds one string, so a collision replaces the old entry instead of chaining.
        if (value == null || value.length() != len) {
            value = new String(data, start, len);
            strings[result] = value;
            return value;
        }
        for (int i = 0; i < len; i++) {
            if (value.charAt(i) != data[start + i]) {
                value = new String(data, start, len);
                strings[result] = value;
                return value;
            }
        }
        return value;
    }
}
