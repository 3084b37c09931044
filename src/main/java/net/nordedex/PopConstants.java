/*
 * Holds a shared string constant naming the credit-card key path.
 */
package net.nordedex;

public class PopConstants {
    public static final String CREDIT_CARD = "CreditCards.CreditCard";
}
