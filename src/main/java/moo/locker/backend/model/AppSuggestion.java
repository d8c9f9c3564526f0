package moo.locker.backend.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class AppSuggestion implements SearchSuggestion {

  private Long id;
  private boolean isHistory = false;
  private String title;
  private String json;

  public AppSuggestion(Long id, String title, String json, boolean isHistory) {
    this.id = id;
    this.title = title;
    this.json = json;
    this.isHistory = isHistory;
  }

  /**
   * Reads the fields in the same order writeToParcel writes them, so the two must change together.
   */
  public AppSuggestion(Parcel source) {
    this.id = source.readLong();
    this.title = source.readString();
    this.json = source.readString();
    // The flag travels as a byte: 1 for true, 0 for false.
    this.isHistory = source.readByte() != 0;
  }

  @Override public String getBody() {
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

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // writeLong unboxes the id, so an instance with a null id cannot be parcelled.
    dest.writeLong(this.id);
    dest.writeString(this.title);
    dest.writeString(this.json);
    dest.writeByte(this.isHistory ? (byte) 1 : (byte) 0);
  }

  public static final Parcelable.Creator<AppSuggestion> CREATOR = new Parcelable.Creator<AppSuggestion>() {
    @Override public AppSuggestion createFromParcel(Parcel source) {
      return new AppSuggestion(source);
    }

    @Override public AppSuggestion[] newArray(int size) {
      return new AppSuggestion[size];
    }
  };
}
