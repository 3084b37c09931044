package com.quatalor.browsersdk;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int com_mixpanel_android_fade_in=0x7f050013;
        public static final int com_mixpanel_android_fade_out=0x7f050014;
        public static final int com_mixpanel_android_slide_down=0x7f050015;
        public static final int fade_in=0x7f05001d;
        public static final int fade_in_fade_out=0x7f05001e;
        public static final int from_middle=0x7f050022;
        public static final int pencil_icon_wobble_animation=0x7f05002a;
        public static final int slide_in_left_=0x7f05002e;
        public static final int text_slide_up=0x7f050031;
        public static final int to_middle=0x7f050032;
        public static final int toolbar_slide_up_original=0x7f050033;
    }
    public static final class color {
        public static final int com_quatalor_border_end_color=0x7f0c004e;
        public static final int com_quatalor_browsersdk_primary_color=0x7f0c0056;
        public static final int com_quatalor_browsersdk_secondary_color=0x7f0c0057;
        public static final int com_quatalor_browsersdk_toolbar_line=0x7f0c0058;
        public static final int com_quatalor_button_transparence=0x7f0c005a;
        public static final int com_quatalor_header_grey_background=0x7f0c0063;
        public static final int com_quatalor_toobar_color_transparent=0x7f0c0089;
        public static final int com_quatalor_toolbar_bg_color=0x7f0c008a;
        public static final int com_quatalor_toolbar_bg_selected_color=0x7f0c008b;
        public static final int com_quatalor_toolbar_text_color_1=0x7f0c008c;
        public static final int com_quatalor_toolbar_text_color_2=0x7f0c008d;
        public static final int com_quatalor_transparent_button_white=0x7f0c008e;
        public static final int com_mixpanel_android_selected=0x7f0c0091;
        public static final int toolbar_text_color=0x7f0c0148;
    }
    public static final class drawable {
        public static final int com_quatalor_icon_keyboard_icon_selector=0x7f020091;
        public static final int com_quatalor_icon_keyboard_sdk=0x7f020092;
        public static final int com_quatalor_icon_keyboard_sdk_hit=0x7f020093;
        public static final int com_quatalor_install_button_bg_rounded=0x7f020095;
        public static final int com_quatalor_install_button_bg_rounded_selected=0x7f020096;
        public static final int com_quatalor_install_button_bg_rounded_selector=0x7f020097;
        public static final int com_quatalor_install_fillr_view_bg=0x7f020098;
        public static final int com_quatalor_intro_white_box=0x7f020099;
        public static final int com_quatalor_intro_white_box_selected=0x7f02009a;
        public static final int com_quatalor_intro_white_box_selector=0x7f02009b;
        public static final int com_quatalor_keyboard_arrow_down=0x7f02009c;
        public static final int com_quatalor_keypad_button=0x7f02009d;
        public static final int com_quatalor_keypad_button_pressed=0x7f02009e;
        public static final int com_quatalor_passcode_keypad_button=0x7f0200a2;
        public static final int com_quatalor_toolbar_button_bg=0x7f0200a3;
        public static final int com_quatalor_toolbar_button_bg_selected=0x7f0200a4;
        public static final int com_quatalor_toolbar_button_bg_selector=0x7f0200a5;
        public static final int com_mixpanel_android_arrowleft=0x7f0200a6;
        public static final int com_mixpanel_android_arrowleft_faded=0x7f0200a7;
        public static final int com_mixpanel_android_arrowleft_insets=0x7f0200a8;
        public static final int com_mixpanel_android_arrowleft_states=0x7f0200a9;
        public static final int com_mixpanel_android_arrowright=0x7f0200aa;
        public static final int com_mixpanel_android_arrowright_faded=0x7f0200ab;
        public static final int com_mixpanel_android_arrowright_insets=0x7f0200ac;
        public static final int com_mixpanel_android_arrowright_states=0x7f0200ad;
        public static final int com_mixpanel_android_checkmark=0x7f0200ae;
        public static final int com_mixpanel_android_checkmark_states=0x7f0200af;
        public static final int com_mixpanel_android_choice_first_states=0x7f0200b0;
        public static final int com_mixpanel_android_choice_last_states=0x7f0200b1;
        public static final int com_mixpanel_android_choice_middle_states=0x7f0200b2;
        public static final int com_mixpanel_android_close=0x7f0200b3;
        public static final int com_mixpanel_android_cta_button=0x7f0200b4;
        public static final int com_mixpanel_android_cta_button_highlight=0x7f0200b5;
        public static final int com_mixpanel_android_ic_bell=0x7f0200b6;
        public static final int com_mixpanel_android_ic_clipboard_checkmark=0x7f0200b7;
        public static final int com_mixpanel_android_ic_coin=0x7f0200b8;
        public static final int com_mixpanel_android_ic_flag=0x7f0200b9;
        public static final int com_mixpanel_android_ic_gear=0x7f0200ba;
        public static final int com_mixpanel_android_ic_inbox=0x7f0200bb;
        public static final int com_mixpanel_android_ic_megaphone=0x7f0200bc;
        public static final int com_mixpanel_android_ic_phone=0x7f0200bd;
        public static final int com_mixpanel_android_ic_rocket=0x7f0200be;
        public static final int com_mixpanel_android_ic_sale_tag=0x7f0200bf;
        public static final int com_mixpanel_android_ic_sync=0x7f0200c0;
        public static final int com_mixpanel_android_ic_trophy=0x7f0200c1;
        public static final int com_mixpanel_android_ic_vip=0x7f0200c2;
        public static final int com_mixpanel_android_ic_warning=0x7f0200c3;
        public static final int com_mixpanel_android_logo=0x7f0200c4;
        public static final int com_mixpanel_android_nocolor_list=0x7f0200c5;
        public static final int com_mixpanel_android_rounded_bottom=0x7f0200c6;
        public static final int com_mixpanel_android_rounded_bottom_selected=0x7f0200c7;
        public static final int com_mixpanel_android_rounded_top=0x7f0200c8;
        public static final int com_mixpanel_android_rounded_top_selected=0x7f0200c9;
        public static final int com_mixpanel_android_square=0x7f0200ca;
        public static final int com_mixpanel_android_square_dropshadow=0x7f0200cb;
        public static final int com_mixpanel_android_square_nodropshadow=0x7f0200cc;
        public static final int com_mixpanel_android_square_selected=0x7f0200cd;
        public static final int com_mixpanel_android_text_answer_border=0x7f0200ce;
        public static final int icon_fillr_toolbar=0x7f020160;
    }
    public static final class id {
        public static final int com_mixpanel_android_activity_survey_id=0x7f0f0155;
        public static final int com_mixpanel_android_button_exit=0x7f0f015a;
        public static final int com_mixpanel_android_button_exit_wrapper=0x7f0f014f;
        public static final int com_mixpanel_android_button_next=0x7f0f0158;
        public static final int com_mixpanel_android_button_previous=0x7f0f0156;
        public static final int com_mixpanel_android_multiple_choice_answer_text=0x7f0f015b;
        public static final int com_mixpanel_android_notification_bottom_wrapper=0x7f0f0150;
        public static final int com_mixpanel_android_notification_button=0x7f0f0153;
        public static final int com_mixpanel_android_notification_gradient=0x7f0f014e;
        public static final int com_mixpanel_android_notification_image=0x7f0f0154;
        public static final int com_mixpanel_android_notification_subtext=0x7f0f0152;
        public static final int com_mixpanel_android_notification_title=0x7f0f0151;
        public static final int com_mixpanel_android_progress_text=0x7f0f0157;
        public static final int com_mixpanel_android_question_card_holder=0x7f0f0159;
        public static final int dialog_content_text=0x7f0f010f;
        public static final int dialog_title_text=0x7f0f010e;
        public static final int id_btn_no=0x7f0f0111;
        public static final int id_btn_yes=0x7f0f0110;
        public static final int line_seperator=0x7f0f0006;
    }
    public static final class layout {
        public static final int com_quatalor_autofill_toolbar=0x7f04003a;
        public static final int com_quatalor_dialog_fragment_install_fillr=0x7f04003b;
        public static final int com_mixpanel_android_activity_notification_full=0x7f040050;
        public static final int com_mixpanel_android_activity_notification_mini=0x7f040051;
        public static final int com_mixpanel_android_activity_survey=0x7f040052;
        public static final int com_mixpanel_android_first_choice_answer=0x7f040053;
        public static final int com_mixpanel_android_last_choice_answer=0x7f040054;
        public static final int com_mixpanel_android_middle_choice_answer=0x7f040055;
        public static final int com_mixpanel_android_question_card=0x7f040056;
    }
    public static final class string {
        public static final int app_name=0x7f080051;
        public static final int com_mixpanel_android_close=0x7f0801c3;
        public static final int com_mixpanel_android_done=0x7f0801c4;
        public static final int com_mixpanel_android_exit=0x7f0801c5;
        public static final int com_mixpanel_android_logo=0x7f0801c6;
        public static final int com_mixpanel_android_next=0x7f0801c7;
        public static final int com_mixpanel_android_no_thanks=0x7f0801c8;
        public static final int com_mixpanel_android_notification_image=0x7f0801c9;
        public static final int com_mixpanel_android_previous=0x7f0801ca;
        public static final int com_mixpanel_android_sure=0x7f0801cb;
        public static final int com_mixpanel_android_survey_prompt_dialog_message=0x7f0801cc;
        public static final int com_mixpanel_android_survey_prompt_dialog_title=0x7f0801cd;
        public static final int fillr_fill_tool_bar_text=0x7f08026b;
        public static final int install_fillr_bar_bspec=0x7f08027a;
        public static final int install_fillr_button_no=0x7f080128;
        public static final int install_fillr_button_yes=0x7f080129;
        public static final int install_fillr_button_yes_bspec=0x7f08027b;
        public static final int install_fillr_content=0x7f08012a;
        public static final int install_fillr_title=0x7f08012b;
        public static final int install_fillr_title_bspec=0x7f08027c;
        public static final int install_fillr_tool_bar_text=0x7f08027d;
        public static final int use_secure_fillr_tool_bar_text=0x7f080152;
    }
    public static final class style {
        public static final int com_quatalor_activity_theme=0x7f0b0021;
        public static final int com_mixpanel_android_SurveyActivityAnimation=0x7f0b01ba;
        public static final int com_mixpanel_android_SurveyActivityTheme=0x7f0b0022;
        public static final int f_image_logo=0x7f0b01bc;
        public static final int transparent_dialog=0x7f0b00a2;
    }
}
