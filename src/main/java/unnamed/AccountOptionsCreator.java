/*
 * Converts one zziv.zza between its parcel form and an object. read scans tagged fields up to an
 * end position, stores each known id in a local that starts with a default, and builds the object
 * once the region is consumed. write emits the version under id 1000 and the account and three
 * booleans under ids 1 to 4, all inside one opening and closing pair of calls. createFromParcel
 * delegates to read, so both entry points share one decoding path.
 */
package unnamed;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat21;
import android.support.v4.app.Fragment;

import com.google.android.gms.internal.zziv;

public final class AccountOptionsCreator implements Parcelable.Creator {

    public static zziv.zza read(Parcel in) {
        // The returned value bounds the field loop below, and each iteration consumes one header
        // and its value.
        int dataEnd = ActivityCompat21.a.a(in);

        int version = 0;
        Account acc = null;
        boolean explicitAcc = false;
        boolean isDefaultAcc = false;
        boolean forAllAccs = false;

        int fieldType;
        while (in.dataPosition() < dataEnd) {
            fieldType = in.readInt();
            // Masking keeps the low 16 bits as the field id, so a header of 0x00040003 selects
            // case 3. A repeated id overwrites the earlier value, and absent ids leave the
            // defaults above.
            switch (0xffff & fieldType) {
                case 1:
                    acc = ActivityCompat21.a.a(in, fieldType, Account.CREATOR);
                    break;
                case 2:
                    explicitAcc = ActivityCompat21.a.c(in, fieldType);
                    break;
                case 3:
                    isDefaultAcc = ActivityCompat21.a.c(in, fieldType);
                    break;
                case 4:
                    forAllAccs = ActivityCompat21.a.c(in, fieldType);
                    break;
                case 1000:
                    version = ActivityCompat21.a.d(in, fieldType);
                    break;
                default:
                    // Ids with no case here go to this call instead of to any local, so they
                    // change no value.
                    ActivityCompat21.a.b(in, fieldType);
            }
        }

        // The loop stops once the position reaches or passes the end, so a mismatch here means the
        // last field ran past the region, and the object is rejected.
        if (in.dataPosition() != dataEnd) {
            throw new Fragment.a("Overread allowed size end=" + dataEnd, in);
        }

        return new zziv.zza(version, acc, explicitAcc, isDefaultAcc, forAllAccs);
    }

    public static void write(zziv.zza options, Parcel out, int flags) {
        int dataStart = ActivityCompat21.a.s(out, 20293);

        ActivityCompat21.a.a(out, 1, options.b, flags, false);  // account
        ActivityCompat21.a.c(out, 1000, options.a);
        ActivityCompat21.a.a(out, 2, options.c);
        ActivityCompat21.a.a(out, 3, options.d);
        ActivityCompat21.a.a(out, 4, options.e);

        // Closes the region opened by the call that returned dataStart, and every field write must
        // sit between the two calls.
        ActivityCompat21.a.t(out, dataStart);
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        return read(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zziv.zza[size];
    }
}
