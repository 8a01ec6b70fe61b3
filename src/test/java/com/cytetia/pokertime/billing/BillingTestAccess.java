package com.cytetia.pokertime.billing;

/**
 * Lets a test have the billing stand-in answer a purchase as paid.
 */
public class BillingTestAccess {

    public static void answerPaid(boolean paid) {
        IabHelper.answersPaid = paid;
    }
}
