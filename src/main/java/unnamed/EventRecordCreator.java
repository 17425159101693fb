/*
 * Converts a zzjb to and from a parcel with eight fields under ids 1 to 7 and 1000. The reader
 * stores a nested zzip, a long, an int, a string, a nested zzin, a boolean, a second int and the
 * version. write emits them inside one region and passes the flags down only to the two nested
 * objects. createFromParcel fills locals with defaults and builds the object only if reading ends
 * exactly at the region's end.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat21;
import android.support.v4.app.Fragment;

import com.google.android.gms.internal.zzin;
import com.google.android.gms.internal.zzip;
import com.google.android.gms.internal.zzjb;

public final class EventRecordCreator implements Parcelable.Creator {
    public static void write(zzjb data, Parcel out, int flags) {

        int dataStart = ActivityCompat21.a.s(out, 20293);
        // Fields 1 and 5 are the nested parcelables, so they alone are written with the caller's
        // flags.
        ActivityCompat21.a.a(out, 1, data.b, flags, false);
        ActivityCompat21.a.c(out, 1000, data.a);
        ActivityCompat21.a.a(out, 2, data.c);
        ActivityCompat21.a.c(out, 3, data.d);
        ActivityCompat21.a.a(out, 4, data.e, false);
        ActivityCompat21.a.a(out, 5, data.f, flags, false);
        ActivityCompat21.a.a(out, 6, data.g);
        ActivityCompat21.a.c(out, 7, data.h);
        ActivityCompat21.a.t(out, dataStart);
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        int dataEnd = ActivityCompat21.a.a(in);

        zzip dataInfo = null;
        long timestamp = 0L;
        int dataVal = 0;
        String packageName = null;
        zzin config = null;
        boolean someBool = false;
        // dataId defaults to -1 while the other int fields default to 0, so an absent field 7
        // yields -1 rather than 0.
        int dataId = -1;
        int version = 0;

        int fieldType;
        while (in.dataPosition() < dataEnd) {
            fieldType = in.readInt();
            // Masking to the low 16 bits gives the id, so 0x00050002 selects case 2. A repeated id
            // keeps the last value read.
            switch (0xffff & fieldType) {
                case 1:
                    dataInfo = ActivityCompat21.a.a(in, fieldType, zzip.CREATOR);
                    break;
                case 2:
                    timestamp = ActivityCompat21.a.e(in, fieldType);
                    break;
                case 3:
                    dataVal = ActivityCompat21.a.d(in, fieldType);
                    break;
                case 4:
                    packageName = ActivityCompat21.a.j(in, fieldType);
                    break;
                case 5:
                    config = ActivityCompat21.a.a(in, fieldType, zzin.CREATOR);
                    break;
                case 6:
                    someBool = ActivityCompat21.a.c(in, fieldType);
                    break;
                case 7:
                    dataId = ActivityCompat21.a.d(in, fieldType);
                    break;
                case 1000:
                    version = ActivityCompat21.a.d(in, fieldType);
                    break;
                default:
                    ActivityCompat21.a.b(in, fieldType);
            }
        }

        // The loop exits at or past dataEnd, so a position past it means the last field overran,
        // and the whole record is rejected.
        if (in.dataPosition() != dataEnd) {
            throw new Fragment.a("Overread allowed size end=" + dataEnd, in);
        }

        // The constructor receives the version first, then ids 1 through 7 in order, whatever
        // order the fields arrived in.
        return new zzjb(version, dataInfo, timestamp, dataVal, packageName, config, someBool, dataId);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzjb[size];
    }
}
