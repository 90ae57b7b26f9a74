/*
 * Names the stores the billing code can target, with GooglePlay its only constant.
 */
package net.zalvovan.m.billing.raven.refer;

public enum StoreType {
    GooglePlay
}
