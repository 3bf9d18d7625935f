package com.estimote.wafel.sdk;

public final class R {
    private R() {
    }

    public static final class style {
        public static final int Theme_Transparent = 2131886573;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131820723;
        public static final int error_no_bluetooth_enabled = 2131820978;
        public static final int error_no_bluetooth_le = 2131820979;
        public static final int error_no_location_permission = 2131820980;
        public static final int requesting_location_access = 2131821338;
        public static final int requesting_location_access_cancel = 2131821339;
        public static final int requesting_location_access_ok = 2131821340;
        public static final int requesting_location_access_rationale = 2131821341;
        public static final int requesting_location_permission = 2131821342;
        public static final int requesting_location_permission_rationale = 2131821343;

        private string() {
        }
    }
}
