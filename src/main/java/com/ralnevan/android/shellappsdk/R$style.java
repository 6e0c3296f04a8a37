package com.ralnevan.android.shellappsdk;

/**
 * Compile-time constants, inlined into callers, so a changed value here is not seen by code built
 * earlier.
 */
public final class R$style {
    public static final int RalnevanSASFullscreenDialog = 2131099653;
    public static final int RalnevanSASProductChooserDialog = 2131099654;
    public static final int RalnevanSASProductChooserDialog_Button = 2131099659;
    public static final int RalnevanSASProductChooserDialog_List = 2131099657;
    public static final int RalnevanSASProductChooserDialog_ListItem = 2131099658;
    public static final int RalnevanSASProductChooserDialog_SmallText = 2131099656;
    public static final int RalnevanSASProductChooserDialog_Title = 2131099655;
}
