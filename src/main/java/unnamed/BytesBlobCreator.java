/*
 * Converts a zzir to and from a parcel. write emits a string (id 1), the version (1000), a nested
 * zziz (3), an int (4) and a byte array (5) within one enclosing region. createFromParcel gathers
 * the same ids into locals with defaults and constructs the object only once the region has been
 * read exactly to its end.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat21;
import android.support.v4.app.Fragment;

import com.google.android.gms.internal.zzir;
import com.google.android.gms.internal.zziz;

public final class BytesBlobCreator implements Parcelable.Creator {

    public static void write(zzir data, Parcel out, int flags) {

        int dataStart = ActivityCompat21.a.s(out, 20293);
        ActivityCompat21.a.a(out, 1, data.b, false);
        ActivityCompat21.a.c(out, 1000, data.a_3);
        // Only the nested zziz receives the caller's flags, and none of the other fields take
        // them.
        ActivityCompat21.a.a(out, 3, data.c, flags, false);
        ActivityCompat21.a.c(out, 4, data.d);
        ActivityCompat21.a.a(out, 5, data.e, false);
        ActivityCompat21.a.t(out, dataStart);
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        int dataEnd = ActivityCompat21.a.a(in);

        int dataVersion = 0;
        String dataBytes = null;
        zziz dataConfig = null;
        // startIndex defaults to -1 rather than 0, so a parcel without field 4 yields -1.
        int startIndex = -1;
        byte[] dataSubBytes = null;

        int fieldType;
        while (in.dataPosition() < dataEnd) {
            fieldType = in.readInt();
            switch (0xffff & fieldType) {
                case 1:
                    // Field 1 is read as a String, whatever its local is called.
                    dataBytes = ActivityCompat21.a.j(in, fieldType);
                    break;
                case 3:
                    dataConfig = ActivityCompat21.a.a(in, fieldType, zziz.CREATOR);
                    break;
                case 4:
                    startIndex = ActivityCompat21.a.d(in, fieldType);
                    break;
                case 5:
                    dataSubBytes = ActivityCompat21.a.m(in, fieldType);
                    break;
                case 1000:
                    dataVersion = ActivityCompat21.a.d(in, fieldType);
                    break;
                default:
                    ActivityCompat21.a.b(in, fieldType);
            }
        }

        // Because the loop stops at or past dataEnd, a position beyond it means the last field
        // overran the region.
        if (in.dataPosition() != dataEnd) {
            throw new Fragment.a("Overread allowed size end=" + dataEnd, in);
        }

        return new zzir(dataVersion, dataBytes, dataConfig, startIndex, dataSubBytes);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzir[size];
    }
}
