package quarorex.PET;

public final class R {
    private R() {}

    public static final class anim {
        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;
        public static int hide = 2130771999;
        public static int show = 2130772017;

        private anim() {}
    }

    public static final class array {
        public static int UnitsNames = 2130903040;
        public static int UnitsValues = 2130903041;
        public static int UpDownNames = 2130903042;
        public static int autoSortNames = 2130903043;
        public static int autoSortValues = 2130903044;
        public static int reply_entries = 2130903045;
        public static int reply_values = 2130903046;
        public static int upDownValues = 2130903047;

        private array() {}
    }

    public static final class color {
        public static int accent_colorful = 2131099673;
        public static int accent_contrast = 2131099674;
        public static int btnBackClr_colorfull = 2131099689;
        public static int btnBackClr_contrast = 2131099690;
        public static int btnTextClr_colorfull = 2131099691;
        public static int btnTextClr_contrast = 2131099692;
        public static int primary_colorful = 2131100281;
        public static int primary_contrast = 2131100282;
        public static int textClrPrimary_colorful = 2131100303;
        public static int textClrPrimary_contrast = 2131100304;
        public static int textClr_colorful = 2131100305;
        public static int textClr_contrast = 2131100306;
        public static int winBk_colorful = 2131100309;
        public static int winBk_contrast = 2131100310;

        private color() {}
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131165265;
        public static int activity_vertical_margin = 2131165266;
        public static int fab_margin = 2131165331;
        public static int myFontSize = 2131165871;
        public static int toolbar_logo_right_margin = 2131165895;

        private dimen() {}
    }

    public static final class drawable {
        public static int background_dark = 2131230841;
        public static int calculator = 2131230850;
        public static int custom_border = 2131230870;
        public static int customborder = 2131230871;
        public static int delete = 2131230872;
        public static int filter = 2131230878;
        public static int gears = 2131230879;
        public static int gears_24 = 2131230880;
        public static int heart_96 = 2131230883;
        public static int hourglass = 2131230884;
        public static int ic_pet_hammer_icon = 2131230897;
        public static int icons8_folder_96 = 2131230899;
        public static int minus = 2131230921;
        public static int new_project_96 = 2131230960;
        public static int open_recent_96 = 2131230973;
        public static int quarorex_logo = 2131230974;
        public static int play = 2131230975;
        public static int plus_24 = 2131230976;
        public static int rate_96 = 2131230978;
        public static int reset = 2131230979;
        public static int settings_96 = 2131230980;
        public static int sharp = 2131230981;
        public static int stop4 = 2131230982;
        public static int tutorial_96 = 2131230986;
        public static int undel = 2131230987;
        public static int user_manual_96 = 2131230988;
        public static int video_96 = 2131230989;

        private drawable() {}
    }

    public static final class id {
        public static int RootFrame = 2131296263;
        public static int StatusLine = 2131296269;
        public static int abort_btn = 2131296272;
        public static int activity_aplash = 2131296328;
        public static int autoGridLayout = 2131296352;
        public static int camera_btn = 2131296367;
        public static int clear_btn = 2131296382;
        public static int concreteAgeBtn = 2131296390;
        public static int concreteGradeBtn = 2131296391;
        public static int connect_to_dropbox = 2131296393;
        public static int copyright_testview = 2131296401;
        public static int create_new_project = 2131296405;
        public static int delImpact_btn = 2131296416;
        public static int deleteBtn = 2131296417;
        public static int editText = 2131296446;
        public static int editText2 = 2131296447;
        public static int editText3 = 2131296448;
        public static int editText4 = 2131296449;
        public static int editText5 = 2131296450;
        public static int editText6 = 2131296451;
        public static int edit_sub_site = 2131296453;
        public static int existingProjectsBtn = 2131296460;
        public static int filter_btn = 2131296469;
        public static int horizontalScrollView1 = 2131296496;
        public static int icon = 2131296498;
        public static int imageView = 2131296506;
        public static int imageView2 = 2131296507;
        public static int infoBtn = 2131296512;
        public static int linearLayout = 2131296528;
        public static int linearLayout1 = 2131296529;
        public static int linearLayout2 = 2131296530;
        public static int locationButton = 2131296534;
        public static int menu_btn = 2131296562;
        public static int menu_options = 2131296563;
        public static int menu_settings = 2131296564;
        public static int name_btn = 2131296599;
        public static int newPileFab = 2131296612;
        public static int newProjectBtn = 2131296613;
        public static int new_project_fab = 2131296614;
        public static int new_project_name_editText = 2131296615;
        public static int notes_btn = 2131296621;
        public static int number_of_piles = 2131296625;
        public static int okBtn = 2131296627;
        public static int photo_image_view = 2131296644;
        public static int pileView = 2131296645;
        public static int pile_bullet = 2131296646;
        public static int pile_date = 2131296647;
        public static int pile_length = 2131296648;
        public static int pile_name = 2131296649;
        public static int pilesLisrHeader = 2131296650;
        public static int pilesList = 2131296651;
        public static int quarorex_logo = 2131296652;
        public static int problems = 2131296660;
        public static int projectSummaryBtn = 2131296663;
        public static int project_name = 2131296664;
        public static int project_title = 2131296665;
        public static int projects_list = 2131296666;
        public static int rateBtn = 2131296668;
        public static int recentProjectBtn = 2131296670;
        public static int replace_image_btn = 2131296673;
        public static int reset_btn = 2131296674;
        public static int save_btn = 2131296683;
        public static int scrollView2 = 2131296693;
        public static int settings = 2131296724;
        public static int settingsBtn = 2131296725;
        public static int shareBtn = 2131296726;
        public static int sharp_btn = 2131296729;
        public static int showTitlesButton = 2131296734;
        public static int startStopFab = 2131296761;
        public static int subSiteSpinner = 2131296768;
        public static int subTitleEdit = 2131296769;
        public static int sub_site_combo = 2131296770;
        public static int sub_sites_spinner = 2131296771;
        public static int subsite_btn = 2131296774;
        public static int supportBtn = 2131296775;
        public static int tableRow1 = 2131296779;
        public static int tableRow2 = 2131296780;
        public static int tableRow3 = 2131296781;
        public static int textView = 2131296802;
        public static int textView1 = 2131296803;
        public static int textView2 = 2131296804;
        public static int textView4 = 2131296805;
        public static int textView5 = 2131296806;
        public static int titleEdit = 2131296819;
        public static int title_bit = 2131296820;
        public static int titlesTable = 2131296822;
        public static int toolbar = 2131296824;
        public static int tutorialBtn = 2131296836;
        public static int undeleteImpact_btn = 2131296838;
        public static int userManualBtn = 2131296843;
        public static int velocity_btn = 2131296844;
        public static int waveSpeedCalcBtn = 2131296855;
        public static int waveSpeedText = 2131296856;

        private id() {}
    }

    public static final class layout {
        public static int activity_opening_screen = 2131492892;
        public static int activity_splash = 2131492893;
        public static int activity_take_photo = 2131492894;
        public static int drop_box_manager = 2131492911;
        public static int new_project = 2131492965;
        public static int permission_manager = 2131492972;
        public static int pile = 2131492973;
        public static int pile_headers = 2131492974;
        public static int pile_options = 2131492975;
        public static int pile_row = 2131492976;
        public static int project = 2131492993;
        public static int project_header = 2131492994;
        public static int project_row = 2131492995;
        public static int projects_list = 2131492996;
        public static int settings_activity = 2131493000;
        public static int sub_site_combo = 2131493001;
        public static int wave_speed_calculator = 2131493003;

        private layout() {}
    }

    public static final class menu {
        public static int activity_take_photo = 2131623936;
        public static int options = 2131623937;

        private menu() {}
    }

    public static final class mipmap {
        public static int logo_black = 2131689472;
        public static int logo_white = 2131689473;
        public static int quarorex_logo = 2131689474;

        private mipmap() {}
    }

    public static final class raw {
        public static int blow_bad = 2131820544;
        public static int blow_good = 2131820545;
        public static int blow_rejected = 2131820546;
        public static int proguard = 2131820548;
        public static int sensor_connected = 2131820549;
        public static int stop_sampling = 2131820550;

        private raw() {}
    }

    public static final class string {
        public static int Delete = 2131886080;
        public static int Notes = 2131886081;
        public static int Reset = 2131886082;
        public static int Start = 2131886083;
        public static int Subsite = 2131886084;
        public static int Undelete = 2131886085;
        public static int aboutPET = 2131886113;
        public static int amplification_mark = 2131886114;
        public static int appInfo = 2131886116;
        public static int app_key = 2131886117;
        public static int app_name = 2131886118;
        public static int autoSortSettings = 2131886120;
        public static int autoSortSummary = 2131886121;
        public static int auto_sort_off = 2131886122;
        public static int auto_sort_on = 2131886123;
        public static int avg_of_n_impacts = 2131886124;
        public static int badPilesFound = 2131886125;
        public static int batteryLevel = 2131886126;
        public static int canceled = 2131886133;
        public static int cannotCreateProject = 2131886134;
        public static int clear = 2131886138;
        public static int clickToAdd = 2131886140;
        public static int close = 2131886141;
        public static int colorTheme = 2131886142;
        public static int concreteAgeLabel = 2131886161;
        public static int concreteGradeLabel = 2131886162;
        public static int copyright = 2131886164;
        public static int couldNotChangeSubsite = 2131886165;
        public static int couldNotDeletePile = 2131886166;
        public static int couldNotLoadPile = 2131886167;
        public static int couldNotShareProject = 2131886168;
        public static int create_new_project = 2131886169;
        public static int date = 2131886170;
        public static int defaultHome = 2131886171;
        public static int default_web_client_id = 2131886172;
        public static int delete = 2131886173;
        public static int deletePile = 2131886174;
        public static int discovered_device = 2131886175;
        public static int dropBoxIntegrated = 2131886176;
        public static int dropBoxIntegration = 2131886177;
        public static int dropBoxNotIntegrated = 2131886178;
        public static int edit_sub_site = 2131886179;
        public static int english = 2131886180;
        public static int enjoyedThanRate = 2131886181;
        public static int enterPileName = 2131886182;
        public static int error = 2131886183;
        public static int existing_projects = 2131886186;
        public static int exitWOSaving = 2131886187;
        public static int filterBtnCaption = 2131886193;
        public static int firebase_database_url = 2131886194;
        public static int gcm_defaultSenderId = 2131886195;
        public static int get_support = 2131886196;
        public static int google_api_key = 2131886197;
        public static int google_app_id = 2131886198;
        public static int google_crash_reporting_api_key = 2131886199;
        public static int google_storage_bucket = 2131886200;
        public static int highContrastTheme = 2131886202;
        public static int homeFolder = 2131886203;
        public static int homeFolderFolderName = 2131886204;
        public static int homeFolderSummary = 2131886205;
        public static int information = 2131886207;
        public static int length = 2131886209;
        public static int length_mark = 2131886210;
        public static int likeThanRate = 2131886211;
        public static int localPrefs = 2131886212;
        public static int localization = 2131886213;
        public static int longClickToAbort = 2131886214;
        public static int longClickToReset = 2131886215;
        public static int looking_for_pet_around = 2131886216;
        public static int menu_settings = 2131886250;
        public static int metric = 2131886251;
        public static int metruicOrEnglishUnits = 2131886252;
        public static int miscellaneous = 2131886253;
        public static int more = 2131886254;
        public static int name = 2131886317;
        public static int needPermissions = 2131886320;
        public static int needPermissionsBluetooth = 2131886321;
        public static int needPermissionsCamera = 2131886322;
        public static int needPermissionsGPS = 2131886323;
        public static int needPermissionsInet = 2131886324;
        public static int needPermissionsStorage = 2131886325;
        public static int new_project = 2131886326;
        public static int noSounds = 2131886327;
        public static int noThanks = 2131886328;
        public static int notAutoSort = 2131886329;
        public static int notes = 2131886331;
        public static int number_of_piles = 2131886332;
        public static int ok = 2131886333;
        public static int open_recent_project = 2131886334;
        public static int options = 2131886335;
        public static int petConnected = 2131886341;
        public static int petConnectedPressStart = 2131886342;
        public static int petConnectionFailed = 2131886343;
        public static int petConnectionLost = 2131886344;
        public static int petDisconnected = 2131886345;
        public static int petNotFound = 2131886346;
        public static int petReady = 2131886347;
        public static int photo = 2131886348;
        public static int pileDeleteConfirm = 2131886349;
        public static int pileDeleted = 2131886350;
        public static int pileEchoTester = 2131886351;
        public static int pileName = 2131886352;
        public static int pileScreenTitle = 2131886353;
        public static int pile_information = 2131886354;
        public static int planned_mark = 2131886355;
        public static int pleaseEnterPileName = 2131886356;
        public static int press_start_to_begin = 2131886358;
        public static int projectSubTitle = 2131886359;
        public static int projectTitle = 2131886360;
        public static int project_folder_already_exists = 2131886361;
        public static int project_id = 2131886362;
        public static int project_name_invalid = 2131886363;
        public static int project_name_must_not_be_blank = 2131886364;
        public static int project_summary = 2131886365;
        public static int ratePET = 2131886366;
        public static int rateUs = 2131886367;
        public static int ready_start_hitting = 2131886368;
        public static int rejectedByAutoSort = 2131886369;
        public static int rejectedBySmartTrigger = 2131886370;
        public static int remindMeLater = 2131886371;
        public static int replace = 2131886372;
        public static int save = 2131886373;
        public static int selectPref = 2131886378;
        public static int selectTheme = 2131886379;
        public static int select_sub_site = 2131886380;
        public static int set_planned_length = 2131886381;
        public static int settings = 2131886382;
        public static int share = 2131886383;
        public static int sharpBtnCaption = 2131886384;
        public static int signalProcessing = 2131886387;
        public static int smartTriggerDisabled = 2131886388;
        public static int smartTriggerON = 2131886389;
        public static int smartTriggerSummary = 2131886390;
        public static int smart_trigger_off = 2131886391;
        public static int smart_trigger_on = 2131886392;
        public static int soundOn = 2131886393;
        public static int str_new = 2131886395;
        public static int subSiteAlreadyContainsPile = 2131886396;
        public static int subSiteMustNotBeEmpty = 2131886397;
        public static int subTitle = 2131886398;
        public static int test_a_pile = 2131886400;
        public static int theme = 2131886401;
        public static int title = 2131886402;
        public static int title_activity_app_settngs = 2131886403;
        public static int title_activity_take_photo = 2131886404;
        public static int titles = 2131886405;
        public static int tooStrong = 2131886406;
        public static int trying_to_connect_to = 2131886407;
        public static int tutorial = 2131886408;
        public static int undo = 2131886409;
        public static int units = 2131886410;
        public static int uploaded_to_dropbox = 2131886411;
        public static int useSmartTrigger = 2131886412;
        public static int useSounds = 2131886413;
        public static int use_1234_to_connect = 2131886414;
        public static int user_manual = 2131886415;
        public static int vDirection = 2131886418;
        public static int vDown = 2131886419;
        public static int vSummary = 2131886420;
        public static int vUp = 2131886421;
        public static int version = 2131886422;
        public static int versionTitle = 2131886423;
        public static int visitUs2 = 2131886424;
        public static int visitUsURL = 2131886425;
        public static int visit_us = 2131886426;
        public static int waveSpeed = 2131886427;
        public static int waveSpeedBtnCaption = 2131886428;
        public static int waveSpeedCalculator = 2131886429;
        public static int zipAndSend = 2131886430;

        private string() {}
    }

    public static final class style {
        public static int AppThemeColorful = 2131951625;
        public static int AppThemeContrast = 2131951626;
        public static int AppThemeContrast_AppBarOverlay = 2131951627;
        public static int AppThemeContrast_NoActionBar = 2131951628;
        public static int AppThemeContrast_PopupOverlay = 2131951629;
        public static int AppThemeDialogColorful = 2131951630;
        public static int AppThemeDialogContrast = 2131951631;
        public static int ButtonColor_colorful = 2131951905;
        public static int ButtonColor_contrast = 2131951906;
        public static int SpinnerColorful = 2131952045;

        private style() {}
    }

    public static final class xml {
        public static int app_tracker = 2132082688;
        public static int filepaths = 2132082689;
        public static int preferences = 2132082690;

        private xml() {}
    }
}
