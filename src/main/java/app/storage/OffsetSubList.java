/*
 * Presents a window onto another FixedList: indices are shifted by a fixed offset, and the
 * delegate's backing array is shared, with its bounds reported in that array's coordinates.
 */
package app.storage;

public final class OffsetSubList extends FixedList
{
  public final transient int length;
  public final transient int offset;
  public final FixedList delegate;

  /**
   * The third argument is stored as the view's length exactly as given.
   */
  public OffsetSubList(FixedList list, int fromIndex, int toIndex) {
    this.delegate = list;
    this.offset = fromIndex;
    this.length = toIndex;
  }

  @Override
  public final Object get(int index) {
    IndexChecks.checkIndex(index, this.length);
    // The index is checked against this view's length before the offset is added. With offset 2
    // and length 3, get(1) reads delegate index 3.
    return this.delegate.get(index + this.offset);
  }

  @Override
  public final int size() {
    return this.length;
  }

  @Override
  public final Object[] backingArray() {
    return this.delegate.backingArray();
  }

  @Override
  public final int arrayStart() {
    return this.delegate.arrayStart() + this.offset;
  }

  @Override
  public final int arrayEnd() {
    // With a delegate start of 5, offset 2 and length 3, this gives 10.
    return this.delegate.arrayStart() + this.offset + this.length;
  }

  @Override
  public final FixedList subList(int fromIndex, int toIndex) {
    IndexChecks.checkRange(fromIndex, toIndex, this.length);
    int i = this.offset;
    // Asks the delegate for the shifted range rather than wrapping this view again.
    return this.delegate.subList(fromIndex + i, toIndex + i);
  }
}
