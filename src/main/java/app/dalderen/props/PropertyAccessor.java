/*
 * Declares a way to read one value from an Entry receiver.
 */
package app.dalderen.props;

import entrymodel.Entry;

public interface PropertyAccessor {
    public Object getValue(Entry receiver);
}
