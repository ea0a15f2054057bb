/*
 * A Parcelable link item holding three string resource ids: a short label, an optional longer
 * title and a URL. The value -1 marks the long label as absent, and getTitleRes then falls back to
 * the short label.
 */
package com.brareno.ui.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.brareno.ui.widget.PPLabelLinkItem;

/**
 * EULA 링크(약관)의 항목 정의.
 * EULA 약관의 이름(보여지는 텍스트), 실제 링크의 위치를 포함한다.
 */
public class EulaLinkItem implements PPLabelLinkItem, Parcelable {
    private int mLabelRes;
    /**
     * -1 is the "no long label" sentinel; the two-argument constructor passes it explicitly.
     */
    private int mLongLabelRes = -1;
    private int mUrlRes;

    public EulaLinkItem(int labelRes, int urlRes)
    {
        this(labelRes, -1, urlRes);
    }

    public EulaLinkItem(int labelRes, int longLabelRes, int urlRes)
    {
        this.mLabelRes = labelRes;
        this.mLongLabelRes = longLabelRes;
        this.mUrlRes = urlRes;
    }

    @Override
    public int getLabelRes() {
        return mLabelRes;
    }

    /**
     * For example, (labelA, -1, url) yields labelA, while (labelA, labelB, url) yields labelB.
     */
    public int getTitleRes() {
        if (mLongLabelRes != -1) return mLongLabelRes;
        return mLabelRes;
    }

    @Override
    public int getUrlRes() {
        return mUrlRes;
    }
	
	/** Implements Parcelable */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in CREATOR.createFromParcel: label, long label,
		// URL.
		dest.writeInt(mLabelRes);
		dest.writeInt(mLongLabelRes);
		dest.writeInt(mUrlRes);
	}

    public static final Parcelable.Creator<EulaLinkItem> CREATOR = new Parcelable.Creator<EulaLinkItem>() {
		@Override
		public EulaLinkItem createFromParcel(Parcel source) {
			int labelRes = source.readInt();
			int longLabelRes = source.readInt();
			int urlRes = source.readInt();
			// Rebuilt through the three-argument constructor, so a -1 long label survives the
			// round trip unchanged.
			return new EulaLinkItem(labelRes, longLabelRes, urlRes);
		}

		@Override
		public EulaLinkItem[] newArray(int size) {
			return new EulaLinkItem[size];
		}

	};
}
