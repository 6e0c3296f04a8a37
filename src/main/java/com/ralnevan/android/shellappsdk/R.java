package com.ralnevan.android.shellappsdk;

public final class R {
}
