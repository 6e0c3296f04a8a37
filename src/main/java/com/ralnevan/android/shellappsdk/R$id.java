package com.ralnevan.android.shellappsdk;

/**
 * static final int constants are inlined at compile time. Callers built against older values keep
 * those values until they are recompiled.
 */
public final class R$id {
    public static final int ralnevan_sas_dialog_back = 2131230832;
    public static final int ralnevan_sas_dialog_close = 2131230834;
    public static final int ralnevan_sas_dialog_footer = 2131230829;
    public static final int ralnevan_sas_dialog_game_icon = 2131230833;
    public static final int ralnevan_sas_dialog_progress_view = 2131230831;
    public static final int ralnevan_sas_dialog_webview_holder = 2131230830;
    public static final int ralnevan_sas_notification_image = 2131230835;
    public static final int ralnevan_sas_notification_text = 2131230838;
    public static final int ralnevan_sas_notification_time = 2131230837;
    public static final int ralnevan_sas_notification_title = 2131230836;
    public static final int ralnevan_sas_product_chooser_button_faq = 2131230845;
    public static final int ralnevan_sas_product_chooser_button_notes = 2131230843;
    public static final int ralnevan_sas_product_chooser_button_tokushouhou = 2131230844;
    public static final int ralnevan_sas_product_chooser_list = 2131230842;
    public static final int ralnevan_sas_product_chooser_purchase_limit = 2131230841;
    public static final int ralnevan_sas_product_chooser_title = 2131230840;
    public static final int ralnevan_sas_top_layout = 2131230839;
}
