/*
 * Wraps a Drive file id string; equality, hashing and toString all follow that string, so ids work
 * as map keys and print as the raw id.
 */
package com.syrato.diary.sync.drive;

/**
 * Immutable type for Drive file id.
 */
public final class FileId {
  public final String value;

  public FileId(String value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof FileId) {
      FileId other = (FileId) o;
      return value.equals(other.value);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
