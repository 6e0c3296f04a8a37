package com.ralnevan.android.shellappsdk;

/**
 * static final int constants are inlined into the classes that use them at compile time. Changing
 * a value here does not reach already-compiled callers.
 */
public final class R {
    public static final class drawable {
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

    public static final class id {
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

    public static final class layout {
        public static final int ralnevan_sas_dialog = 2130903066;
        public static final int ralnevan_sas_dialog_footer = 2130903067;
        public static final int ralnevan_sas_notification_largeicon = 2130903068;
        public static final int ralnevan_sas_notification_normal = 2130903069;
        public static final int ralnevan_sas_product_chooser_list_item = 2130903070;
        public static final int ralnevan_sas_product_chooser_view = 2130903071;
    }

    public static final class string {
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

    public static final class style {
        public static final int RalnevanSASFullscreenDialog = 2131099653;
        public static final int RalnevanSASProductChooserDialog = 2131099654;
        public static final int RalnevanSASProductChooserDialog_Button = 2131099659;
        public static final int RalnevanSASProductChooserDialog_List = 2131099657;
        public static final int RalnevanSASProductChooserDialog_ListItem = 2131099658;
        public static final int RalnevanSASProductChooserDialog_SmallText = 2131099656;
        public static final int RalnevanSASProductChooserDialog_Title = 2131099655;
    }
}
