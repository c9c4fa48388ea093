/*
 * Resume frame for the repository's a call. When resumed it records the result, flags label and
 * re-enters a, wrapping a finished String in a DisplayNameValue.
 */
package contacts;

import contactvalues.DisplayNameValue;

import continuation.ContinuationBase;

import expo.modules.contacts.next.domain.ContactRepository;

import intrinsics.CoroutineState;

public final class NameLookupContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final ContactRepository repository;

   public NameLookupContinuation(ContactRepository repository, ContinuationBase continuation) {
      super(continuation);
      this.repository = repository;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      Object outcome = this.repository.a(null, this);
      Object value;
      // The suspension marker is passed up untouched so the caller suspends too; any other outcome
      // must be a String, or the cast throws ClassCastException.
      if (outcome == CoroutineState.COROUTINE_SUSPENDED) {
         value = outcome;
      } else {
         value = new DisplayNameValue((String)outcome);
      }

      return value;
   }
}
