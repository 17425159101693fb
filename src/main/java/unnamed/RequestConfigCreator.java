/*
 * Converts a zziz to and from a parcel. The reader takes four strings, two booleans, an int, an
 * array of zzit, an int array and the version, under ids 1 to 8, 11 and 1000. write emits each
 * field inside one enclosing region and gives the int array its own nested region only when the
 * array is present. createFromParcel collects the ids into locals with defaults and builds the
 * object once the position lands exactly on the region end.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat21;
import android.support.v4.app.Fragment;

import com.google.android.gms.internal.zzit;
import com.google.android.gms.internal.zziz;

public final class RequestConfigCreator implements Parcelable.Creator {
    public static void write(zziz config, Parcel out, int flags) {
        int dataStart = ActivityCompat21.a.s(out, 20293);

        ActivityCompat21.a.a(out, 1, config.b, false);
        ActivityCompat21.a.c(out, 1000, config.a);
        ActivityCompat21.a.a(out, 2, config.c, false);
        ActivityCompat21.a.a(out, 3, config.d);
        ActivityCompat21.a.c(out, 4, config.e);
        ActivityCompat21.a.a(out, 5, config.f);
        ActivityCompat21.a.a(out, 6, config.g, false);
        // Only the zzit array at id 7 receives the caller's flags.
        ActivityCompat21.a.a(out, 7, config.h, flags, false);
        int[] idArray = config.i;
        // A null array makes no call for id 8 at all, so the reader's ids stays null. A non-null
        // empty array is still written with its region.
        if (idArray != null) {
            int ids = ActivityCompat21.a.s(out, 8);
            out.writeIntArray(idArray);
            // Closes the id 8 region at the position returned when it was opened, before field 11
            // follows.
            ActivityCompat21.a.t(out, ids);
        }
        ActivityCompat21.a.a(out, 11, config.j, false);

        ActivityCompat21.a.t(out, dataStart);
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        int dataEnd = ActivityCompat21.a.a(in);

        String authName = null;
        String passwordHash = null;
        boolean someBool1 = false;
        // totalLength defaults to 1 rather than 0, so a parcel missing field 4 yields 1.
        int totalLength = 1;
        boolean someBool2 = false;
        String language = null;
        zzit[] entries = null;
        int[] ids = null;
        String someString = null;
        int version = 0;
        int fieldType;
        while (in.dataPosition() < dataEnd) {
            fieldType = in.readInt();
            switch (0xffff & fieldType) {
                case 1:
                    authName = ActivityCompat21.a.j(in, fieldType);
                    break;
                case 2:
                    passwordHash = ActivityCompat21.a.j(in, fieldType);
                    break;
                case 3:
                    someBool1 = ActivityCompat21.a.c(in, fieldType);
                    break;
                case 4:
                    totalLength = ActivityCompat21.a.d(in, fieldType);
                    break;
                case 5:
                    someBool2 = ActivityCompat21.a.c(in, fieldType);
                    break;
                case 6:
                    language = ActivityCompat21.a.j(in, fieldType);
                    break;
                case 7:
                    // The array elements are decoded with zzit.CREATOR.
                    entries = ActivityCompat21.a.b(in, fieldType, zzit.CREATOR);
                    break;
                case 8:
                    ids = ActivityCompat21.a.n(in, fieldType);
                    break;
                case 11:
                    someString = ActivityCompat21.a.j(in, fieldType);
                    break;
                case 1000:
                    version = ActivityCompat21.a.d(in, fieldType);
                    break;
                default:
                    ActivityCompat21.a.b(in, fieldType);
            }
        }

        // Any position other than dataEnd after the loop means the last field ran past the region.
        if (in.dataPosition() != dataEnd) {
            throw new Fragment.a("Overread allowed size end=" + dataEnd, in);
        }

        // Values reach the constructor in id order, version first, then ids 1 to 8 and 11,
        // independent of the order in the parcel.
        return new zziz(version, authName, passwordHash, someBool1, totalLength, someBool2, language, entries, ids, someString);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zziz[size];
    }
}
