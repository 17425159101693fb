/*
 * Converts a zziv.zzb to and from a parcel holding a Status (id 1), a list of zzjb (id 2), a
 * string array (id 3) and the version (id 1000). read collects these into locals with null or zero
 * defaults and builds the object only when the position ends exactly at the region end.
 * createFromParcel delegates to read. write emits the version first, then ids 1 to 3, inside one
 * region.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat21;
import android.support.v4.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zziv;
import com.google.android.gms.internal.zzjb;

import java.util.ArrayList;

public final class StatusListCreator implements Parcelable.Creator {

    public static zziv.zzb read(Parcel in) {
        int dataEnd = ActivityCompat21.a.a(in);

        Status status = null;
        ArrayList dataValues = null;
        String[] dataPackages = null;
        int version = 0;

        int fieldType;
        while (in.dataPosition() < dataEnd) {
            fieldType = in.readInt();
            switch (0xffff & fieldType) {
                case 1:
                    status = ActivityCompat21.a.a(in, fieldType, Status.CREATOR);
                    break;
                case 2:
                    // The list elements are decoded with zzjb.CREATOR, so each is a nested zzjb
                    // record.
                    dataValues = ActivityCompat21.a.c(in, fieldType, zzjb.CREATOR);
                    break;
                case 3:
                    dataPackages = ActivityCompat21.a.p(in, fieldType);
                    break;
                case 1000:
                    version = ActivityCompat21.a.d(in, fieldType);
                    break;
                default:
                    ActivityCompat21.a.b(in, fieldType);
                    break;
            }
        }

        // The loop stops at or past dataEnd, so a mismatch means the last field overran and the
        // result is rejected.
        if (in.dataPosition() != dataEnd) {
            throw new Fragment.a("Overread allowed size end=" + dataEnd, in);
        }

        return new zziv.zzb(version, status, dataValues, dataPackages);
    }

    public static void write(zziv.zzb data, Parcel out, int flags) {

        int dataStart = ActivityCompat21.a.s(out, 20293);
        // The version is written before id 1 here, but read matches fields by id, so their order
        // in the parcel does not affect the result.
        ActivityCompat21.a.c(out, 1000, data.d);
        // Only the Status receives the caller's flags.
        ActivityCompat21.a.a(out, 1, data.a, flags, false);  // status
        ActivityCompat21.a.a(out, 2, data.b, false);
        ActivityCompat21.a.a(out, 3, data.c, false);
        ActivityCompat21.a.t(out, dataStart);
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        return read(in);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zziv.zzb[i];
    }
}
