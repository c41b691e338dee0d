/*
 * Declares an empty public utility class with no fields or methods.
 */
package com.evtevio.core.utils;

public class CommunicationUtils {
}
