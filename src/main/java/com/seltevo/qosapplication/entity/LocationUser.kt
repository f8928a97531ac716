/*
 * Carries an address with latitude and longitude and makes it Parcelable for passing between
 * Android components, writing the three fields and reading them back in one fixed order.
 */
package com.seltevo.qosapplication.entity

import android.os.Parcel
import android.os.Parcelable

data class LocationUser(
    val adress: String,
    val lat: Double = 0.0,
    val longi: Double = 0.0
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(adress)
        parcel.writeDouble(lat)
        parcel.writeDouble(longi)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LocationUser> {
        /**
         * Reads fields in the same order writeToParcel wrote them; the non-null assertion throws
         * if the address read back is null.
         */
        override fun createFromParcel(parcel: Parcel): LocationUser {
            return LocationUser(
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<LocationUser?> {
            return arrayOfNulls(size)
        }
    }
}
