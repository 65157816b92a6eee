/*
 * Carries an attachment's URI, MIME type and file name as three strings through an Android Parcel.
 * writeToParcel writes them in a fixed order, and CREATOR rebuilds an instance through the Parcel
 * constructor, which reads them back in that same order.
 */
package com.cysadex.im.mms;

import android.os.Parcel;
import android.os.Parcelable;

public class AttachmentParcel implements Parcelable
{
  public static final Parcelable.Creator<AttachmentParcel> CREATOR = new Parcelable.Creator<AttachmentParcel>()
  {
    public AttachmentParcel createFromParcel(Parcel in)
    {
      return new AttachmentParcel(in);
    }

    public AttachmentParcel[] newArray(int size)
    {
      return new AttachmentParcel[size];
    }
  };

  private String mUri;
  private String mMimeType;
  private String mFileName;

  public AttachmentParcel(String uri, String mimeType, String fileName)
  {
    mUri = uri;
    mMimeType = mimeType;
    mFileName = fileName;
  }

  public AttachmentParcel(Parcel in)
  {
    readFromParcel(in);
  }

  @Override
  public int describeContents()
  {
    // Zero, because only strings are written and no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(mUri);
    dest.writeString(mMimeType);
    dest.writeString(mFileName);
  }

  /**
   * Must read in the order writeToParcel writes (uri, mimeType, fileName); changing either side
   * alone swaps the values.
   */
  private void readFromParcel(Parcel in)
  {
    mUri = in.readString();
    mMimeType = in.readString();
    mFileName = in.readString();
  }

  public String getUri()
  {
    return mUri;
  }

  public String getMimeType()
  {
    return mMimeType;
  }

  public String getFileName()
  {
    return mFileName;
  }
}
