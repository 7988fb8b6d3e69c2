/*
 * Plain value object for a billing outcome. Its type is fixed at construction. The restored in-app
 * and subscription counts and the error code stay 0 until their setters are called.
 */
package com.melvarex.events;

public class BillingEvent {

    public enum Type {RESTORE_SUCCESS, RESTORE_FAILED, VERIFICATION_STARTED, PURCHASE_FAILED}

    private final Type eventType;
    private int restoredInAppCount;
    private int restoredSubsCount;
    private int errorCode;

    public BillingEvent(Type type) {
        this.eventType = type;
    }

    public Type getEventType() {
        return eventType;
    }

    /**
     * Both counts are set together, and nothing checks their sign or range.
     */
    public void setRestoreData(int inAppNumber, int subsNumber){
        this.restoredInAppCount = inAppNumber;
        this.restoredSubsCount = subsNumber;
    }

    public int getRestoredInAppCount(){
        return restoredInAppCount;
    }

    public int getRestoredSubsCount(){
        return restoredSubsCount;
    }

    public void setErrorCode(int errorCode){this.errorCode = errorCode;}

    public int getErrorCode(){return errorCode;}

}
