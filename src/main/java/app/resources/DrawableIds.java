/*
 * Maps drawable names to fixed int ids in a single uninstantiated holder class, for other code to
 * read by name. Most fields are compile-time constants, so the compiler copies their values into
 * each class that reads them. Five fields are blank finals that get their values in the static
 * block at the end. Reading any of those five triggers initialization of this class, and none of
 * them can serve as a switch case label or annotation value. The values mostly rise in declaration
 * order, with gaps of unassigned numbers between name groups.
 */
package app.resources;

/**
 * The class is final so it cannot be subclassed, and it has no instance fields or methods. All
 * data lives in static finals, and nothing here changes after class initialization.
 */
public final class DrawableIds {
    /**
     * Each id is a plain int compared with ==. This entry and the next differ by exactly one
     * (2131165190, 2131165191), and the abc_ entries continue one apart through abc_vector_test. A
     * value's position in that run can therefore be derived by subtraction, for example 2131165200
     * − 2131165190 = 10 places after this field.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;
    public static final int abc_action_bar_item_background_material = 2131165191;
    public static final int abc_btn_borderless_material = 2131165192;
    public static final int abc_btn_check_material = 2131165193;
    public static final int abc_btn_check_material_anim = 2131165194;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;
    public static final int abc_btn_colored_material = 2131165197;
    public static final int abc_btn_default_mtrl_shape = 2131165198;
    public static final int abc_btn_radio_material = 2131165199;
    public static final int abc_btn_radio_material_anim = 2131165200;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;
    public static final int abc_cab_background_internal_bg = 2131165205;
    public static final int abc_cab_background_top_material = 2131165206;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165207;
    public static final int abc_control_background_material = 2131165208;
    public static final int abc_dialog_material_background = 2131165209;
    public static final int abc_edit_text_material = 2131165210;
    public static final int abc_ic_ab_back_material = 2131165211;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;
    public static final int abc_ic_clear_material = 2131165213;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;
    public static final int abc_ic_go_search_api_material = 2131165215;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;
    public static final int abc_ic_menu_overflow_material = 2131165218;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;
    public static final int abc_ic_search_api_material = 2131165222;
    public static final int abc_ic_star_black_16dp = 2131165223;
    public static final int abc_ic_star_black_36dp = 2131165224;
    public static final int abc_ic_star_black_48dp = 2131165225;
    public static final int abc_ic_star_half_black_16dp = 2131165226;
    public static final int abc_ic_star_half_black_36dp = 2131165227;
    public static final int abc_ic_star_half_black_48dp = 2131165228;
    public static final int abc_ic_voice_search_api_material = 2131165229;
    public static final int abc_item_background_holo_dark = 2131165230;
    public static final int abc_item_background_holo_light = 2131165231;
    public static final int abc_list_divider_material = 2131165232;
    public static final int abc_list_divider_mtrl_alpha = 2131165233;
    public static final int abc_list_focused_holo = 2131165234;
    public static final int abc_list_longpressed_holo = 2131165235;
    public static final int abc_list_pressed_holo_dark = 2131165236;
    public static final int abc_list_pressed_holo_light = 2131165237;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165238;
    public static final int abc_list_selector_background_transition_holo_light = 2131165239;
    public static final int abc_list_selector_disabled_holo_dark = 2131165240;
    public static final int abc_list_selector_disabled_holo_light = 2131165241;
    public static final int abc_list_selector_holo_dark = 2131165242;
    public static final int abc_list_selector_holo_light = 2131165243;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165244;
    public static final int abc_popup_background_mtrl_mult = 2131165245;
    public static final int abc_ratingbar_indicator_material = 2131165246;
    public static final int abc_ratingbar_material = 2131165247;
    public static final int abc_ratingbar_small_material = 2131165248;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165249;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165250;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165251;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165252;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165253;
    public static final int abc_seekbar_thumb_material = 2131165254;
    public static final int abc_seekbar_tick_mark_material = 2131165255;
    public static final int abc_seekbar_track_material = 2131165256;
    public static final int abc_spinner_mtrl_am_alpha = 2131165257;
    public static final int abc_spinner_textfield_background_material = 2131165258;
    public static final int abc_switch_thumb_material = 2131165259;
    public static final int abc_switch_track_mtrl_alpha = 2131165260;
    public static final int abc_tab_indicator_material = 2131165261;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165262;
    public static final int abc_text_cursor_material = 2131165263;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165264;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165265;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165266;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165267;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165268;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165269;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165270;
    public static final int abc_textfield_default_mtrl_alpha = 2131165271;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165272;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165273;
    public static final int abc_textfield_search_material = 2131165274;
    /**
     * abc_vector_test holds 2131165275 and the next field holds 2131165288. The twelve values from
     * 2131165276 to 2131165287 belong to no field in this class, so a reverse lookup of, say,
     * 2131165280 against these fields finds no name.
     */
    public static final int abc_vector_test = 2131165275;
    public static final int avd_hide_password = 2131165288;
    public static final int avd_show_password = 2131165289;
    /**
     * The bt_ entries form an unbroken run. There are 44 fields from 2131165294 here to 2131165337
     * at bt_submit_button_background, and 2131165337 − 2131165294 + 1 = 44, so no value inside
     * that range is skipped.
     */
    public static final int bt_ic_amex = 2131165294;
    public static final int bt_ic_camera = 2131165295;
    public static final int bt_ic_camera_dark = 2131165296;
    public static final int bt_ic_card = 2131165297;
    public static final int bt_ic_card_dark = 2131165298;
    public static final int bt_ic_cardholder_name = 2131165299;
    public static final int bt_ic_cardholder_name_dark = 2131165300;
    public static final int bt_ic_delete_forever = 2131165301;
    public static final int bt_ic_diners_club = 2131165302;
    public static final int bt_ic_discover = 2131165303;
    public static final int bt_ic_google_pay = 2131165304;
    public static final int bt_ic_hiper = 2131165305;
    public static final int bt_ic_hipercard = 2131165306;
    public static final int bt_ic_jcb = 2131165307;
    public static final int bt_ic_maestro = 2131165308;
    public static final int bt_ic_mastercard = 2131165309;
    public static final int bt_ic_mobile_number = 2131165310;
    public static final int bt_ic_mobile_number_dark = 2131165311;
    public static final int bt_ic_paypal = 2131165312;
    public static final int bt_ic_postal_code = 2131165313;
    public static final int bt_ic_postal_code_dark = 2131165314;
    public static final int bt_ic_sms_code = 2131165315;
    public static final int bt_ic_sms_code_dark = 2131165316;
    public static final int bt_ic_unionpay = 2131165317;
    public static final int bt_ic_unknown = 2131165318;
    public static final int bt_ic_vaulted_amex = 2131165319;
    public static final int bt_ic_vaulted_diners_club = 2131165320;
    public static final int bt_ic_vaulted_discover = 2131165321;
    public static final int bt_ic_vaulted_hiper = 2131165322;
    public static final int bt_ic_vaulted_hipercard = 2131165323;
    public static final int bt_ic_vaulted_jcb = 2131165324;
    public static final int bt_ic_vaulted_maestro = 2131165325;
    public static final int bt_ic_vaulted_mastercard = 2131165326;
    public static final int bt_ic_vaulted_paypal = 2131165327;
    public static final int bt_ic_vaulted_unionpay = 2131165328;
    public static final int bt_ic_vaulted_unknown = 2131165329;
    public static final int bt_ic_vaulted_venmo = 2131165330;
    public static final int bt_ic_vaulted_visa = 2131165331;
    public static final int bt_ic_venmo = 2131165332;
    public static final int bt_ic_visa = 2131165333;
    public static final int bt_list_view_divider = 2131165334;
    public static final int bt_payment_button_background = 2131165335;
    public static final int bt_payment_method_list_item_bg = 2131165336;
    public static final int bt_submit_button_background = 2131165337;
    public static final int btn_checkbox_checked_mtrl = 2131165338;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165339;
    public static final int btn_checkbox_unchecked_mtrl = 2131165340;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165341;
    public static final int btn_radio_off_mtrl = 2131165342;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165343;
    public static final int btn_radio_on_mtrl = 2131165344;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165345;
    /**
     * card_network ends its run at 2131165346, and the next field starts at 2131165349. Two
     * values, 2131165347 and 2131165348, are held by no field here.
     */
    public static final int card_network = 2131165346;
    public static final int common_full_open_on_phone = 2131165349;
    public static final int common_google_signin_btn_icon_dark = 2131165350;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165351;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165352;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165353;
    public static final int common_google_signin_btn_icon_disabled = 2131165354;
    public static final int common_google_signin_btn_icon_light = 2131165355;
    public static final int common_google_signin_btn_icon_light_focused = 2131165356;
    public static final int common_google_signin_btn_icon_light_normal = 2131165357;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165358;
    public static final int common_google_signin_btn_text_dark = 2131165359;
    public static final int common_google_signin_btn_text_dark_focused = 2131165360;
    public static final int common_google_signin_btn_text_dark_normal = 2131165361;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165362;
    public static final int common_google_signin_btn_text_disabled = 2131165363;
    public static final int common_google_signin_btn_text_light = 2131165364;
    public static final int common_google_signin_btn_text_light_focused = 2131165365;
    public static final int common_google_signin_btn_text_light_normal = 2131165366;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165367;
    /**
     * This field is a blank final with no initializer, and the static block assigns it 2131165368,
     * which fills the slot between 2131165367 above and 2131165370 below. Because it is not a
     * compile-time constant, other classes read it at run time instead of embedding its value.
     * That read initializes this class first, and the field cannot appear as a switch case label.
     */
    public static final int credits_background;
    /**
     * This is a blank final like the field above, and the static block assigns it 2131165369.
     * Together these two fields close the run from 2131165367 to 2131165370 with no missing value.
     * Moving the assignment into an initializer here would make the field a compile-time constant
     * and change how other classes read it.
     */
    public static final int credits_background_thumbnail;
    public static final int credits_button = 2131165370;
    public static final int credits_button_white = 2131165371;
    public static final int credits_field = 2131165372;
    public static final int credits_image = 2131165373;
    public static final int credits_melronex = 2131165374;
    public static final int design_bottom_navigation_item_background = 2131165375;
    public static final int design_fab_background = 2131165376;
    public static final int design_ic_visibility = 2131165377;
    public static final int design_ic_visibility_off = 2131165378;
    public static final int design_password_eye = 2131165379;
    public static final int design_snackbar_background = 2131165380;
    /**
     * design_snackbar_background holds 2131165380 and edit_text_border holds 2131165384. The three
     * values from 2131165381 to 2131165383 map to no name in this class.
     */
    public static final int edit_text_border = 2131165384;
    public static final int googleg_disabled_color_18 = 2131165385;
    public static final int googleg_standard_color_18 = 2131165386;
    public static final int ic_amex = 2131165387;
    public static final int ic_arrow = 2131165388;
    public static final int ic_discover = 2131165389;
    public static final int ic_indicator = 2131165390;
    public static final int ic_mastercard = 2131165391;
    public static final int ic_mtrl_checked_circle = 2131165392;
    public static final int ic_mtrl_chip_checked_black = 2131165393;
    public static final int ic_mtrl_chip_checked_circle = 2131165394;
    public static final int ic_mtrl_chip_close_circle = 2131165395;
    public static final int ic_visa = 2131165396;
    /**
     * Here declaration order and numeric order part ways. icon_back_white holds 2131165400, the
     * next line is a blank final that the static block later sets to 2131165408, and icon_close
     * after it holds 2131165407. Code that assumes a field declared later always has a larger
     * value would misorder these two.
     */
    public static final int icon_back_white = 2131165400;

    /**
     * This blank final gets 2131165408 from the static block, one above icon_close's 2131165407.
     * It follows the same rules as the other static-block fields: it is read at run time and
     * cannot be a case label.
     */
    public static final int icon_close_white;
    public static final int icon_close = 2131165407;
    /**
     * The icon_ fields are spread out with wide gaps: 2131165407, then 2131165415, then
     * 2131165426, then 2131165432. Neighbouring names here cannot be found by adding one to an id.
     */
    public static final int icon_email_white = 2131165415;
    public static final int icon_melronex = 2131165426;
    public static final int icon_web_white = 2131165432;
    public static final int material_ic_calendar_black_24dp = 2131165441;
    public static final int material_ic_clear_black_24dp = 2131165442;
    public static final int material_ic_edit_black_24dp = 2131165443;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131165444;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131165445;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131165446;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131165447;
    /**
     * minus holds 2131165454, which leaves six unnamed values, 2131165448 to 2131165453, after the
     * material_ic_ run that ends at 2131165447.
     */
    public static final int minus = 2131165454;
    public static final int mtrl_dialog_background = 2131165455;
    public static final int mtrl_dropdown_arrow = 2131165456;
    public static final int mtrl_ic_arrow_drop_down = 2131165457;
    public static final int mtrl_ic_arrow_drop_up = 2131165458;
    public static final int mtrl_ic_cancel = 2131165459;
    public static final int mtrl_ic_error = 2131165460;
    public static final int mtrl_popupmenu_background = 2131165461;
    public static final int mtrl_popupmenu_background_dark = 2131165462;
    public static final int mtrl_tabs_default_indicator = 2131165463;
    public static final int navigation_empty_icon = 2131165464;
    /**
     * navigation_empty_icon holds 2131165464 and this field holds 2131165466. The single value
     * 2131165465 has no name here.
     */
    public static final int notification_action_background = 2131165466;
    public static final int notification_bg = 2131165467;
    public static final int notification_bg_low = 2131165468;
    public static final int notification_bg_low_normal = 2131165469;
    public static final int notification_bg_low_pressed = 2131165470;
    public static final int notification_bg_normal = 2131165471;
    public static final int notification_bg_normal_pressed = 2131165472;
    public static final int notification_icon_background = 2131165473;
    public static final int notification_template_icon_bg = 2131165474;
    public static final int notification_template_icon_low_bg = 2131165475;
    public static final int notification_tile_bg = 2131165476;
    public static final int notify_panel_notification_icon_bg = 2131165477;
    /**
     * This field and the next are blank finals. The static block sets them to 2131165478 and
     * 2131165479, so within this pair numeric order matches declaration order.
     */
    public static final int page_control_item;
    public static final int page_control_item_dark;
    /**
     * plus holds 2131165482. The values 2131165480 and 2131165481, between page_control_item_dark
     * and this field, map to no name.
     */
    public static final int plus = 2131165482;
    /**
     * The jump from plus at 2131165482 to 2131165502 leaves 19 unnamed values, from 2131165483 to
     * 2131165501. After that, the stripe_ entries run one apart up to 2131165558.
     */
    public static final int stripe_card_progress_background = 2131165502;
    public static final int stripe_google_pay_mark = 2131165503;
    public static final int stripe_ic_add_black_32dp = 2131165504;
    public static final int stripe_ic_add_circle = 2131165505;
    public static final int stripe_ic_amex = 2131165506;
    public static final int stripe_ic_amex_template_32 = 2131165507;
    public static final int stripe_ic_bank = 2131165508;
    public static final int stripe_ic_bank_affin = 2131165509;
    public static final int stripe_ic_bank_alliance = 2131165510;
    public static final int stripe_ic_bank_ambank = 2131165511;
    public static final int stripe_ic_bank_bsn = 2131165512;
    public static final int stripe_ic_bank_cimb = 2131165513;
    public static final int stripe_ic_bank_error = 2131165514;
    public static final int stripe_ic_bank_generic = 2131165515;
    public static final int stripe_ic_bank_hong_leong = 2131165516;
    public static final int stripe_ic_bank_hsbc = 2131165517;
    public static final int stripe_ic_bank_islam = 2131165518;
    public static final int stripe_ic_bank_kfh = 2131165519;
    public static final int stripe_ic_bank_maybank = 2131165520;
    public static final int stripe_ic_bank_muamalat = 2131165521;
    public static final int stripe_ic_bank_ocbc = 2131165522;
    public static final int stripe_ic_bank_public = 2131165523;
    public static final int stripe_ic_bank_raykat = 2131165524;
    public static final int stripe_ic_bank_rhb = 2131165525;
    public static final int stripe_ic_bank_standard_chartered = 2131165526;
    public static final int stripe_ic_bank_uob = 2131165527;
    public static final int stripe_ic_check_circle = 2131165528;
    public static final int stripe_ic_checkmark = 2131165529;
    public static final int stripe_ic_checkmark_tinted = 2131165530;
    public static final int stripe_ic_cvc = 2131165531;
    public static final int stripe_ic_cvc_amex = 2131165532;
    public static final int stripe_ic_diners = 2131165533;
    public static final int stripe_ic_diners_template_32 = 2131165534;
    public static final int stripe_ic_discover = 2131165535;
    public static final int stripe_ic_discover_template_32 = 2131165536;
    public static final int stripe_ic_error = 2131165537;
    public static final int stripe_ic_error_amex = 2131165538;
    public static final int stripe_ic_jcb = 2131165539;
    public static final int stripe_ic_jcb_template_32 = 2131165540;
    public static final int stripe_ic_mastercard = 2131165541;
    public static final int stripe_ic_mastercard_template_32 = 2131165542;
    public static final int stripe_ic_paymentsheet_back = 2131165543;
    public static final int stripe_ic_paymentsheet_buy_button_lock = 2131165544;
    public static final int stripe_ic_paymentsheet_buybutton_checkmark = 2131165545;
    public static final int stripe_ic_paymentsheet_card_visa = 2131165546;
    public static final int stripe_ic_paymentsheet_close = 2131165547;
    public static final int stripe_ic_trash = 2131165548;
    public static final int stripe_ic_unionpay = 2131165549;
    public static final int stripe_ic_unionpay_template_32 = 2131165550;
    public static final int stripe_ic_unknown = 2131165551;
    public static final int stripe_ic_visa = 2131165552;
    public static final int stripe_ic_visa_template_32 = 2131165553;
    public static final int stripe_paymentsheet_add_card_bg = 2131165554;
    public static final int stripe_paymentsheet_buy_button_confirmed_background = 2131165555;
    public static final int stripe_paymentsheet_buy_button_default_background = 2131165556;
    public static final int stripe_paymentsheet_paymentmethod_item_background = 2131165557;
    public static final int stripe_simple_button_background = 2131165558;
    /**
     * These last fields continue one apart from 2131165559 to 2131165561, and then warning jumps
     * to the largest id in this class.
     */
    public static final int test_custom_background = 2131165559;
    public static final int tooltip_frame_dark = 2131165560;
    public static final int tooltip_frame_light = 2131165561;
    /**
     * warning holds 2131165572, so the ten values from 2131165562 to 2131165571 have no name here.
     * A range check over this class's ids would run from 2131165190 up to this value.
     */
    public static final int warning = 2131165572;

    static {
        // These five assignments run once, during class initialization, before any other class can
        // read the fields. The language requires each blank final to be assigned exactly once.
        // Deleting a line, or assigning the same field twice, is a compile error, and moving a
        // field's value into its declaration would turn it into an inlined constant.
        credits_background = 2131165368;
        credits_background_thumbnail = 2131165369;
        icon_close_white = 2131165408;
        page_control_item = 2131165478;
        page_control_item_dark = 2131165479;
    }
}
