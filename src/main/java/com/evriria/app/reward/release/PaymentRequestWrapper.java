/*
 * Holds its fields as a plain bean: the field names become the JSON keys, and callers read and set
 * the fields through the accessors.
 */
package com.evriria.app.reward.release;

import com.evriria.app.unused.PaymentData;

import java.util.ArrayList;
import java.util.List;

/** The JSON body of releaseReward: the payments, with the sender's id and key. */
public class PaymentRequestWrapper {

    /**
     * Starts empty rather than null, so callers can add to getPayments before any setPayments.
     */
    private List<PaymentData> payments = new ArrayList<>();
    private String userId;
    private String securityKey;

    public List<PaymentData> getPayments() {
        return payments;
    }

    public void setPayments(List<PaymentData> payments) {
        // Stores the caller's list itself, so later changes to that list show in the body.
        this.payments = payments;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public void setSecurityKey(String securityKey) {
        this.securityKey = securityKey;
    }
}
