/*
 * Keeps a map of item ids to adapter positions and flattens it into a Parcel, so a selection
 * survives in saved state.
 */
package pro.ralbera.app.image;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LongSparseArray;

/**
 * Selection of a list screen: item id to adapter position, kept in the saved state.
 */
public class SelectedItemArray extends LongSparseArray<Integer> implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so the reader knows how many id and position pairs follow. The
        // pairs are written in the array's ascending key order.
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeLong(keyAt(i));
            dest.writeInt(valueAt(i));
        }
    }

    public static final Creator<SelectedItemArray> CREATOR = new Creator<SelectedItemArray>() {
        @Override
        public SelectedItemArray createFromParcel(Parcel source) {
            final SelectedItemArray array = new SelectedItemArray();
            // Reads must mirror the write order: the count, then a long id and an int position for
            // each pair. A count of zero gives an empty array.
            for (int i = source.readInt(); i > 0; i--) {
                array.put(source.readLong(), source.readInt());
            }
            return array;
        }

        @Override
        public SelectedItemArray[] newArray(int size) {
            return new SelectedItemArray[size];
        }
    };
}
