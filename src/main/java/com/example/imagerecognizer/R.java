package com.example.imagerecognizer;

/**
 * 应用资源类
 */
public final class R {
    private R() {}
    
    /**
     * 可绘制资源
     */
    public static final class drawable {
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int new_app_icon = 2130968586;
        public static int ic_launcher_round_background = 2130968585;
        
        private drawable() {}
    }
    
    /**
     * 字符串资源
     */
    public static final class string {
        public static int app_name = 2131296260;
        public static int app_description = 2131296259;
        public static int image_selected_announcement = 2131296276;
        public static int camera_opening_announcement = 2131296269;
        public static int analysis_started = 2131296257;
        public static int analysis_completed = 2131296256;
        public static int result_ready_announcement = 2131296291;
        public static int return_to_home_announcement = 2131296293;
        public static int result_title = 2131296292;
        public static int welcome_message = 2131296303;
        public static int back_button = 2131296261;
        public static int save_button = 2131296294;
        public static int share_button = 2131296297;
        public static int select_image_button = 2131296295;
        public static int take_photo_button = 2131296301;
        public static int loading_message = 2131296279;
        public static int no_result_message = 2131296281;
        public static int error_message = 2131296275;
        public static int permission_camera_title = 2131296286;
        public static int permission_camera_message = 2131296285;
        public static int permission_storage_title = 2131296288;
        public static int permission_storage_message = 2131296287;
        
        private string() {}
    }
    
    /**
     * 样式资源
     */
    public static final class style {
        public static int Theme_ImageRecognizer = 2131361800;
        public static int Theme_ImageRecognizer_NoActionBar = 2131361801;
        
        private style() {}
    }
    
    /**
     * 图标资源（mipmap）
     */
    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
        
        private mipmap() {}
    }
}
