/*
 * A search suggestion carrying an id, a display title, a JSON payload and a history flag, passed
 * between components as a Parcelable. The Parcel constructor reads a long, two strings and a byte
 * in the same order that writeToParcel writes them, and CREATOR uses that constructor, so changing
 * either order means changing the other. getBody supplies the title as the suggestion text.
 */
package torvito.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class AppSuggestion implements SearchSuggestion {

    public static final Parcelable.Creator<AppSuggestion> CREATOR = new Parcelable.Creator<AppSuggestion>() {
        @Override
        public AppSuggestion createFromParcel(Parcel in) {
            return new AppSuggestion(in);
        }

        @Override
        public AppSuggestion[] newArray(int size) {
            return new AppSuggestion[size];
        }
    };

    private Long id;
    private String title;
    private String json;
    private boolean isHistory;

    public AppSuggestion(Long id, String title, String json, boolean isHistory) {
        this.id = id;
        this.title = title;
        this.json = json;
        this.isHistory = isHistory;
    }

    public AppSuggestion(Parcel in) {
        id = in.readLong();
        title = in.readString();
        json = in.readString();
        isHistory = in.readByte() != 0;
    }

    @Override
    public String getBody() {
        return title;
    }

    public String getJson() {
        return json;
    }

    public Long getId() {
        return id;
    }

    public boolean isHistory() {
        return isHistory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeLong unboxes id, so a suggestion must have a non-null id to be parcelled, and
        // isHistory is sent as byte 1 or 0.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(json);
        dest.writeByte((byte) (isHistory ? 1 : 0));
    }
}
