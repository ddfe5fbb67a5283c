/*
 * Parcelable value for one notification subscription. It holds the endpoint, whether the
 * subscription awaits confirmation, its delivery type, a protocol string derived from that type,
 * and a local deleted flag. Equality is by endpoint only. The parcel form writes endpoint, pending
 * byte, type name and protocol in that order, and the Parcel constructor reads them back in the
 * same order.
 */
package com.cyritro.deltaleakdetector.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscriptionItem implements Parcelable
{

	private String mEndPoint;
	private boolean mIsPendingConfirmation;
	private SubscriptionType mType;
	private String mProtocol;
	/**
	 * Set only through setDeleted. It is not part of the parcel, so a copy read from a parcel
	 * starts as false.
	 */
	private boolean mIsDeleted = false;

	public static final Creator CREATOR = new Creator()
	{
		@Override
		public SubscriptionItem createFromParcel(Parcel in)
		{
			return createItem(in);
		}

		@Override
		public SubscriptionItem[] newArray(int size)
		{
			return createArray(size);
		}

		public SubscriptionItem createItem(Parcel in)
		{
			return new SubscriptionItem(in);
		}

		public SubscriptionItem[] createArray(int size)
		{
			return new SubscriptionItem[size];
		}
	};

	public SubscriptionItem(Parcel in)
	{
		mEndPoint = in.readString();
		mIsPendingConfirmation = in.readByte() != 0;
		// valueOf throws IllegalArgumentException for a name that is not a SubscriptionType, and
		// NullPointerException if the string read is null.
		mType = SubscriptionType.valueOf(in.readString());
		mProtocol = in.readString();
	}

	public SubscriptionItem(String endPoint, boolean isPendingConfirmation, SubscriptionType type)
	{
		mEndPoint = endPoint;
		mIsPendingConfirmation = isPendingConfirmation;
		mType = type;
		// Each type maps to a protocol: EMAIL to "email", SMS to "sms" and PUSH to "application".
		// A null type throws NullPointerException at the switch.
		switch (mType)
		{
			default:
			case PUSH:
				mProtocol = "application";
				break;
			case EMAIL:
				mProtocol = "email";
				break;
			case SMS:
				mProtocol = "sms";
				break;
		}
	}

	public String getEndPoint()
	{
		return mEndPoint;
	}

	public boolean isPendingConfirmation()
	{
		return mIsPendingConfirmation;
	}

	public boolean isSms()
	{
		return mType == SubscriptionType.SMS;
	}

	public boolean isEmail()
	{
		return mType == SubscriptionType.EMAIL;
	}

	public boolean isPushNotification()
	{
		return mType == SubscriptionType.PUSH;
	}

	public String getProtocol()
	{
		return mProtocol;
	}

	public SubscriptionType getType()
	{
		return mType;
	}

	public void setDeleted(boolean isDeleted)
	{
		mIsDeleted = isDeleted;
	}

	public boolean isDeleted()
	{
		return mIsDeleted;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mEndPoint);
		dest.writeByte((byte) (mIsPendingConfirmation ? 1 : 0));
		dest.writeString(mType.name());
		dest.writeString(mProtocol);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof SubscriptionItem)
		{
			SubscriptionItem item = (SubscriptionItem) obj;
			// Type, pending state and deleted flag are ignored, so an SMS item and an email item
			// with the same endpoint are equal. A null endpoint on this item throws
			// NullPointerException.
			return mEndPoint.equals(item.getEndPoint());
		}
		else
		{
			return false;
		}
	}

	public enum SubscriptionType
	{
		EMAIL,
		SMS,
		PUSH
	}

}
