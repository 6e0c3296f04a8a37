package com.ralnevan.android.shellappsdk;

/**
 * static final int constants are inlined by the compiler. Changing one needs every user to be
 * recompiled before the change is seen.
 */
public final class R$string {
    public static final int ralnevan_sas_corresponding_app_has_not_been_installed_on_the_device = 2131165234;
    public static final int ralnevan_sas_could_not_display_advertisement = 2131165233;
    public static final int ralnevan_sas_could_not_get_advertising_information = 2131165232;
    public static final int ralnevan_sas_network_error = 2131165231;
    public static final int ralnevan_sas_ok = 2131165228;
    public static final int ralnevan_sas_please_check_your_internet_connection = 2131165235;
    public static final int ralnevan_sas_product_chooser_faq = 2131165240;
    public static final int ralnevan_sas_product_chooser_notes = 2131165238;
    public static final int ralnevan_sas_product_chooser_purchase_limit = 2131165237;
    public static final int ralnevan_sas_product_chooser_title = 2131165236;
    public static final int ralnevan_sas_product_chooser_tokushouhou = 2131165239;
    public static final int ralnevan_sas_server_connection_error = 2131165230;
    public static final int ralnevan_sas_system_error = 2131165229;
}
