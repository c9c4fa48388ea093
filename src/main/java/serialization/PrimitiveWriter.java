/*
 * Chainable writer for a string or boolean value; each write returns a writer.
 */
package serialization;

import java.io.IOException;

public interface PrimitiveWriter {
  PrimitiveWriter write(String value) throws IOException;

  PrimitiveWriter write(boolean value) throws IOException;
}
