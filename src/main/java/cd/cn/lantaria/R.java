package cd.cn.lantaria;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int black = 2130968577;
        public static final int item_font_size = 2130968578;
        public static final int red = 2130968576;
        public static final int selector_font_size = 2130968579;
    }

    public static final class drawable {
        public static final int black_0 = 2130837504;
        public static final int black_135 = 2130837505;
        public static final int black_180 = 2130837506;
        public static final int black_225 = 2130837507;
        public static final int black_270 = 2130837508;
        public static final int black_315 = 2130837509;
        public static final int black_360 = 2130837510;
        public static final int black_45 = 2130837511;
        public static final int black_90 = 2130837512;
        public static final int blue = 2130837575;
        public static final int blue_0 = 2130837513;
        public static final int blue_135 = 2130837514;
        public static final int blue_180 = 2130837515;
        public static final int blue_225 = 2130837516;
        public static final int blue_270 = 2130837517;
        public static final int blue_315 = 2130837518;
        public static final int blue_360 = 2130837519;
        public static final int blue_45 = 2130837520;
        public static final int blue_90 = 2130837521;
        public static final int car = 2130837522;
        public static final int darkgray = 2130837573;
        public static final int gps = 2130837523;
        public static final int gray_0 = 2130837524;
        public static final int gray_135 = 2130837525;
        public static final int gray_180 = 2130837526;
        public static final int gray_225 = 2130837527;
        public static final int gray_270 = 2130837528;
        public static final int gray_315 = 2130837529;
        public static final int gray_360 = 2130837530;
        public static final int gray_45 = 2130837531;
        public static final int gray_90 = 2130837532;
        public static final int green_0 = 2130837533;
        public static final int green_135 = 2130837534;
        public static final int green_180 = 2130837535;
        public static final int green_225 = 2130837536;
        public static final int green_270 = 2130837537;
        public static final int green_315 = 2130837538;
        public static final int green_360 = 2130837539;
        public static final int green_45 = 2130837540;
        public static final int green_90 = 2130837541;
        public static final int icon = 2130837542;
        public static final int ipad3_4 = 2130837543;
        public static final int personnel = 2130837544;
        public static final int pink_0 = 2130837545;
        public static final int pink_135 = 2130837546;
        public static final int pink_180 = 2130837547;
        public static final int pink_225 = 2130837548;
        public static final int pink_270 = 2130837549;
        public static final int pink_315 = 2130837550;
        public static final int pink_360 = 2130837551;
        public static final int pink_45 = 2130837552;
        public static final int pink_90 = 2130837553;
        public static final int red_0 = 2130837554;
        public static final int red_135 = 2130837555;
        public static final int red_180 = 2130837556;
        public static final int red_225 = 2130837557;
        public static final int red_270 = 2130837558;
        public static final int red_315 = 2130837559;
        public static final int red_360 = 2130837560;
        public static final int red_45 = 2130837561;
        public static final int red_90 = 2130837562;
        public static final int stopalarm = 2130837563;
        public static final int white = 2130837574;
        public static final int yellow_0 = 2130837564;
        public static final int yellow_135 = 2130837565;
        public static final int yellow_180 = 2130837566;
        public static final int yellow_225 = 2130837567;
        public static final int yellow_270 = 2130837568;
        public static final int yellow_315 = 2130837569;
        public static final int yellow_360 = 2130837570;
        public static final int yellow_45 = 2130837571;
        public static final int yellow_90 = 2130837572;
    }

    public static final class id {
        public static final int ItemImage = 2131099678;
        public static final int ItemVhcCode = 2131099679;
        public static final int RelativeLayout01 = 2131099654;
        public static final int aserverSpinner = 2131099649;
        public static final int aserverVesion = 2131099648;
        public static final int child = 2131099653;
        public static final int groups = 2131099658;
        public static final int image_item = 2131099655;
        public static final int ip = 2131099686;
        public static final int linearLayout1 = 2131099672;
        public static final int loginName = 2131099663;
        public static final int loginNameEditText = 2131099650;
        public static final int map_view = 2131099668;
        public static final int map_view_monitor = 2131099665;
        public static final int map_view_palyback = 2131099671;
        public static final int menuIdText = 2131099669;
        public static final int myView = 2131099666;
        public static final int mygridview = 2131099657;
        public static final int mywebview = 2131099670;
        public static final int passWord = 2131099664;
        public static final int paswordEditText = 2131099651;
        public static final int port = 2131099687;
        public static final int preview = 2131099652;
        public static final int progressBar1 = 2131099675;
        public static final int receive = 2131099676;
        public static final int receiveTextView = 2131099677;
        public static final int sendLogs = 2131099680;
        public static final int sendMessage = 2131099681;
        public static final int serverAddress = 2131099682;
        public static final int serverPort = 2131099683;
        public static final int serverSpinner = 2131099660;
        public static final int serverTime = 2131099685;
        public static final int serverVehicle = 2131099684;
        public static final int serverVesion = 2131099659;
        public static final int text_item = 2131099656;
        public static final int time = 2131099688;
        public static final int time_play = 2131099674;
        public static final int updateMsg = 2131099667;
        public static final int userNameEditText = 2131099661;
        public static final int userPwdEditText = 2131099662;
        public static final int vhc_play_group = 2131099673;
        public static final int viewMessage = 2131099689;
    }

    public static final class layout {
        public static final int alogin = 2130903040;
        public static final int cameraview = 2130903041;
        public static final int child = 2130903042;
        public static final int grid_item = 2130903043;
        public static final int gridview = 2130903044;
        public static final int group = 2130903045;
        public static final int login = 2130903046;
        public static final int login_monitor = 2130903047;
        public static final int main_map_monitor = 2130903048;
        public static final int main_monitor = 2130903049;
        public static final int mapview = 2130903050;
        public static final int menu_monitor = 2130903051;
        public static final int myapp = 2130903052;
        public static final int netlogin = 2130903053;
        public static final int netmain = 2130903054;
        public static final int playback = 2130903055;
        public static final int playback_item = 2130903056;
        public static final int receive_monitor = 2130903057;
        public static final int receivelist_monitor = 2130903058;
        public static final int selecete_vhc_item = 2130903059;
        public static final int sendlog_monitor = 2130903060;
        public static final int sendmsg_monitor = 2130903061;
        public static final int setting = 2130903062;
        public static final int setting_monitor = 2130903063;
        public static final int viewmessage = 2130903064;
    }

    public static final class string {
        public static final int all_vehicles = 2131034128;
        public static final int app_name = 2131034113;
        public static final int app_name_v = 2131034125;
        public static final int app_vesion = 2131034112;
        public static final int cancel = 2131034133;
        public static final int cancelText = 2131034148;
        public static final int current_location = 2131034130;
        public static final int emptyLoginName = 2131034150;
        public static final int emptyPassWord = 2131034151;
        public static final int exit = 2131034129;
        public static final int exitMessage = 2131034154;
        public static final int exitText = 2131034149;
        public static final int gm_all_vehicles = 2131034116;
        public static final int gm_cancel = 2131034121;
        public static final int gm_current_location = 2131034124;
        public static final int gm_exit = 2131034115;
        public static final int gm_is_exit = 2131034119;
        public static final int gm_login = 2131034114;
        public static final int gm_ok = 2131034120;
        public static final int gm_select = 2131034123;
        public static final int gm_selected_vehicles = 2131034117;
        public static final int gm_tips = 2131034118;
        public static final int gm_userlogin = 2131034122;
        public static final int httpError = 2131034153;
        public static final int httpUploadImage = 2131034158;
        public static final int is_exit = 2131034139;
        public static final int login = 2131034127;
        public static final int loginText = 2131034145;
        public static final int menu = 2131034141;
        public static final int menuText = 2131034152;
        public static final int new_server_list = 2131034126;
        public static final int new_vesion = 2131034134;
        public static final int ok = 2131034137;
        public static final int okText = 2131034146;
        public static final int old_server_list = 2131034136;
        public static final int old_vesion = 2131034135;
        public static final int select = 2131034138;
        public static final int selected_vehicles = 2131034131;
        public static final int sendMsgText = 2131034155;
        public static final int setting = 2131034142;
        public static final int settingText = 2131034147;
        public static final int textMarker = 2131034157;
        public static final int textRecieve = 2131034159;
        public static final int text_camera_vhc = 2131034163;
        public static final int text_palyback = 2131034162;
        public static final int textlog = 2131034156;
        public static final int textpergps = 2131034161;
        public static final int textselect = 2131034160;
        public static final int tips = 2131034140;
        public static final int upload_data = 2131034143;
        public static final int userLoginText = 2131034144;
        public static final int user_login = 2131034132;
    }
}
