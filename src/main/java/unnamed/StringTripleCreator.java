/*
 * Converts a zzip to and from a parcel holding three strings under ids 1 to 3 and a version under
 * id 1000. write wraps them in one region. createFromParcel reads headers until the end position,
 * keeps null for any string that is absent, and rejects the parcel if reading stops anywhere but
 * exactly at the end.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat21;
import android.support.v4.app.Fragment;

import com.google.android.gms.internal.zzip;

public final class StringTripleCreator implements Parcelable.Creator {
    public static void write(zzip value, Parcel parcel) {
        int start = ActivityCompat21.a.s(parcel, 20293);

        ActivityCompat21.a.a(parcel, 1, value.b, false);
        ActivityCompat21.a.c(parcel, 1000, value.a);
        ActivityCompat21.a.a(parcel, 2, value.c, false);
        ActivityCompat21.a.a(parcel, 3, value.d, false);

        ActivityCompat21.a.t(parcel, start);
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ActivityCompat21.a.a(parcel);
        int version = 0;
        String content = null;
        String tag = null;
        String instanceTag = null;
        while (parcel.dataPosition() < end) {
            // The loop relies on each case's call moving the position past that field's value, or
            // the position would never reach end.
            int header = parcel.readInt();
            // the low 16 bits of the header hold the field id
            switch (0xffff & header) {
                case 1:
                    content = ActivityCompat21.a.j(parcel, header);
                    break;
                case 2:
                    tag = ActivityCompat21.a.j(parcel, header);
                    break;
                case 3:
                    instanceTag = ActivityCompat21.a.j(parcel, header);
                    break;
                case 1000:
                    version = ActivityCompat21.a.d(parcel, header);
                    break;
                default:
                    // An id other than 1, 2, 3 or 1000 reaches this call, which assigns nothing,
                    // so unknown fields leave every local unchanged.
                    ActivityCompat21.a.b(parcel, header);
                    break;
            }
        }
        // As the loop exits once the position reaches or passes end, a position beyond it means
        // the last field overran the region, and the exception carries end in its message.
        if (parcel.dataPosition() != end) {
            throw new Fragment.a("Overread allowed size end=" + end, parcel);
        }
        // The version goes first, then content, tag and instanceTag in id order.
        return new zzip(version, content, tag, instanceTag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzip[size];
    }
}
