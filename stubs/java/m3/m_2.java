// Stand-in for a GMS parcelable request.
package m3;

import android.os.Parcel;

public class m_2 {
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
