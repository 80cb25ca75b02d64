/*
 * An iterator over node ids that must also be closed after use.
 */
package app.cache;

import java.io.Closeable;
import java.util.Iterator;

public interface IdIterator<IdType> extends Iterator<IdType>, Closeable {

}
