/*
 * Converts a zzit between its parcel form and an object holding a version, an int id and a Bundle.
 * write emits ids 1, 1000 and 2 between an opening and a closing call. createFromParcel reads
 * tagged fields in any order until the end position, then requires the position to land exactly on
 * it before building the object.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat21;
import android.support.v4.app.Fragment;

import com.google.android.gms.internal.zzit;

public final class BundleHolderCreator implements Parcelable.Creator {
    public static void write(zzit holder, Parcel out) {

        int holderStart = ActivityCompat21.a.s(out, 20293);
        // Field 1 precedes field 1000 here, but the reader matches ids rather than positions, so
        // the order does not change what is read back.
        ActivityCompat21.a.c(out, 1, holder.b);
        ActivityCompat21.a.c(out, 1000, holder.a);
        ActivityCompat21.a.a(out, 2, holder.c, false);
        ActivityCompat21.a.t(out, holderStart);
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        int dataEnd = ActivityCompat21.a.a(in);

        int version = 0;
        // id stays 0 and data stays null when their fields are absent from the parcel.
        int id = 0;
        Bundle data = null;

        int fieldType;
        while (in.dataPosition() < dataEnd) {
            fieldType = in.readInt();
            switch (0xffff & fieldType) {
                case 1:
                    id = ActivityCompat21.a.d(in, fieldType);
                    break;
                case 2:
                    data = ActivityCompat21.a.l(in, fieldType);
                    break;
                case 1000:
                    version = ActivityCompat21.a.d(in, fieldType);
                    break;
                default:
                    ActivityCompat21.a.b(in, fieldType);
            }
        }

        // The loop exits once the position reaches or passes dataEnd, so any other position means
        // a field overran the region.
        if (in.dataPosition() != dataEnd) {
            throw new Fragment.a("Overread allowed size end=" + dataEnd, in);
        }

        return new zzit(version, id, data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzit[size];
    }
}
