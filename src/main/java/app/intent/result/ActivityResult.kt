/*
 * Holds an activity's result code and optional returned Intent as a Parcelable. writeToParcel
 * writes the code, then a presence flag, then the Intent when present, and createFromParcel reads
 * the same fields in the same order.
 */
package app.intent.result

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

class ActivityResult(val data: Intent?, val resultCode: Int): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(resultCode)
        // The flag tells the reader whether Intent bytes follow. Changing the write order would
        // break createFromParcel.
        dest.writeInt(if (data != null) 1 else 0)
        data?.writeToParcel(dest, flags)
    }

    override fun toString(): String {
        // RESULT_OK and RESULT_CANCELED print by name, and any other code prints as its number,
        // for example 5.
        return "ActivityResult{"+"resultCode="+when(resultCode){Activity.RESULT_OK->"RESULT_OK";
            Activity.RESULT_CANCELED-> "RESULT_CANCELED";else-> resultCode}+", data="+(data)+'}'
    }

    companion object CREATOR : Parcelable.Creator<ActivityResult> {
        override fun createFromParcel(parcel: Parcel): ActivityResult {
            val resultCode: Int = parcel.readInt()
            val alackIntent: Intent? = (if (parcel.readInt() == 0) null else Intent.CREATOR.createFromParcel(parcel))
            return ActivityResult(alackIntent, resultCode)
        }
        override fun newArray(size: Int): Array<ActivityResult?> {
            return arrayOfNulls<ActivityResult>(size)
        }
    }
}
