/*
 * Resume frame for the repository's c call. It stores the result, sets the sign bit of label and
 * re-enters c with itself. It passes the suspension marker straight through and turns a finished
 * String into an optional wrapper.
 */
package contacts;

import contactvalues.OptionalNameValue;

import continuation.ContinuationBase;

import expo.modules.contacts.next.domain.ContactRepository;

import intrinsics.CoroutineState;

public final class OptionalNameContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final ContactRepository repository;

   public OptionalNameContinuation(ContactRepository repository, ContinuationBase continuation) {
      super(continuation);
      this.repository = repository;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      Object outcome = this.repository.c(null, this);
      Object suspended = CoroutineState.COROUTINE_SUSPENDED;
      Object value;
      if (outcome == suspended) {
         value = outcome;
      } else {
         String name = (String)outcome;
         // A null name yields null rather than a wrapper, so callers see absence directly; "abc"
         // becomes new OptionalNameValue("abc").
         if (name != null) {
            value = new OptionalNameValue(name);
         } else {
            value = null;
         }
      }

      return value;
   }
}
