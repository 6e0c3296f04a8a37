package com.ralnevan.android.shellappsdk;

/**
 * Compile-time constants, inlined into callers. Edits take effect only when the callers are
 * rebuilt.
 */
public final class R$layout {
    public static final int ralnevan_sas_dialog = 2130903066;
    public static final int ralnevan_sas_dialog_footer = 2130903067;
    public static final int ralnevan_sas_notification_largeicon = 2130903068;
    public static final int ralnevan_sas_notification_normal = 2130903069;
    public static final int ralnevan_sas_product_chooser_list_item = 2130903070;
    public static final int ralnevan_sas_product_chooser_view = 2130903071;
}
