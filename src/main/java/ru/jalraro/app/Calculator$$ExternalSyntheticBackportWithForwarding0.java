/*
 * Declares an empty public final class with no members.
 */
package ru.jalraro.app;

public final class Calculator$$ExternalSyntheticBackportWithForwarding0 {
}
