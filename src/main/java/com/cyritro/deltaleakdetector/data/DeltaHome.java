/*
 * Holds one home record: owner id, uuid, name, image path, primary and deleted flags, a sort index
 * and a list of LeakDetector objects. As a Parcelable, writeToParcel and the private Parcel
 * constructor must handle the fields in the same order. generateUuid replaces the uuid with a
 * SHA-1 hex digest, and equals compares homes by uuid alone.
 */
package com.cyritro.deltaleakdetector.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyritro.transport.ByteUtils;
import com.a.a.util.Strings;

import java.security.MessageDigest;
import java.util.ArrayList;

public class DeltaHome implements Parcelable
{

	public static final Creator<DeltaHome> CREATOR = new Creator<DeltaHome>()
	{
		@Override
		public DeltaHome createFromParcel(Parcel in)
		{
			return new DeltaHome(in);
		}

		@Override
		public DeltaHome[] newArray(int size)
		{
			return new DeltaHome[size];
		}
	};
	private String mOwnerId;
	/**
	 * Starts as an empty string rather than null until sethomeUuid or generateUuid sets it.
	 */
	private String mHomeUuid = "";

	private String		mName;

    private String      mImagePath;
	private boolean		mIsPrimary;
	private boolean		isDeleted;

    private int         mSortIndex;

    private ArrayList<LeakDetector> mDetectors;

	public DeltaHome()
	{
		// Creates an empty list so addDetector works before any setDetectorList call.
		mDetectors = new ArrayList<>(0);
	}

	private DeltaHome(Parcel in)
	{
		mOwnerId = in.readString();
		mHomeUuid = in.readString();
		mName = in.readString();
        mImagePath = in.readString();
		mIsPrimary = in.readByte() == 1;
		isDeleted = in.readByte() == 1;
        mSortIndex = in.readInt();
		// Reads back the detector array that writeToParcel writes last, so this step must stay
		// last.
		mDetectors = in.createTypedArrayList(LeakDetector.CREATOR);
	}

	public String getOwnerId()		{ return mOwnerId; }
	public void setOwnerId(String ownerId)	{ mOwnerId = ownerId; }

	public String gethomeUuid()		{ return mHomeUuid; }
	public void sethomeUuid(String homeId)	{ mHomeUuid = homeId; }

	/**
	 * Hashes the concatenation of toHash, the current millisecond time and the name, so repeated
	 * calls give different uuids. If the digest throws, it returns false and the previous uuid is
	 * kept.
	 */
	public boolean generateUuid(String toHash)
	{
		boolean result = true;
		String hash = Strings.concatToString(toHash, System.currentTimeMillis(), mName);
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(hash.getBytes());
			mHomeUuid = ByteUtils.bytesToHex(md.digest());
		} catch (Exception ex)
		{
			result = false;
		}
		return result;
	}

	public void setDetectorList(ArrayList<LeakDetector> devices)
	{
		// Stores the caller's list reference, so later changes the caller makes to that list
		// appear here.
		mDetectors = devices;
	}

	public void addDetector(LeakDetector device)
	{
		mDetectors.add(device);
	}

	public ArrayList<LeakDetector> getDetectors()
	{
		return mDetectors;
	}

	/**
	 * Linear search that returns the first detector whose device id matches, or null if none does.
	 */
	LeakDetector getLeakDetector(String deviceId)
	{
		for (LeakDetector leak : mDetectors)
		{
			if (leak.getDeviceId().equals(deviceId))
				return leak;
		}
		return null;
	}

	public String getName()					{ return mName; }
	public void setName(String name)		{ mName = name; }

    public String getImagePath()              { return mImagePath; }
    public void setImagePath(String path)     { mImagePath = path; }

	public Boolean isPrimary()				{ return mIsPrimary; }
	public void setPrimary(Boolean val)		{ mIsPrimary = val; }

	public boolean isDeleted()				{ return isDeleted; }
	public void setDeleted(Boolean val)		{ isDeleted = val; }

    public int getSortIndex()               { return mSortIndex; }
    public void setSortIndex(int index)     { mSortIndex = index; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mOwnerId);
		dest.writeString(mHomeUuid);
		dest.writeString(mName);
        dest.writeString(mImagePath);
		dest.writeByte((byte) (mIsPrimary ? 1 : 0));
		dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeInt(mSortIndex);
		// Written as a typed array and read back by createTypedArrayList, which accepts this same
		// layout.
		dest.writeTypedArray(mDetectors.toArray(new LeakDetector[mDetectors.size()]), 0);
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result;
		if (o instanceof DeltaHome)
		{
			DeltaHome home = (DeltaHome) o;
			// Two null uuids count as equal; otherwise the uuid strings must match.
			result = (mHomeUuid == null && home.gethomeUuid() == null) || (mHomeUuid != null && mHomeUuid.equals(home.gethomeUuid()));
		} else
		{
			// For objects that are not DeltaHome this falls back to Object identity.
			result = super.equals(o);
		}
		return result;
	}

}
