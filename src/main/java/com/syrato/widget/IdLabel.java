/*
 * Pairs an integer code with a display label. Equality and hashing use only the code, so
 * relabeling through setLabel keeps an instance's identity, and toString returns the label.
 */
package com.syrato.widget;

public class IdLabel {

    private final int code;
    private String label;

    public IdLabel(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public final int getCode() {
        return code;
    }

    final void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof IdLabel && code == ((IdLabel) obj).code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }
}
