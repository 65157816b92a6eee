package com.cysadex.call;

import android.os.Parcel;
import android.os.Parcelable;

import com.cysadex.common.NameOrNumber;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

/**
 * Immutable description of one call, passed between processes as a Parcelable. Ordering and
 * equality cover all six fields. hashCode throws, so instances cannot be keys in hash-based
 * collections.
 */
public class CallStatus implements Parcelable, Comparable<CallStatus> {

  private static final Logger log = new Logger(CallStatus.class);
  
  /*
   * Enum CallState
   * 
   * Possible states of the incall screen
   */
  public enum CallState {
    /**
     * Ordinals travel in parcels and also set the sort order in compareTo. Reordering or inserting
     * constants changes both, so the sender and receiver need the same declaration.
     */
    RINGING,          // incoming or outgoing call ringing at the remote 
    NOT_RINGING,      // in the process of setting up an outgoing call but remote is not
                      // yet ringing
    CONNECTED,        // media is flowing
    DISCONNECTED      // call has ended
  } ;

  /*
   * Enum CallType
   * 
   * The type of call, for example live message screening.
   * The enum is written to a parcel as an int (its ordinal).
   *  
   */
  public enum CallType {
    /**
     * Also written as its ordinal, so the same ordering constraint applies.
     */
    LIVE_MESSAGE_SCREENING,           // screening call
    NORMAL                            // normal voice calls
  };
  
  /*
   * All objects of this class must hold the correct callId
   * and one of the call states
   */
  public final String callId;
  public final CallType callType;
  public final CallState callState;
  public final String remoteName;   // The name of the caller, if known
  public final String remoteNumber; // The phone number of the caller
  
  // Diversion information is kept separately from the remote name and number
  // so that it is possible to tell which information came from where
  public final NameOrNumber diversionNameOrNumber;

  /*
   * Constructor
   * 
   * Constructs a new object, passing in all six parameters
   */
  public CallStatus(String callId, CallType callType, 
                    CallState callState, String remoteNumber, String remoteName, 
                    NameOrNumber diversionNameOrNumber) {
    // There are no null checks. writeToParcel needs callType and callState to be non-null, and
    // compareTo needs callId, remoteName and remoteNumber to be non-null.
    this.callId = callId;
    this.callType = callType;
    this.callState = callState;
    this.remoteName = remoteName;
    // The parameters take the number before the name, the reverse of the field declarations.
    this.remoteNumber = remoteNumber;
    this.diversionNameOrNumber = diversionNameOrNumber;
  }
  
  public CallStatus(Parcel dest) {
    callId = dest.readString();    
    // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException.
    callType = CallType.values()[dest.readInt()];
    callState = CallState.values()[dest.readInt()];
    // Read in exactly the order writeToParcel writes: id, type, state, number, name, diversion.
    remoteNumber = dest.readString();
    remoteName = dest.readString();
    // A null diversion is written as null and read back as null.
    diversionNameOrNumber = (NameOrNumber)dest.readSerializable();
  }

  /*
   * toString
   * 
   * Returns a string describing the data in this object
   */
  public String toString(){
    
    String nameOrNumber;
    if(diversionNameOrNumber != null){
      nameOrNumber = diversionNameOrNumber.getValue();
    } else {
      nameOrNumber = "";  // If there is no diversion information then
                          // return an empty string
    }
    
    // The remote name passes through LogHasher; the id, number and diversion value appear as they
    // are.
    return "Call Status: id: " + callId + ", type: " +
           callType + ", state: " + callState +
           ", number: " + remoteNumber + ", name: " +
           LogHasher.logHasher(remoteName) + ", diversion: " + nameOrNumber;     
  }
  
  /*
   * describeContents
   * 
   * Returns a bitmask indicating the set of special object types marshalled
   * by the Parcelable. Not used yet.
   */
  @Override
  public int describeContents() {
    // 0 means no file descriptors are in the parcel.
    return 0;
  }

  /*
   * writeToParcel
   * 
   * Flatten this object into the Parcel.
   * 
   * The data must be read from the parcel in the same order in which it
   * was written.
   * EG: sender puts data in parcelable by calling these functions:
   *    dest.writeString()
   *    dest.writeDouble()
   *    dest.writeInt()
   * Then the data must be read from the parcelable in the same order:
   *    string = src.readString()
   *    double = src.readDouble()
   *    int = src.readInt()
   * 
   * If this is done in the wrong order then unmarshalling fails.
   * 
   */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(callId);
    // Any change to these writes must be mirrored in CallStatus(Parcel).
    dest.writeInt(callType.ordinal());        // ordinal is the position of this enum
                                              // in the list.
    dest.writeInt(callState.ordinal());
    dest.writeString(remoteNumber);
    dest.writeString(remoteName);
    dest.writeSerializable(diversionNameOrNumber);
  }
  
  /* 
   * Creator for parcelable objects
   * 
   * This is a parcelable class, which can be sent from one process to another.
   * CREATOR reconstructs the object from its parcelled form on the
   * receiving side.
   */
  public static final Parcelable.Creator<CallStatus> CREATOR = 
      new Parcelable.Creator<CallStatus>()
  {
    public CallStatus createFromParcel(Parcel dest){
      return new CallStatus(dest);    
    }
    
    public CallStatus[] newArray(int size) {
      return new CallStatus[size];
    }    
  };

  /*
   * compareTo
   * 
   * This is a comparison function that takes another call status object.
   * It returns a negative number, zero or a positive number if this call
   * status is less than, equal to or greater than the other object.
   */
  public int compareTo(CallStatus other) {
    
    // Keys are compared in this order: callId, callState (declaration order), callType,
    // remoteName, remoteNumber, then the diversion value. Strings use String.compareTo, so case
    // matters.
    log.d("compareTo");
    
    // Start by comparing IDs. negative means 'this' is less than 'other'
    //                         positive means 'this' is greater than 'other'
    //                         0 means equal
    int compare_result = this.callId.compareTo(other.callId);
    
    // If IDs are the same then check the states
    if (compare_result == 0) {
      log.d("IDs are equal");
      compare_result = this.callState.compareTo(other.callState);
      
      // If the call states are equal then examine the call types
      if (compare_result == 0) {
        log.d("call states are equal");
        compare_result = this.callType.compareTo(other.callType);
        
        // If call types are the same then compare names
        if (compare_result == 0) {
          log.d("call types are equal");
          // Throws NullPointerException if either remoteName is null; the same holds for
          // remoteNumber below.
          compare_result = this.remoteName.compareTo(other.remoteName);

          // If names are the same then compare numbers
          if (compare_result == 0) {
            log.d("remote names are equal");
            compare_result = this.remoteNumber.compareTo(other.remoteNumber);

            // If numbers are the same then compare diversion names or numbers  
            if (compare_result == 0) {
              log.d("remote numbers are equal");
              
              // A missing diversion sorts before a present one, and two missing diversions are
              // equal.
              if (diversionNameOrNumber != null && other.diversionNameOrNumber != null){
                compare_result = diversionNameOrNumber.getValue().compareTo(other.diversionNameOrNumber.getValue());
              } else if (diversionNameOrNumber != null) {
                compare_result = 1;
              } else if(other.diversionNameOrNumber != null ) {
                compare_result = -1;
              }
            }
          }
        }
      }
    }     
    log.d("returning ", compare_result);
    return compare_result;
  }

  /*
   * equals
   * 
   * Uses the compareTo function to understand whether the other object
   * returns '0' when passed to compareTo function
   */
  @Override
  public boolean equals(Object obj) {
    log.d("equals");
    log.v("this is:  ",this.toString());
    
    if(obj == null){
      log.d("other is null");
      return false;
    }
    
    log.v("other is: ", obj.toString());
    
    if(this == obj) {
      log.d("other is this object too");
      return true;
    }
    
    if(!(obj instanceof CallStatus)){
      log.d("other not a CallStatus");
      return false;
    }
    
    // Equal only when compareTo gives 0, meaning all six values match, with diversion compared by
    // getValue().
    return (this.compareTo((CallStatus)obj) == 0);
  }

  /*
   * hashCode
   * 
   * Throws an exception if anyone tries to calculate this
   * It doesn't have a valid implementation for this object, and
   * cannot be used with a collection class
   */
  @Override
  public int hashCode() {
    // Any HashMap or HashSet use throws UnsupportedOperationException. equals and compareTo still
    // work for lists and sorted structures.
    throw new UnsupportedOperationException();
  }

  /*
   * fetchActiveCallFromParcel
   * 
   * This function is passed an array of parcelables, each a CallStatus.
   * It looks for one with a call state of CONNECTED.
   * If there is exactly one connected call it is returned.
   * If there are no connected calls or more than one connected call we
   * return null.
   * 
   */
  public static CallStatus fetchActiveCallFromParcel(Parcelable[] parcelableArray){

    // Returns null for a null array, for no connected call, or for more than one; callers cannot
    // tell these cases apart. A non-CallStatus element throws ClassCastException, and a null
    // element throws NullPointerException.
    log.d("fetchActiveCallFromParcel");
    
    // Initialise the active call to null
    CallStatus activeCall = null;
    
    // If there is no array then we return a null object
    if (parcelableArray == null) {
      return null;
    }
    
    // Otherwise loop through all the elements in the array
    // looking for state CONNECTED
    for(Parcelable parcelable : parcelableArray) {
      
      // Every element is expected to be a CallStatus
      CallStatus callStatus = (CallStatus)parcelable;
      
      // Remember the first connected call we find. If there is another
      // connected call, give up and return null
      if(callStatus.callState == CallState.CONNECTED){
        if (activeCall == null){
          activeCall = callStatus;
          log.i("Found first connected call");
        } else {
          log.i("Multiple connected calls");
          // Stops at the second connected call; the rest of the array is not checked.
          return null;
        }
      }      
    }
    return activeCall;
  }
}
