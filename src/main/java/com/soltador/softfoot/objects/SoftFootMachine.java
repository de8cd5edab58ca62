/*
 * Soft-foot subtype of Machine that adds no state of its own. Every constructor and writeToParcel
 * hand their work to Machine, and CREATOR rebuilds an instance from a Parcel through the Parcel
 * constructor.
 */
package com.soltador.softfoot.objects;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.objects.Machine;

public class SoftFootMachine extends Machine {

    public static Parcelable.Creator<SoftFootMachine> CREATOR
            = new Parcelable.Creator<SoftFootMachine>() {

        public SoftFootMachine createFromParcel(Parcel in) {
            return new SoftFootMachine(in);
        }

        public SoftFootMachine[] newArray(int size) {
            return new SoftFootMachine[size];
        }
    };

    @SuppressWarnings("unused")
    public SoftFootMachine() {
        super();
    }

    public SoftFootMachine(Cursor in) {
        super(in);
    }

    /**
     * Machine reads its fields back in the same order that Machine.writeToParcel wrote them.
     */
    public SoftFootMachine(Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
