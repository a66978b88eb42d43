/*
 * Holds the short description of a store book and lets it travel between components as a
 * Parcelable. writeToParcel and createFromParcel must agree on field order and type: six strings,
 * then the long bookId, then the int chapterCount. A new field has to be added at the same place
 * in both, or every later read shifts.
 */
package com.ixlara.book.bookstore;

import android.os.Parcel;
import android.os.Parcelable;

public class BookMeta {
    public static class MBookSimpleInfo implements Parcelable {
        public String name;
        public String author;
        public String status;
        public String source;
        public String encryptKey;
        public String thumbUrl;
        public long bookId;
        public int chapterCount;

        /**
         * Left empty because the creator and BookStoreManager.toInfo fill the fields after
         * construction.
         */
        public MBookSimpleInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(name);
            out.writeString(author);
            out.writeString(status);
            out.writeString(source);
            out.writeString(encryptKey);
            out.writeString(thumbUrl);
            out.writeLong(bookId);
            out.writeInt(chapterCount);
        }

        /**
         * Android finds this through the field name CREATOR when unparceling; it rebuilds through
         * the empty constructor, reading in write order.
         */
        public static final Parcelable.Creator<MBookSimpleInfo> CREATOR =
                new Parcelable.Creator<MBookSimpleInfo>() {
                    @Override
                    public MBookSimpleInfo createFromParcel(Parcel in) {
                        MBookSimpleInfo info = new MBookSimpleInfo();
                        info.name = in.readString();
                        info.author = in.readString();
                        info.status = in.readString();
                        info.source = in.readString();
                        info.encryptKey = in.readString();
                        info.thumbUrl = in.readString();
                        info.bookId = in.readLong();
                        info.chapterCount = in.readInt();
                        return info;
                    }

                    @Override
                    public MBookSimpleInfo[] newArray(int size) {
                        return new MBookSimpleInfo[size];
                    }
                };
    }
}
