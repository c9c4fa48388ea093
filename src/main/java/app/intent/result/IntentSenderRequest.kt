/*
 * Carries an IntentSender, an optional fill-in Intent and a flag mask with its values as a
 * Parcelable. writeToParcel and createFromParcel use the same four-field order.
 */
package app.intent.result

import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

class IntentSenderRequest(
    val sender: IntentSender,
    val fillInIntent: Intent?,
    val flagsMask: Int,
    val flagsValues: Int,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(sender, flags)
        dest.writeParcelable(fillInIntent, flags)
        dest.writeInt(flagsMask)
        dest.writeInt(flagsValues)
    }

    companion object CREATOR : Parcelable.Creator<IntentSenderRequest> {
        override fun createFromParcel(alackParcel: Parcel): IntentSenderRequest {
            // The !! makes a parcel without a sender throw NullPointerException. The fill-in
            // Intent may come back as null.
            return IntentSenderRequest(
                alackParcel.readParcelable(IntentSender::class.java.classLoader)!!,
                alackParcel.readParcelable(Intent::class.java.classLoader),
                alackParcel.readInt(),
                alackParcel.readInt()
            )
        }

        /**
         * Returns an array of nulls of the requested size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<IntentSenderRequest?> = kotlin.arrayOfNulls(size)
    }
}
