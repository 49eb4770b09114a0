/*
 * Carries the activity's outcome across a Parcel: a state, a data Bundle and a message, all fixed
 * at construction. writeToParcel and CREATOR must handle the three fields in the same order (int,
 * then Bundle, then String), or reading back misplaces them.
 */
package com.solvefen.lib.propeller;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome PropellerSDKActivity hands back to the host: a state, the result data and an
 * optional message.
 */
final class PropellerSDKResult implements Parcelable {

    enum State {
        SUCCESS,
        FAILED
    }

    private final State mState;
    private final Bundle mData;
    private final String mMessage;

    PropellerSDKResult(State state, Bundle data, String message) {
        mState = state;
        mData = data;
        mMessage = message;
    }

    State getState() {
        return mState;
    }

    Bundle getData() {
        return mData;
    }

    String getMessage() {
        return mMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A null state is written as -1 and read back as null. Any other state is written as its
        // enum ordinal, so reordering State changes what a parcelled value means.
        parcel.writeInt(mState == null ? -1 : mState.ordinal());
        parcel.writeBundle(mData);
        parcel.writeString(mMessage);
    }

    public static final Parcelable.Creator<PropellerSDKResult> CREATOR =
            new Parcelable.Creator<PropellerSDKResult>() {
        @Override
        public PropellerSDKResult createFromParcel(Parcel parcel) {
            int state = parcel.readInt();
            // Passing this class's loader lets the Bundle resolve SDK classes among its values
            // when it is unparcelled.
            return new PropellerSDKResult(state < 0 ? null : State.values()[state],
                    parcel.readBundle(PropellerSDKResult.class.getClassLoader()),
                    parcel.readString());
        }

        @Override
        public PropellerSDKResult[] newArray(int size) {
            return new PropellerSDKResult[size];
        }
    };
}
