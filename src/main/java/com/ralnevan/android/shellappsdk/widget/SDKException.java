package com.ralnevan.android.shellappsdk.widget;

/**
 * An unexpected failure inside the SDK, e.g. while handling an NGCore command.
 */
public class SDKException extends RuntimeException
{
}
