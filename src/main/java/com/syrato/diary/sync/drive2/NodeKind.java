/*
 * Lets an entry report its numeric kind through getKind.
 */
package com.syrato.diary.sync.drive2;

public interface NodeKind {
    int getKind();
}
