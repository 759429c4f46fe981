// Stand-in for the platform's hidden telephony interface, so that the receiver's hang-up compiles:
// android-all's ITelephony has no endCall(). At run time the platform's own interface is loaded.
package com.android.internal.telephony;

/**
 * Only endCall is declared, with no IInterface parent, unlike the platform's AIDL-generated
 * interface.
 */
public interface ITelephony {

    void endCall();
}
