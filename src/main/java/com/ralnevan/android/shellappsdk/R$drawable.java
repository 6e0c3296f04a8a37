package com.ralnevan.android.shellappsdk;

/**
 * static final int constants are inlined into the classes that use them at compile time. Changing
 * a value here does not reach already-compiled callers.
 */
public final class R$drawable {
    public static final int ralnevan_sas_dialog_back = 2130837604;
    public static final int ralnevan_sas_dialog_back_disable = 2130837605;
    public static final int ralnevan_sas_dialog_back_normal = 2130837606;
    public static final int ralnevan_sas_dialog_back_pressed = 2130837607;
    public static final int ralnevan_sas_dialog_close = 2130837608;
    public static final int ralnevan_sas_dialog_close_normal = 2130837609;
    public static final int ralnevan_sas_dialog_close_pressed = 2130837610;
    public static final int ralnevan_sas_dialog_spinner_background = 2130837611;
    public static final int ralnevan_sas_product_chooser_link_button_background = 2130837612;
    public static final int ralnevan_sas_product_chooser_list_background = 2130837613;
    public static final int ralnevan_sas_product_chooser_list_item_background = 2130837614;
}
