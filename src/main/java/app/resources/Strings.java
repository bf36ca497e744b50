/*
 * Maps string names to int identifiers, split like the other tables between inline compile-time
 * constants and blank finals assigned in the static block. Values run from 2131558443 to
 * 2131558509.
 */
package app.resources;

public final class Strings {
    /**
     * Holds the lowest value in the table. The abc_ entries run one apart up to 2131558469, then
     * the numbering jumps to 2131558504 and 2131558509 for the last two fields.
     */
    public static final int abc_action_bar_home_description = 2131558443;
    public static final int abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = 2131558445;
    public static final int abc_action_mode_done = 2131558446;
    public static final int abc_activity_chooser_view_see_all = 2131558447;
    public static final int abc_activitychooserview_choose_application = 2131558448;
    public static final int abc_capital_off = 2131558449;
    public static final int abc_capital_on = 2131558450;
    /**
     * The nine abc_menu_*_shortcut_label fields and abc_prepend_shortcut_label are all blank
     * finals. The static block gives them the consecutive values 2131558451 to 2131558460.
     */
    public static final int abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label;
    public static final int abc_search_hint = 2131558461;
    public static final int abc_searchview_description_clear = 2131558462;
    public static final int abc_searchview_description_query = 2131558463;
    public static final int abc_searchview_description_search;
    public static final int abc_searchview_description_submit = 2131558465;
    public static final int abc_searchview_description_voice = 2131558466;
    public static final int abc_shareactionprovider_share_with = 2131558467;
    public static final int abc_shareactionprovider_share_with_application = 2131558468;
    public static final int abc_toolbar_collapse_description = 2131558469;
    public static final int search_menu_title = 2131558504;
    public static final int status_bar_notification_info_overflow = 2131558509;

    static {
        // Runs once when Strings is first initialized, before any blank final here can be read. It
        // gives abc_searchview_description_search 2131558464, between the inline query
        // (2131558463) and submit (2131558465) entries.
        abc_action_bar_up_description = 2131558444;
        abc_menu_alt_shortcut_label = 2131558451;
        abc_menu_ctrl_shortcut_label = 2131558452;
        abc_menu_delete_shortcut_label = 2131558453;
        abc_menu_enter_shortcut_label = 2131558454;
        abc_menu_function_shortcut_label = 2131558455;
        abc_menu_meta_shortcut_label = 2131558456;
        abc_menu_shift_shortcut_label = 2131558457;
        abc_menu_space_shortcut_label = 2131558458;
        abc_menu_sym_shortcut_label = 2131558459;
        abc_prepend_shortcut_label = 2131558460;
        abc_searchview_description_search = 2131558464;
    }
}
