/*
 * Signals malformed JSON as a checked I/O failure.
 */
package json.stream;

import java.io.IOException;

public final class JsonException extends IOException {

    public JsonException(String msg) {
        super(msg);
    }
}
