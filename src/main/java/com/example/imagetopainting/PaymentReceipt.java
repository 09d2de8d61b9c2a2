package com.example.imagetopainting;

/** What a charge took; refund gives it back after a failure that follows the charge. */
public interface PaymentReceipt {
    boolean allowed();

    boolean charged();

    double amount();

    /** Gives back what was taken, once; does nothing on a receipt that took nothing. */
    void refund();
}
