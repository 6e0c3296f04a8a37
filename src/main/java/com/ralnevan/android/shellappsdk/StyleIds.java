package com.ralnevan.android.shellappsdk;

/**
 * Unlike the constants in R.style, these fields are not final. Reads see the current runtime
 * value, and any code can reassign them.
 */
public final class StyleIds {
    public static int RalnevanSASFullscreenDialog = 2130968581;
    public static int RalnevanSASProductChooserDialog = 2130968582;
    public static int RalnevanSASProductChooserDialog_Button = 2130968587;
    public static int RalnevanSASProductChooserDialog_List = 2130968585;
    public static int RalnevanSASProductChooserDialog_ListItem = 2130968586;
    public static int RalnevanSASProductChooserDialog_SmallText = 2130968584;
    public static int RalnevanSASProductChooserDialog_Title = 2130968583;
    public static int Theme_IAPTheme = 2130968576;
    public static int WalletFragmentDefaultButtonTextAppearance = 2130968579;
    public static int WalletFragmentDefaultDetailsHeaderTextAppearance = 2130968578;
    public static int WalletFragmentDefaultDetailsTextAppearance = 2130968577;
    public static int WalletFragmentDefaultStyle = 2130968580;
}
