package com.syrato.diary.sync.drive2;

import android.content.ContentValues;

import app.cache.check.Preconditions;
import app.cache.NodeMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encodes entries and metadata into a file name and decodes them back.
 * The name starts with the format version "1", then each entry follows after two underscores:
 * - values: 'v', then key/value pairs separated by underscores, or '0' when there are none
 * - path: 'r', then the path segments separated by underscores
 * - stream: 's'
 * Finally, after two underscores, the timestamp, the deleted flag and the name,
 * separated by underscores. Keys, values, segments and names cannot contain underscores.
 */
class DriveNameCodec {

    static final String VALUES = "v";
    static final String TREE = "r";
    static final String STREAM = "s";

    static String encodeName(NodeMetadata metadata, List<NodeKind> entries) {
        // Underscores delimit fields, so the logical name may not contain one, or parseName would
        // split it apart.
        Preconditions.requireTrue(!metadata.getName().contains("_"));

        StringBuilder name = new StringBuilder();
        name.append("1"); // format version
        for (NodeKind node : entries) {
            String suffix;
            name.append("__");
            switch (node.getKind()) {
                case 0:
                    name.append(VALUES).append("_");
                    ContentValues values = ((ValueSet) node).getValues();
                    // An empty value set is written as "v_0", so the group never ends up as a bare
                    // "v".
                    if (values.size() == 0) {
                        suffix = "0";
                    } else {
                        suffix = null;
                        boolean delimiter = false;
                        for (String key : values.keySet()) {
                            Preconditions.requireTrue(!key.contains("_"));
                            String value = values.getAsString(key);
                            Preconditions.requireTrue(!value.contains("_"));
                            if (delimiter) {
                                name.append("_");
                            } else {
                                delimiter = true;
                            }
                            name.append(key).append("_").append(value);
                        }
                    }
                    break;

                case 1:
                    name.append(TREE).append("_");
                    String[] segments = ((PathEntry) node).getSegments();
                    Preconditions.requireTrue(segments.length > 0);
                    boolean delimiter = false;
                    for (String string : segments) {
                        Preconditions.requireTrue(!string.contains("_"));
                        if (delimiter) {
                            name.append("_");
                        } else {
                            delimiter = true;
                        }
                        name.append(string);
                    }
                    suffix = null;
                    break;

                case 2:
                    suffix = STREAM;
                    break;

                default:
                    throw new IllegalStateException();
            }
            if (suffix != null) {
                name.append(suffix);
            }
        }
        // append time, deleted flag and name
        name.append("__").append(metadata.getTimestamp().getTime())
                .append("_").append(metadata.isDeleted() ? 1 : 0)
                .append("_").append(metadata.getName());

        return name.toString();
    }

    /**
     * Whether the encoded name ends with the given entry name.
     */
    static boolean endsWithSuffix(String name, String suffix) {
        // Compares only the last field; the leading underscore keeps "xroot" from matching "root".
        return name.endsWith("_" + suffix);
    }

    /**
     * Decodes the entries stored in an encoded name.
     */
    static List<NodeKind> decodeName(String name) {
        // Values and segments cannot be empty strings. An empty one would make split produce "__"
        // boundaries in the wrong places and break decoding.
        String[] array = name.split("__");
        // Element 0 is the version and the last element is the metadata, so array.length - 2
        // entries sit between them.
        List<NodeKind> list = new ArrayList<>(array.length - 2);
        for (int i = 1; i < array.length - 1; i++) { // first is version, last is metadata
            String[] sub = array[i].split("_");
            NodeKind entry;
            switch (sub[0]) {
                case VALUES: {
                    // A group with a single item after 'v' must be the empty marker "0", since
                    // real pairs always come in twos.
                    if (sub.length == 2) {
                        Preconditions.requireTrue(sub[1].equals("0"));
                        list.add(new ValueSet(new ContentValues()));
                        continue;
                    }
                    // The raw key/value tokens are handed over in alternating order for ValueSet
                    // to pair up.
                    entry = new ValueSet(Arrays.copyOfRange(sub, 1, sub.length));
                    break;
                }

                case TREE: {
                    entry = new PathEntry(Arrays.copyOfRange(sub, 1, sub.length));
                    break;
                }

                case STREAM: {
                    Preconditions.requireTrue(sub.length == 1);
                    list.add(new StreamEntry());
                    continue;
                }

                default: {
                    throw new IllegalStateException();
                }
            }
            list.add(entry);
        }
        return list;
    }

    static NodeMetadata parseName(String name) {
        String[] array = name.split("__");
        // The version is not checked here; only the last "__" group is read.
        String[] fields = array[array.length - 1].split("_");

        ContentValues values = new ContentValues();

        values.put("timestamp", fields[0]); // timestamp
        values.put("deleted", fields[1]); // deleted flag
        values.put("name", fields[2]);
        return new NodeMetadata(values);
    }
}
