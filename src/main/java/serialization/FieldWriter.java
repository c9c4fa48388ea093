/*
 * Chainable writer for named fields. Each write takes a Firebase encoders FieldDescriptor, not the
 * local serialization one, and returns a FieldWriter for further calls.
 */
package serialization;

import com.google.firebase.encoders.FieldDescriptor;

import java.io.IOException;

public interface FieldWriter {
  FieldWriter write(FieldDescriptor fieldDescriptor, long value) throws IOException;

  FieldWriter write(FieldDescriptor fieldDescriptor, int value) throws IOException;

  FieldWriter write(FieldDescriptor fieldDescriptor, Object value) throws IOException;
}
