/*
 * Maps drawable names to fixed int identifiers, each held in a public static final field that
 * other code reads by name. Some fields get their value in the declaration and the rest are blank
 * finals filled in by the static initializer at the end of the class. The two groups interleave in
 * declaration order but share one ascending run of numbers. The class holds no mutable state and
 * defines no methods. Its only work is that one-time initializer, which the JVM runs before any
 * blank-final field can be read.
 */
package app.resources;

/**
 * Declared final so no subclass can add or shadow fields. Every member is a static int, so callers
 * use the class only as a namespace and never need an instance.
 */
public final class Drawables {
    /**
     * Blank final with no initializer here; Java requires it to be assigned exactly once, which
     * happens in the static block below. Its value is not a constant expression at the
     * declaration, so reading it from another class is a real field access that triggers
     * initialization of Drawables. For the same reason it cannot serve as a case label in a switch
     * statement.
     */
    public static final int abc_ab_share_pack_mtrl_alpha;
    /**
     * Initialized with a literal, so this is a compile-time constant. The compiler copies
     * 2131099649 into any class that reads it, and changing the number here has no effect on such
     * callers until they are recompiled too. Unlike the blank finals around it, it may appear as a
     * switch case label.
     */
    public static final int abc_action_bar_item_background_material = 2131099649;
    public static final int abc_btn_borderless_material;
    public static final int abc_btn_check_material;
    public static final int abc_btn_check_material_anim;
    /**
     * Values follow declaration order one apart across both groups; for example,
     * abc_btn_check_material_anim gets 2131099652 in the static block and this field gets
     * 2131099653. Nothing in the class checks for duplicates, so any new entry must take a number
     * not already used here.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131099653;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131099654;
    public static final int abc_btn_colored_material;
    public static final int abc_btn_default_mtrl_shape;
    public static final int abc_btn_radio_material;
    public static final int abc_btn_radio_material_anim;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131099659;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131099660;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131099661;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131099662;
    public static final int abc_cab_background_internal_bg;
    public static final int abc_cab_background_top_material;
    public static final int abc_cab_background_top_mtrl_alpha;
    public static final int abc_control_background_material = 2131099666;
    public static final int abc_dialog_material_background;
    public static final int abc_edit_text_material;
    public static final int abc_ic_ab_back_material = 2131099669;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131099670;
    public static final int abc_ic_clear_material = 2131099671;
    public static final int abc_ic_commit_search_api_mtrl_alpha;
    public static final int abc_ic_go_search_api_material = 2131099673;
    public static final int abc_ic_menu_copy_mtrl_am_alpha;
    public static final int abc_ic_menu_cut_mtrl_alpha;
    public static final int abc_ic_menu_overflow_material = 2131099676;
    public static final int abc_ic_menu_paste_mtrl_am_alpha;
    public static final int abc_ic_menu_selectall_mtrl_alpha;
    public static final int abc_ic_menu_share_mtrl_alpha;
    public static final int abc_ic_search_api_material = 2131099680;
    public static final int abc_ic_star_black_16dp = 2131099681;
    public static final int abc_ic_star_black_36dp = 2131099682;
    public static final int abc_ic_star_black_48dp = 2131099683;
    public static final int abc_ic_star_half_black_16dp = 2131099684;
    public static final int abc_ic_star_half_black_36dp = 2131099685;
    public static final int abc_ic_star_half_black_48dp = 2131099686;
    public static final int abc_ic_voice_search_api_material = 2131099687;
    public static final int abc_item_background_holo_dark = 2131099688;
    public static final int abc_item_background_holo_light = 2131099689;
    public static final int abc_list_divider_material = 2131099690;
    public static final int abc_list_divider_mtrl_alpha;
    public static final int abc_list_focused_holo = 2131099692;
    public static final int abc_list_longpressed_holo = 2131099693;
    public static final int abc_list_pressed_holo_dark = 2131099694;
    public static final int abc_list_pressed_holo_light = 2131099695;
    public static final int abc_list_selector_background_transition_holo_dark = 2131099696;
    public static final int abc_list_selector_background_transition_holo_light = 2131099697;
    public static final int abc_list_selector_disabled_holo_dark = 2131099698;
    public static final int abc_list_selector_disabled_holo_light = 2131099699;
    public static final int abc_list_selector_holo_dark = 2131099700;
    public static final int abc_list_selector_holo_light = 2131099701;
    public static final int abc_menu_hardkey_panel_mtrl_mult;
    public static final int abc_popup_background_mtrl_mult;
    public static final int abc_ratingbar_indicator_material;
    public static final int abc_ratingbar_material;
    public static final int abc_ratingbar_small_material;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131099707;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131099708;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131099709;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131099710;
    public static final int abc_scrubber_track_mtrl_alpha = 2131099711;
    public static final int abc_seekbar_thumb_material;
    public static final int abc_seekbar_tick_mark_material;
    public static final int abc_seekbar_track_material;
    public static final int abc_spinner_mtrl_am_alpha;
    public static final int abc_spinner_textfield_background_material;
    public static final int abc_switch_thumb_material;
    public static final int abc_switch_track_mtrl_alpha;
    public static final int abc_tab_indicator_material;
    public static final int abc_tab_indicator_mtrl_alpha = 2131099720;
    public static final int abc_text_cursor_material;
    public static final int abc_text_select_handle_left_mtrl_dark;
    public static final int abc_text_select_handle_left_mtrl_light;
    public static final int abc_text_select_handle_middle_mtrl_dark;
    public static final int abc_text_select_handle_middle_mtrl_light;
    public static final int abc_text_select_handle_right_mtrl_dark;
    public static final int abc_text_select_handle_right_mtrl_light;
    public static final int abc_textfield_activated_mtrl_alpha;
    public static final int abc_textfield_default_mtrl_alpha;
    public static final int abc_textfield_search_activated_mtrl_alpha;
    public static final int abc_textfield_search_default_mtrl_alpha;
    public static final int abc_textfield_search_material;
    public static final int abc_vector_test = 2131099733;
    /**
     * Jumps from 2131099733 to 2131099745, so 2131099734 through 2131099744 are unused in this
     * class. The btn_ entries then run unbroken to 2131099752.
     */
    public static final int btn_checkbox_checked_mtrl = 2131099745;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131099746;
    public static final int btn_checkbox_unchecked_mtrl = 2131099747;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131099748;
    public static final int btn_radio_off_mtrl = 2131099749;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131099750;
    public static final int btn_radio_on_mtrl = 2131099751;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131099752;
    /**
     * Another gap: the notification entries start at 2131099937, well past the 2131099752 of the
     * last btn_ entry, and run one apart to 2131099948.
     */
    public static final int notification_action_background = 2131099937;
    public static final int notification_bg = 2131099938;
    public static final int notification_bg_low = 2131099939;
    public static final int notification_bg_low_normal = 2131099940;
    public static final int notification_bg_low_pressed = 2131099941;
    public static final int notification_bg_normal = 2131099942;
    public static final int notification_bg_normal_pressed = 2131099943;
    public static final int notification_icon_background = 2131099944;
    public static final int notification_template_icon_bg = 2131099945;
    public static final int notification_template_icon_low_bg = 2131099946;
    public static final int notification_tile_bg = 2131099947;
    public static final int notify_panel_notification_icon_bg = 2131099948;
    /**
     * The two tooltip frames, 2131099963 and 2131099964, hold the highest values here. Every
     * drawable identifier therefore lies between 2131099648 and 2131099964, a range that overlaps
     * neither the layout nor the string identifiers.
     */
    public static final int tooltip_frame_dark = 2131099963;
    public static final int tooltip_frame_light = 2131099964;

    static {
        // Runs once, when the class is first initialized, and each assignment fills one blank
        // final declared above. The compiler rejects the class if any blank final is left
        // unassigned or assigned twice. The order inside the block follows the declaration order,
        // so the shared numbering stays easy to check; for example, 2131099648 here precedes the
        // inline 2131099649.
        abc_ab_share_pack_mtrl_alpha = 2131099648;
        abc_btn_borderless_material = 2131099650;
        abc_btn_check_material = 2131099651;
        abc_btn_check_material_anim = 2131099652;
        abc_btn_colored_material = 2131099655;
        abc_btn_default_mtrl_shape = 2131099656;
        abc_btn_radio_material = 2131099657;
        abc_btn_radio_material_anim = 2131099658;
        abc_cab_background_internal_bg = 2131099663;
        abc_cab_background_top_material = 2131099664;
        abc_cab_background_top_mtrl_alpha = 2131099665;
        abc_dialog_material_background = 2131099667;
        abc_edit_text_material = 2131099668;
        // Fills the slot between the inline abc_ic_clear_material (2131099671) and
        // abc_ic_go_search_api_material (2131099673).
        abc_ic_commit_search_api_mtrl_alpha = 2131099672;
        abc_ic_menu_copy_mtrl_am_alpha = 2131099674;
        abc_ic_menu_cut_mtrl_alpha = 2131099675;
        abc_ic_menu_paste_mtrl_am_alpha = 2131099677;
        abc_ic_menu_selectall_mtrl_alpha = 2131099678;
        abc_ic_menu_share_mtrl_alpha = 2131099679;
        abc_list_divider_mtrl_alpha = 2131099691;
        abc_menu_hardkey_panel_mtrl_mult = 2131099702;
        abc_popup_background_mtrl_mult = 2131099703;
        abc_ratingbar_indicator_material = 2131099704;
        abc_ratingbar_material = 2131099705;
        abc_ratingbar_small_material = 2131099706;
        // The three seekbar entries take 2131099712 to 2131099714, directly after the inline
        // abc_scrubber_track_mtrl_alpha at 2131099711.
        abc_seekbar_thumb_material = 2131099712;
        abc_seekbar_tick_mark_material = 2131099713;
        abc_seekbar_track_material = 2131099714;
        abc_spinner_mtrl_am_alpha = 2131099715;
        abc_spinner_textfield_background_material = 2131099716;
        abc_switch_thumb_material = 2131099717;
        abc_switch_track_mtrl_alpha = 2131099718;
        abc_tab_indicator_material = 2131099719;
        abc_text_cursor_material = 2131099721;
        abc_text_select_handle_left_mtrl_dark = 2131099722;
        abc_text_select_handle_left_mtrl_light = 2131099723;
        abc_text_select_handle_middle_mtrl_dark = 2131099724;
        abc_text_select_handle_middle_mtrl_light = 2131099725;
        abc_text_select_handle_right_mtrl_dark = 2131099726;
        abc_text_select_handle_right_mtrl_light = 2131099727;
        abc_textfield_activated_mtrl_alpha = 2131099728;
        abc_textfield_default_mtrl_alpha = 2131099729;
        abc_textfield_search_activated_mtrl_alpha = 2131099730;
        abc_textfield_search_default_mtrl_alpha = 2131099731;
        // Last assignment in the block; 2131099732 sits just below the inline abc_vector_test at
        // 2131099733, closing the first run without a gap.
        abc_textfield_search_material = 2131099732;
    }
}
