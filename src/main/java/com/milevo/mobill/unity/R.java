package com.milevo.mobill.unity;

public final class R {

    private R() {
    }

    public static final class layout {
        public static final int com_toast_iap_main = 0x7f09001f;

        private layout() {
        }
    }

    public static final class id {
        public static final int com_toast_iap_main_progress_bar = 0x7f070038;

        private id() {
        }
    }

	public static final class string {
        public static final int app_name = 0x7f0b001d;
        public static final int com_toast_iap_btn_cancel = 0x7f0b001e;
        public static final int com_toast_iap_btn_confirm = 0x7f0b001f;
        public static final int com_toast_iap_btn_no = 0x7f0b0020;
        public static final int com_toast_iap_btn_yes = 0x7f0b0021;
        public static final int com_toast_iap_confirm_purchase = 0x7f0b0022;
        public static final int com_toast_iap_error_authorization = 0x7f0b0023;
        public static final int com_toast_iap_error_inapp_failed = 0x7f0b0024;
        public static final int com_toast_iap_error_inapp_initilized_error = 0x7f0b0025;
        public static final int com_toast_iap_error_network_timeout = 0x7f0b0026;
        public static final int com_toast_iap_error_server_failed = 0x7f0b0027;
        public static final int com_toast_iap_error_server_unknown = 0x7f0b0028;
        public static final int com_toast_iap_error_unsupported_device = 0x7f0b0029;
        public static final int com_toast_iap_error_unsupported_market = 0x7f0b002a;
        public static final int com_toast_iap_error_user_cancel = 0x7f0b002b;
        public static final int com_toast_iap_notify_purchase_complete = 0x7f0b002c;
        public static final int com_toast_iap_title_dialog_purchase = 0x7f0b002d;

        private string() {
        }
    }
}
