/*
 * Holds one payment record of bounty id, payee id, event id and amount, with plain getters and
 * setters and no validation. The fields are package-private, so other classes in this package can
 * also set them directly.
 */
package com.evriria.app.unused;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class PaymentData {

    int bountyId;
    String payeeId;
    int eventId;
    long paymentAmount;

    public int getBountyId() {
        return bountyId;
    }

    public void setBountyId(int bountyId) {
        this.bountyId = bountyId;
    }

    public String getPayeeId() {
        return payeeId;
    }

    public void setPayeeId(String payeeId) {
        this.payeeId = payeeId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public long getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(long paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over all fields, one per line.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
