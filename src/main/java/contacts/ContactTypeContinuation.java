/*
 * Resume frame for the repository's d call. It stores the incoming result, flags the label and
 * re-enters d with itself, wrapping a finished String in a ContactTypeValue.
 */
package contacts;

import contactvalues.ContactTypeValue;

import continuation.ContinuationBase;

import expo.modules.contacts.next.domain.ContactRepository;

import intrinsics.CoroutineState;

public final class ContactTypeContinuation extends ContinuationBase {
   public Object result;
   public int label;
   public final ContactRepository repository;

   public ContactTypeContinuation(ContactRepository repository, ContinuationBase continuation) {
      super(continuation);
      this.repository = repository;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // OR-ing in the sign bit keeps the low bits of label and marks the frame as being resumed
      // rather than freshly created.
      this.label |= Integer.MIN_VALUE;
      Object outcome = this.repository.d(null, this);
      Object value;
      if (outcome == CoroutineState.COROUTINE_SUSPENDED) {
         value = outcome;
      } else {
         // A finished outcome such as "abc" becomes new ContactTypeValue("abc").
         value = new ContactTypeValue((String)outcome);
      }

      return value;
   }
}
