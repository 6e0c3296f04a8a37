/*
 * Declares an empty final class with no members.
 */
package com.ralnevan.android.shellappsdk;

public final class ResourceStub {
}
