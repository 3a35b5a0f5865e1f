/*
 * A ranking entry for one user's star match: the user name, the search and star image names, the
 * position, similarity, score and count. It can pass between Android components as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel handle the same eight fields in the same order: four
 * strings, an int, two doubles and an int. A Parcel holds no field names, so a change to one side
 * must be made on the other side at the same position, or every later field reads the wrong bytes.
 */
package com.galrebex.data;

import android.os.Parcel;
import android.os.Parcelable;

public class StarTop implements Parcelable {
    public static final String TAG = StarTop.class.getSimpleName();
    public static final String RANKINGID = "rankingId";
    public static final String USERNAME = "userName";
    public static final String SEARCHIMG = "searchImg";
    public static final String STARIMG = "starImg";
    public static final String TOP = "top";
    public static final String SIMILARITY = "similarity";
    public static final String SCORE = "score";
    public static final String COUNT = "count";

    public String rankingId;
    public String userName;
    public String searchImg;
    public String starImg;
    public int top;
    public double similarity;
    public double score;
    public int count;

    /**
     * The ranking_id parameter fills the rankingId field.
     */
    public StarTop(String ranking_id, String userName, String searchImg, String starImg, int top, double similarity,
            double score, int count) {
        super();
        this.rankingId = ranking_id;
        this.userName = userName;
        this.searchImg = searchImg;
        this.starImg = starImg;
        this.top = top;
        this.similarity = similarity;
        this.score = score;
        this.count = count;
    }

    /**
     * createFromParcel needs this empty constructor, because it fills the fields one by one.
     */
    public StarTop() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(rankingId);
        parcel.writeString(userName);
        parcel.writeString(searchImg);
        parcel.writeString(starImg);
        parcel.writeInt(top);
        parcel.writeDouble(similarity);
        parcel.writeDouble(score);
        parcel.writeInt(count);
    }

    /**
     * Android finds this public static field named CREATOR and uses it to rebuild StarTop objects
     * from a Parcel.
     */
    public static final Parcelable.Creator<StarTop> CREATOR = new Parcelable.Creator<StarTop>() {

        @Override
        public StarTop[] newArray(int size) {
            // Used when an array of StarTop is read from a parcel; every slot starts null.
            return new StarTop[size];
        }

        @Override
        public StarTop createFromParcel(Parcel source) {
            StarTop starTop = new StarTop();
            starTop.rankingId = source.readString();
            starTop.userName = source.readString();
            starTop.searchImg = source.readString();
            starTop.starImg = source.readString();
            starTop.top = source.readInt();
            starTop.similarity = source.readDouble();
            starTop.score = source.readDouble();
            starTop.count = source.readInt();
            return starTop;
        }
    };
}
