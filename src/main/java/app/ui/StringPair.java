/*
 * Holds one key string and its value string, both starting null.
 */
package app.ui;

public final class StringPair
{
    String key = null;

    String value = null;
}
