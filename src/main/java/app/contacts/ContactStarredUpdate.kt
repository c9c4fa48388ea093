package app.contacts

import contactops.ContactOperations

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.provider.ContactsContract

import expo.modules.kotlin.types.ValueOrUndefined

import contactdata.SecureStoreSupplier

/**
 * Sets or clears the star status of a contact.
 */
class ContactStarredUpdate : SecureStoreSupplier {
  /**
   * Always set by whichever constructor runs; the starred value itself lives only in values.
   */
  val contactId: String
  private val values = ContentValues()

  /**
   * @param contactId The contact id of the contact whose starred mode is to be updated.
   * @param isStarred The starred mode value.
   */
  constructor(
    contactId: String,
    isStarred: Boolean
  ) {
    this.contactId = contactId
    // STARRED is stored as the integer 1 or 0, never as a boolean.
    values.put(ContactsContract.RawContacts.STARRED, if (isStarred) 1 else 0)
  }

  /**
   * @param contactId The contact id of the contact whose starred mode is to be updated.
   * @param isStarred (Optional) Flag indicating that the contact should be starred.
   *                  When it is undefined no value is written.
   */
  constructor(
    contactId: String,
    isStarred: ValueOrUndefined<Boolean>
  ) {
    this.contactId = contactId
    // When a() is true, values stays empty and STARRED is not written at all; a null from b()
    // writes 0, the same as false.
    if (!isStarred.a()) {
      values.put(ContactsContract.RawContacts.STARRED, if (isStarred.b() == true) 1 else 0)
    }
  }

  /**
   * Returns the live map, not a copy, so edits made through it show up in the built operation.
   */
  override fun getValues(): ContentValues {
    return values
  }

  override fun buildOperation(): ContentProviderOperation {
    return ContactOperations.buildOperation(this)
  }
}
