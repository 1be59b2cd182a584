/*
 * Holds int identifiers as public static final fields, which other code reads by name to refer to
 * text entries. Most fields get their number from an initializer on the declaration line.
 * Twenty-two fields are declared blank and get their number in the static initializer at the end
 * of the class, so their values exist only once the class has been initialized. No method reads,
 * combines or checks these numbers, so a field's meaning comes only from how its users treat the
 * value they read.
 */
package app.resources;

/**
 * Only static fields are declared, and there is no declared constructor, so the implicit public
 * constructor still allows instances, but an instance carries no state; callers read fields
 * through the class name. Because the class is final, no subclass can add fields under this name.
 * Declaration order is not numeric order, and no shown code depends on either order.
 */
public final class StringIds {
    /**
     * The abc_ fields in this block cover the numbers 2131820545 through 2131820571, but the first
     * field declared is not the lowest. abc_search_hint holds 2131820563, while
     * abc_action_bar_home_description on the next line holds 2131820545, the smallest value in the
     * group. Moving a line therefore never changes any value.
     */
    public static final int abc_search_hint = 2131820563;
    public static final int abc_action_bar_home_description = 2131820545;
    public static final int abc_action_bar_up_description = 2131820546;
    public static final int abc_action_menu_overflow_description = 2131820547;
    public static final int abc_action_mode_done = 2131820548;
    public static final int abc_activity_chooser_view_see_all = 2131820549;
    public static final int abc_activitychooserview_choose_application = 2131820550;
    public static final int abc_capital_off = 2131820551;
    public static final int abc_capital_on = 2131820552;
    /**
     * These three shareactionprovider and toolbar values, 2131820569 to 2131820571, close the abc_
     * range. The search view entries declared further down hold the numbers 2131820564 to
     * 2131820568, just below this run.
     */
    public static final int abc_shareactionprovider_share_with = 2131820569;
    public static final int abc_shareactionprovider_share_with_application = 2131820570;
    public static final int abc_toolbar_collapse_description = 2131820571;
    /**
     * The shortcut labels from here through abc_prepend_shortcut_label hold ten consecutive
     * numbers, 2131820553 to 2131820562. They sit just below abc_search_hint's 2131820563, so
     * editing one value in this run by one collides with a neighbour.
     */
    public static final int abc_menu_alt_shortcut_label = 2131820553;
    public static final int abc_menu_ctrl_shortcut_label = 2131820554;
    public static final int abc_menu_delete_shortcut_label = 2131820555;
    public static final int abc_menu_enter_shortcut_label = 2131820556;
    public static final int abc_menu_function_shortcut_label = 2131820557;
    public static final int abc_menu_meta_shortcut_label = 2131820558;
    public static final int abc_menu_shift_shortcut_label = 2131820559;
    public static final int abc_menu_space_shortcut_label = 2131820560;
    public static final int abc_menu_sym_shortcut_label = 2131820561;
    public static final int abc_prepend_shortcut_label = 2131820562;
    /**
     * These five are declared in a different order from their numbers: search is 2131820566, query
     * 2131820565, clear 2131820564, submit 2131820567 and voice 2131820568. Anyone sorting or
     * adding here should keep each value on its own field rather than renumbering by position.
     */
    public static final int abc_searchview_description_search = 2131820566;
    public static final int abc_searchview_description_query = 2131820565;
    public static final int abc_searchview_description_clear = 2131820564;
    public static final int abc_searchview_description_submit = 2131820567;
    public static final int abc_searchview_description_voice = 2131820568;


    /**
     * The acc_ labels continue the sequence directly after abc_toolbar_collapse_description's
     * 2131820571, taking 2131820572 through 2131820578.
     */
    public static final int acc_label_card_number = 2131820572;
    public static final int acc_label_card_number_node = 2131820573;
    public static final int acc_label_cvc_node = 2131820574;
    public static final int acc_label_expiry_date = 2131820575;
    public static final int acc_label_expiry_date_node = 2131820576;
    public static final int acc_label_zip = 2131820577;
    public static final int acc_label_zip_short = 2131820578;
    /**
     * The numbers jump from 2131820578 to 2131820620 here. Nothing in this class fills the values
     * in between, and since no code here does arithmetic on the ids, the gap has no effect on
     * behaviour.
     */
    public static final int action_credits = 2131820620;
    public static final int add_card = 2131820621;
    public static final int added = 2131820622;
    /**
     * The address_ fields run from 2131820623 to 2131820667 with no gaps. Each label with an
     * _optional twin takes the next number: for example, address_label_city is 2131820634 and
     * address_label_city_optional is 2131820635.
     */
    public static final int address_city_required = 2131820623;
    public static final int address_country_invalid = 2131820624;
    public static final int address_county_required = 2131820625;
    public static final int address_label_address = 2131820626;
    public static final int address_label_address_line1 = 2131820627;
    public static final int address_label_address_line1_optional = 2131820628;
    public static final int address_label_address_line2 = 2131820629;
    public static final int address_label_address_line2_optional = 2131820630;
    public static final int address_label_address_optional = 2131820631;
    public static final int address_label_apt = 2131820632;
    public static final int address_label_apt_optional = 2131820633;
    public static final int address_label_city = 2131820634;
    public static final int address_label_city_optional = 2131820635;
    public static final int address_label_country = 2131820636;
    public static final int address_label_county = 2131820637;
    public static final int address_label_county_optional = 2131820638;
    public static final int address_label_name = 2131820639;
    public static final int address_label_name_optional = 2131820640;
    public static final int address_label_phone_number = 2131820641;
    public static final int address_label_phone_number_optional = 2131820642;
    public static final int address_label_postal_code = 2131820643;
    public static final int address_label_postal_code_optional = 2131820644;
    public static final int address_label_postcode = 2131820645;
    public static final int address_label_postcode_optional = 2131820646;
    public static final int address_label_province = 2131820647;
    public static final int address_label_province_optional = 2131820648;
    public static final int address_label_region_generic = 2131820649;
    public static final int address_label_region_generic_optional = 2131820650;
    public static final int address_label_state = 2131820651;
    public static final int address_label_state_optional = 2131820652;
    public static final int address_label_zip_code = 2131820653;
    public static final int address_label_zip_code_optional = 2131820654;
    public static final int address_label_zip_postal_code = 2131820655;
    public static final int address_label_zip_postal_code_optional = 2131820656;
    public static final int address_name_required = 2131820657;
    public static final int address_phone_number_required = 2131820658;
    public static final int address_postal_code_invalid = 2131820659;
    public static final int address_postcode_invalid = 2131820660;
    public static final int address_province_required = 2131820661;
    public static final int address_region_generic_required = 2131820662;
    public static final int address_required = 2131820663;
    public static final int address_shipping_address = 2131820664;
    public static final int address_state_required = 2131820665;
    public static final int address_zip_invalid = 2131820666;
    public static final int address_zip_postal_invalid = 2131820667;
    /**
     * This blank final has no initializer here; it receives 2131820668 in the static block. That
     * value fills the single slot between address_zip_postal_invalid at 2131820667 and
     * appbar_scrolling_view_behavior at 2131820669. Because it is not a constant expression, it
     * cannot appear in a switch case label or an annotation value, unlike its neighbours.
     */
    public static final int app_name;
    public static final int appbar_scrolling_view_behavior = 2131820669;
    /**
     * The becs_ fields take twelve consecutive numbers, 2131820670 to 2131820681. Most entries
     * come in pairs or triples of a field label and its error texts, such as becs_widget_email at
     * 2131820677 with _invalid at 2131820678 and _required at 2131820679.
     */
    public static final int becs_mandate_acceptance = 2131820670;
    public static final int becs_widget_account_number = 2131820671;
    public static final int becs_widget_account_number_incomplete = 2131820672;
    public static final int becs_widget_account_number_required = 2131820673;
    public static final int becs_widget_bsb = 2131820674;
    public static final int becs_widget_bsb_incomplete = 2131820675;
    public static final int becs_widget_bsb_invalid = 2131820676;
    public static final int becs_widget_email = 2131820677;
    public static final int becs_widget_email_invalid = 2131820678;
    public static final int becs_widget_email_required = 2131820679;
    public static final int becs_widget_name = 2131820680;
    public static final int becs_widget_name_required = 2131820681;
    public static final int bottom_sheet_behavior = 2131820682;
    /**
     * The bt_ block holds 65 consecutive values, 2131820683 through 2131820747, one per line down
     * to bt_year. The numbers follow the alphabetical order of the names here, so a new entry
     * inserted mid-block cannot take a free number within the run.
     */
    public static final int bt_add_card = 2131820683;
    public static final int bt_cancel = 2131820684;
    public static final int bt_card_details = 2131820685;
    public static final int bt_card_not_accepted = 2131820686;
    public static final int bt_card_number_invalid = 2131820687;
    public static final int bt_card_number_required = 2131820688;
    public static final int bt_cardholder_name_required = 2131820689;
    public static final int bt_cid = 2131820690;
    public static final int bt_confirm = 2131820691;
    public static final int bt_confirm_enrollment = 2131820692;
    public static final int bt_country_code_invalid = 2131820693;
    public static final int bt_country_code_required = 2131820694;
    public static final int bt_cvc = 2131820695;
    public static final int bt_cvn = 2131820696;
    public static final int bt_cvv = 2131820697;
    public static final int bt_cvv_invalid = 2131820698;
    public static final int bt_cvv_required = 2131820699;
    public static final int bt_delete = 2131820700;
    public static final int bt_delete_confirmation_description = 2131820701;
    public static final int bt_delete_confirmation_title = 2131820702;
    public static final int bt_descriptor_amex = 2131820703;
    public static final int bt_descriptor_diners = 2131820704;
    public static final int bt_descriptor_discover = 2131820705;
    public static final int bt_descriptor_google_pay = 2131820706;
    public static final int bt_descriptor_hiper = 2131820707;
    public static final int bt_descriptor_hipercard = 2131820708;
    public static final int bt_descriptor_jcb = 2131820709;
    public static final int bt_descriptor_maestro = 2131820710;
    public static final int bt_descriptor_mastercard = 2131820711;
    public static final int bt_descriptor_pay_with_venmo = 2131820712;
    public static final int bt_descriptor_paypal = 2131820713;
    public static final int bt_descriptor_unionpay = 2131820714;
    public static final int bt_descriptor_unknown = 2131820715;
    public static final int bt_descriptor_visa = 2131820716;
    public static final int bt_done = 2131820717;
    public static final int bt_edit = 2131820718;
    public static final int bt_expiration_invalid = 2131820719;
    public static final int bt_expiration_required = 2131820720;
    public static final int bt_form_hint_card_number = 2131820721;
    public static final int bt_form_hint_cardholder_name = 2131820722;
    public static final int bt_form_hint_country_code = 2131820723;
    public static final int bt_form_hint_cvv = 2131820724;
    public static final int bt_form_hint_expiration = 2131820725;
    public static final int bt_form_hint_mobile_number = 2131820726;
    public static final int bt_form_hint_postal_code = 2131820727;
    public static final int bt_mobile_number_invalid = 2131820728;
    public static final int bt_mobile_number_required = 2131820729;
    public static final int bt_month = 2131820730;
    public static final int bt_next = 2131820731;
    public static final int bt_other = 2131820732;
    public static final int bt_postal_code_invalid = 2131820733;
    public static final int bt_postal_code_required = 2131820734;
    public static final int bt_recent = 2131820735;
    public static final int bt_save_card_checkbox_name = 2131820736;
    public static final int bt_scan_with_card_io = 2131820737;
    public static final int bt_select_payment_method = 2131820738;
    public static final int bt_sms_code = 2131820739;
    public static final int bt_sms_code_required = 2131820740;
    public static final int bt_sms_code_sent_to = 2131820741;
    public static final int bt_unionpay_mobile_number_explanation = 2131820742;
    public static final int bt_unionpay_sms_code_invalid = 2131820743;
    public static final int bt_use_a_different_phone_number = 2131820744;
    public static final int bt_vault_manager_delete_failure = 2131820745;
    public static final int bt_vault_manager_title = 2131820746;
    public static final int bt_year = 2131820747;
    public static final int cancel = 2131820748;
    public static final int card_ending_in = 2131820749;
    public static final int card_network = 2131820750;
    public static final int card_number_hint = 2131820751;
    public static final int challInfoText = 2131820752;
    public static final int character_counter_content_description = 2131820753;
    public static final int character_counter_overflowed_content_description = 2131820754;
    public static final int character_counter_pattern = 2131820755;
    public static final int chip_text = 2131820756;
    public static final int clear_text_end_icon_content_description = 2131820757;
    public static final int close = 2131820758;
    public static final int code = 2131820759;
    /**
     * The common_ entries run without gaps from 2131820760 to 2131820777, and the next value,
     * 2131820778, belongs to the blank connector_fileDownloadError below.
     */
    public static final int common_google_play_services_enable_button = 2131820760;
    public static final int common_google_play_services_enable_text = 2131820761;
    public static final int common_google_play_services_enable_title = 2131820762;
    public static final int common_google_play_services_install_button = 2131820763;
    public static final int common_google_play_services_install_text = 2131820764;
    public static final int common_google_play_services_install_title = 2131820765;
    public static final int common_google_play_services_notification_channel_name = 2131820766;
    public static final int common_google_play_services_notification_ticker = 2131820767;
    public static final int common_google_play_services_unknown_issue = 2131820768;
    public static final int common_google_play_services_unsupported_text = 2131820769;
    public static final int common_google_play_services_update_button = 2131820770;
    public static final int common_google_play_services_update_text = 2131820771;
    public static final int common_google_play_services_update_title = 2131820772;
    public static final int common_google_play_services_updating_text = 2131820773;
    public static final int common_google_play_services_wear_update_text = 2131820774;
    public static final int common_open_on_phone = 2131820775;
    public static final int common_signin_button_text = 2131820776;
    public static final int common_signin_button_text_long = 2131820777;
    /**
     * This connector_ group mixes the two forms. Only connector_noConnection, at 2131820779, has
     * an inline value; the other four get 2131820778, 2131820780, 2131820781 and 2131820782 in the
     * static block. A caller compiled against noConnection may hold a copy of its number, while
     * the blank ones are always read from this class at run time.
     */
    public static final int connector_fileDownloadError;
    public static final int connector_noConnection = 2131820779;
    public static final int connector_noJson;
    public static final int connector_notInitialized;
    public static final int connector_requestError;
    /**
     * continueText holds 2131820784, and 2131820783 appears nowhere in this class. The next field,
     * credits_contact, jumps to 2131821014.
     */
    public static final int continueText = 2131820784;
    public static final int credits_contact = 2131821014;
    public static final int credits_form_back = 2131821015;
    public static final int credits_form_close = 2131821016;
    public static final int credits_form_confirmation = 2131821017;
    public static final int credits_form_email = 2131821018;
    /**
     * These three blank fields receive 2131821019, 2131821020 and 2131821021 at initialization.
     * Those numbers fall between credits_form_email at 2131821018 and credits_form_intro at
     * 2131821022.
     */
    public static final int credits_form_enterMessage;
    public static final int credits_form_enterSubject;
    public static final int credits_form_enterValidEmail;
    public static final int credits_form_intro = 2131821022;
    public static final int credits_form_message = 2131821023;
    public static final int credits_form_name = 2131821024;
    public static final int credits_form_phone = 2131821025;
    public static final int credits_form_subject = 2131821026;
    public static final int credits_form_submit = 2131821027;
    /**
     * Assigned 2131821028 in the static block, between credits_form_submit at 2131821027 and
     * credits_intro at 2131821029.
     */
    public static final int credits_form_submitting;
    public static final int credits_intro = 2131821029;
    public static final int credits_visit = 2131821030;
    public static final int cvc_amex_hint = 2131821031;
    public static final int cvc_multiline_helper = 2131821032;
    public static final int cvc_multiline_helper_amex = 2131821033;
    public static final int cvc_number_hint = 2131821034;
    public static final int delete_payment_method = 2131821036;
    public static final int delete_payment_method_prompt_title = 2131821037;
    /**
     * Gets 2131821038 at initialization, one above delete_payment_method_prompt_title at
     * 2131821037. The next dialog_ field shown, dialog_install_play_services, is 2131821045.
     */
    public static final int dialog_checkPermissions;
    public static final int dialog_install_play_services = 2131821045;
    /**
     * In this dialog_ run, only the two openLink entries for email and phone have inline values,
     * 2131821055 and 2131821056. The rest are set in the static block, from 2131821054 for
     * dialog_noTempPhotoFile to 2131821065 for dialog_takePhoto; 2131821058 and 2131821062 do not
     * appear.
     */
    public static final int dialog_noTempPhotoFile;
    public static final int dialog_openLink_email = 2131821055;
    public static final int dialog_openLink_phone = 2131821056;
    public static final int dialog_openLink_web;
    public static final int dialog_photoConvert;
    public static final int dialog_photoConvertError;
    public static final int dialog_pickPhoto;
    public static final int dialog_removePhoto;
    public static final int dialog_takeOrPickPhoto;
    public static final int dialog_takePhoto;
    public static final int error_icon_content_description = 2131821068;
    public static final int expiry_date_hint = 2131821072;
    public static final int expiry_label_short = 2131821073;
    public static final int exposed_dropdown_menu_content_description = 2131821074;
    public static final int fab_transformation_scrim_behavior = 2131821075;
    public static final int fab_transformation_sheet_behavior = 2131821076;
    /**
     * The three format_ ids are consecutive, 2131821079 to 2131821081. Each holds only an
     * identifier number, and no formatting happens in this class.
     */
    public static final int format_date = 2131821079;
    public static final int format_datetime = 2131821080;
    public static final int format_time = 2131821081;
    public static final int fpx_bank_offline = 2131821082;
    public static final int google_pay = 2131821088;
    public static final int hide_bottom_view_on_scroll_behavior = 2131821092;
    public static final int icon_content_description = 2131821093;
    public static final int invalid_card_number = 2131821094;
    public static final int invalid_cvc = 2131821095;
    public static final int invalid_expiry_month = 2131821096;
    public static final int invalid_expiry_year = 2131821097;
    public static final int invalid_shipping_information = 2131821098;
    public static final int invalid_zip = 2131821099;
    public static final int issuer_image = 2131821100;
    public static final int item_view_role_description = 2131821101;
    /**
     * Of the label_ fields, only label_delete (2131821107) and label_submit (2131821121) are
     * inline. The blank ones are label_cancel 2131821104, label_no 2131821114, label_ok 2131821116
     * and label_yes 2131821122, assigned in that order in the static block.
     */
    public static final int label_cancel;
    public static final int label_delete = 2131821107;
    public static final int label_no;
    public static final int label_ok;
    public static final int label_submit = 2131821121;
    public static final int label_yes;
    public static final int learn_more_about_auth = 2131821123;
    public static final int material_slider_range_end = 2131821126;
    public static final int material_slider_range_start = 2131821127;
    /**
     * The mtrl_ fields fill 2131821178 through 2131821212 continuously. The slider entries just
     * above stop at 2131821127, so the numbers in between are not used in this class.
     */
    public static final int mtrl_badge_numberless_content_description = 2131821178;
    public static final int mtrl_chip_close_icon_content_description = 2131821179;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131821180;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131821181;
    public static final int mtrl_picker_a11y_next_month = 2131821182;
    public static final int mtrl_picker_a11y_prev_month = 2131821183;
    public static final int mtrl_picker_announce_current_selection = 2131821184;
    public static final int mtrl_picker_cancel = 2131821185;
    public static final int mtrl_picker_confirm = 2131821186;
    public static final int mtrl_picker_date_header_selected = 2131821187;
    public static final int mtrl_picker_date_header_title = 2131821188;
    public static final int mtrl_picker_date_header_unselected = 2131821189;
    public static final int mtrl_picker_day_of_week_column_header = 2131821190;
    public static final int mtrl_picker_invalid_format = 2131821191;
    public static final int mtrl_picker_invalid_format_example = 2131821192;
    public static final int mtrl_picker_invalid_format_use = 2131821193;
    public static final int mtrl_picker_invalid_range = 2131821194;
    public static final int mtrl_picker_navigate_to_year_description = 2131821195;
    public static final int mtrl_picker_out_of_range = 2131821196;
    public static final int mtrl_picker_range_header_only_end_selected = 2131821197;
    public static final int mtrl_picker_range_header_only_start_selected = 2131821198;
    public static final int mtrl_picker_range_header_selected = 2131821199;
    public static final int mtrl_picker_range_header_title = 2131821200;
    public static final int mtrl_picker_range_header_unselected = 2131821201;
    public static final int mtrl_picker_save = 2131821202;
    public static final int mtrl_picker_text_input_date_hint = 2131821203;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131821204;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131821205;
    public static final int mtrl_picker_text_input_day_abbr = 2131821206;
    public static final int mtrl_picker_text_input_month_abbr = 2131821207;
    public static final int mtrl_picker_text_input_year_abbr = 2131821208;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131821209;
    public static final int mtrl_picker_toggle_to_day_selection = 2131821210;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131821211;
    public static final int mtrl_picker_toggle_to_year_selection = 2131821212;
    public static final int need_some_help = 2131821213;
    public static final int next = 2131821214;
    public static final int no_payment_methods = 2131821215;
    /**
     * After no_payment_methods at 2131821215, the sequence resumes at 2131821347. From there on,
     * every value is inline.
     */
    public static final int password_toggle_content_description = 2131821347;
    public static final int path_password_eye = 2131821348;
    public static final int path_password_eye_mask_strike_through = 2131821349;
    public static final int path_password_eye_mask_visible = 2131821350;
    public static final int path_password_strike_through = 2131821351;
    public static final int payment_method_add_new_card = 2131821352;
    public static final int payment_method_add_new_fpx = 2131821353;
    public static final int payment_security = 2131821354;
    public static final int paymentsheet_payment_method_item_card_number = 2131821355;
    public static final int price_free = 2131821360;
    public static final int processing = 2131821363;
    public static final int ps_image = 2131821462;
    public static final int removed = 2131821463;
    public static final int resend_code = 2131821464;
    public static final int search_menu_title = 2131821465;
    public static final int secure_checkout = 2131821466;
    public static final int secured_checkout = 2131821467;
    public static final int singe_select_challenge_info = 2131821468;
    public static final int ss_challengeinfo_lable = 2131821470;
    public static final int status_bar_notification_info_overflow = 2131821471;
    /**
     * The 25 fields from this line through the save-this-card entry take 2131821472 to 2131821496,
     * one per line with no gaps. A change to one number here shifts nothing else, because each
     * value is written out on its own line.
     */
    public static final int stripe_3ds2_brand_amex = 2131821472;
    public static final int stripe_3ds2_brand_discover = 2131821473;
    public static final int stripe_3ds2_brand_mastercard = 2131821474;
    public static final int stripe_3ds2_brand_visa = 2131821475;
    public static final int stripe_3ds2_bzv_issuer_image_description = 2131821476;
    public static final int stripe_3ds2_bzv_payment_system_image_description = 2131821477;
    public static final int stripe_3ds2_czv_whitelist_no_label = 2131821478;
    public static final int stripe_3ds2_czv_whitelist_yes_label = 2131821479;
    public static final int stripe_3ds2_hzv_cancel_label = 2131821480;
    public static final int stripe_3ds2_hzv_header_label = 2131821481;
    public static final int stripe_3ds2_processing = 2131821482;
    public static final int stripe_expiration_date_allowlist = 2131821483;
    public static final int stripe_failure_reason_authentication = 2131821484;
    public static final int stripe_failure_reason_timed_out = 2131821485;
    public static final int stripe_paymentsheet_add_button_label = 2131821486;
    public static final int stripe_paymentsheet_add_payment_method_button = 2131821487;
    public static final int stripe_paymentsheet_add_payment_method_card_information = 2131821488;
    public static final int stripe_paymentsheet_add_payment_method_country_or_region = 2131821489;
    public static final int stripe_paymentsheet_add_payment_method_title = 2131821490;
    public static final int stripe_paymentsheet_back = 2131821491;
    public static final int stripe_paymentsheet_close = 2131821492;
    public static final int stripe_paymentsheet_pay_button_amount = 2131821493;
    public static final int stripe_paymentsheet_pay_button_processing = 2131821494;
    public static final int stripe_paymentsheet_pay_using = 2131821495;
    public static final int stripe_paymentsheet_save_this_card = 2131821496;
    public static final int textview = 2131821497;
    public static final int title_add_a_card = 2131821498;
    public static final int title_add_an_address = 2131821499;
    public static final int title_bank_account = 2131821500;
    public static final int title_payment_method = 2131821501;
    public static final int title_select_shipping_method = 2131821502;
    public static final int toolbar_title = 2131821503;
    /**
     * verify resumes at 2131821523 after toolbar_title's 2131821503, leaving that range unused in
     * this class.
     */
    public static final int verify = 2131821523;
    public static final int verify_by_phone = 2131821524;
    public static final int wallet_buy_button_place_holder = 2131821525;
    /**
     * zip_helper holds 2131821533, the highest number assigned anywhere in this class.
     */
    public static final int zip_helper = 2131821533;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        // Each blank final must be assigned exactly once before this initializer finishes.
        // Deleting one of these lines, or adding an inline initializer to a field that is also
        // assigned here, stops the class from compiling. Reading any of these fields triggers
        // class initialization the first time, and callers see the number set here without being
        // recompiled.
        app_name = 2131820668;
        connector_fileDownloadError = 2131820778;
        connector_noJson = 2131820780;
        connector_notInitialized = 2131820781;
        connector_requestError = 2131820782;
        credits_form_enterMessage = 2131821019;
        credits_form_enterSubject = 2131821020;
        credits_form_enterValidEmail = 2131821021;
        credits_form_submitting = 2131821028;
        // The dialog_ assignments follow their declaration order: checkPermissions gets
        // 2131821038, then 2131821054 for noTempPhotoFile, and so on up to takePhoto's 2131821065.
        dialog_checkPermissions = 2131821038;
        dialog_noTempPhotoFile = 2131821054;
        dialog_openLink_web = 2131821057;
        dialog_photoConvert = 2131821059;
        dialog_photoConvertError = 2131821060;
        dialog_pickPhoto = 2131821061;
        dialog_removePhoto = 2131821063;
        dialog_takeOrPickPhoto = 2131821064;
        dialog_takePhoto = 2131821065;
        // The label_ blanks get their values last. The order of assignments inside this block does
        // not matter, since no assignment reads another field.
        label_cancel = 2131821104;
        label_no = 2131821114;
        label_ok = 2131821116;
        label_yes = 2131821122;
    }
}
