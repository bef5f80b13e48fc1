/*
 * Declares the characters used as decimal separator and as minus sign.
 */
package app.client;

public interface SeparatorPair {

    char decimalSeparator();

    char minusSign();
}
