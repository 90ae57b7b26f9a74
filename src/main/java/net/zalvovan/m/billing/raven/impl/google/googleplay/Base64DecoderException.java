/*
 * The checked exception Base64.decode throws, carrying the platform decoder's message.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
