/*
 * Resume frame for the repository's b call. It stores the resumed result, ORs the sign bit into
 * label and hands back whatever b returns when re-entered with this frame.
 */
package contacts;

import continuation.ContinuationBase;

import expo.modules.contacts.next.domain.ContactRepository;

public final class IdLookupContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final ContactRepository repository;

   public IdLookupContinuation(ContactRepository repository, ContinuationBase continuation) {
      super(continuation);
      this.repository = repository;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.repository.b(null, this);
   }
}
