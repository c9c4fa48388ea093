/*
 * Resume frame for the repository's e call. It records the result, sets the sign bit of label and
 * re-enters e with itself, returning whatever e gives back, including the suspension marker.
 */
package contacts;

import continuation.ContinuationBase;

import expo.modules.contacts.next.domain.ContactRepository;

public final class ContactUpdateContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final ContactRepository repository;

   public ContactUpdateContinuation(ContactRepository repository, ContinuationBase continuation) {
      super(continuation);
      this.repository = repository;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.repository.e(null, this);
   }
}
