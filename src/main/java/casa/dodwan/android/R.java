package casa.dodwan.android;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int inputType=0x7f010002;
        public static final int key=0x7f010001;
        public static final int service=0x7f010000;
    }
    public static final class raw {
        public static final int dodwan=0x7f050000;
        public static final int easyfish=0x7f050001;
        public static final int fishwan=0x7f050002;
        public static final int ifconfig=0x7f050003;
        public static final int iwconfig=0x7f050004;
        public static final int mailwan=0x7f050005;
        public static final int netconf=0x7f050006;
    }
    public static final class drawable {
        public static final int btn_play=0x7f020000;
        public static final int btn_play_disabled=0x7f020001;
        public static final int btn_play_enabled=0x7f020002;
        public static final int btn_record=0x7f020003;
        public static final int btn_record_disabled=0x7f020004;
        public static final int btn_record_enabled=0x7f020005;
        public static final int btn_stop=0x7f020006;
        public static final int btn_stop_disabled=0x7f020007;
        public static final int btn_stop_enabled=0x7f020008;
        public static final int contact_picture=0x7f020009;
        public static final int group_off=0x7f02000a;
        public static final int group_on=0x7f02000b;
        public static final int group_star_off=0x7f02000c;
        public static final int group_star_on=0x7f02000d;
        public static final int ic_about=0x7f02000e;
        public static final int ic_app_dodwan=0x7f02000f;
        public static final int ic_btn_search=0x7f020010;
        public static final int ic_checked=0x7f020011;
        public static final int ic_close=0x7f020012;
        public static final int ic_contacts=0x7f020013;
        public static final int ic_friend=0x7f020014;
        public static final int ic_help=0x7f020015;
        public static final int ic_list_lock_text_entry=0x7f020016;
        public static final int ic_list_text_entry=0x7f020017;
        public static final int ic_list_voice_entry=0x7f020018;
        public static final int ic_menu_add=0x7f020019;
        public static final int ic_menu_allfriends=0x7f02001a;
        public static final int ic_menu_blocked_user=0x7f02001b;
        public static final int ic_menu_browse_files=0x7f02001c;
        public static final int ic_menu_browse_texts=0x7f02001d;
        public static final int ic_menu_cc=0x7f02001e;
        public static final int ic_menu_clear_playlist=0x7f02001f;
        public static final int ic_menu_clear_selection=0x7f020020;
        public static final int ic_menu_contacts=0x7f020021;
        public static final int ic_menu_delete=0x7f020022;
        public static final int ic_menu_edit=0x7f020023;
        public static final int ic_menu_export=0x7f020024;
        public static final int ic_menu_folder=0x7f020025;
        public static final int ic_menu_forget=0x7f020026;
        public static final int ic_menu_hide=0x7f020027;
        public static final int ic_menu_import=0x7f020028;
        public static final int ic_menu_invite=0x7f020029;
        public static final int ic_menu_login=0x7f02002a;
        public static final int ic_menu_manage=0x7f02002b;
        public static final int ic_menu_refresh=0x7f02002c;
        public static final int ic_menu_select=0x7f02002d;
        public static final int ic_menu_show=0x7f02002e;
        public static final int ic_partial_secure=0x7f02002f;
        public static final int ic_reload=0x7f020030;
        public static final int ic_secure=0x7f020031;
        public static final int ic_settings=0x7f020032;
        public static final int ic_settings_bluetooth_white_36dp=0x7f020033;
        public static final int ic_stat_dodwan_off=0x7f020034;
        public static final int ic_stat_dodwan_on=0x7f020035;
        public static final int ic_stat_file_received=0x7f020036;
        public static final int ic_tab_files=0x7f020037;
        public static final int ic_tab_files_selected=0x7f020038;
        public static final int ic_tab_files_unselected=0x7f020039;
        public static final int ic_tab_messages=0x7f02003a;
        public static final int ic_tab_messages_selected=0x7f02003b;
        public static final int ic_tab_messages_unselected=0x7f02003c;
        public static final int ic_tab_more=0x7f02003d;
        public static final int ic_tab_more_selected=0x7f02003e;
        public static final int ic_tab_more_unselected=0x7f02003f;
        public static final int ic_tab_neighbours=0x7f020040;
        public static final int ic_tab_neighbours_selected=0x7f020041;
        public static final int ic_tab_neighbours_unselected=0x7f020042;
        public static final int ic_wifi=0x7f020043;
        public static final int reload=0x7f020044;
        public static final int setup=0x7f020045;
        public static final int smile_off=0x7f020046;
        public static final int smile_on=0x7f020047;
        public static final int smile_star_off=0x7f020048;
        public static final int smile_star_on=0x7f020049;
        public static final int techno_button_down=0x7f02004a;
        public static final int techno_button_up=0x7f02004b;
        public static final int widget_shape=0x7f02004c;
    }
    public static final class id {
        public static final int OKButton=0x7f08002e;
        public static final int cancelButton=0x7f08002f;
        public static final int checkboxesLinearLayout=0x7f080035;
        public static final int chronometer=0x7f080005;
        public static final int chronometerEnd=0x7f080006;
        public static final int contact_buttons=0x7f080010;
        public static final int contact_fields=0x7f080012;
        public static final int contact_friend=0x7f08000f;
        public static final int contact_image=0x7f08000e;
        public static final int easyfishCancelButton=0x7f08001e;
        public static final int easyfishDest=0x7f080019;
        public static final int easyfishDestButton=0x7f08001a;
        public static final int easyfishPublishButton=0x7f08001d;
        public static final int field_button=0x7f08000c;
        public static final int field_text=0x7f08000d;
        public static final int fromButton=0x7f08002b;
        public static final int groups_add_button=0x7f08001f;
        public static final int groups_buttons=0x7f080020;
        public static final int groups_cancel_button=0x7f080022;
        public static final int groups_ok_button=0x7f080021;
        public static final int input_text=0x7f08001c;
        public static final int liBody=0x7f080049;
        public static final int liCheckBox=0x7f080024;
        public static final int liDate=0x7f08004a;
        public static final int liEasyFishCheckBox=0x7f080018;
        public static final int liEasyFishDate=0x7f080016;
        public static final int liEasyFishFrom=0x7f080014;
        public static final int liEasyFishName=0x7f080013;
        public static final int liEasyFishTo=0x7f080015;
        public static final int liEasyFishType=0x7f080017;
        public static final int liGroupText=0x7f080023;
        public static final int liIcon=0x7f080046;
        public static final int liReceiver=0x7f080048;
        public static final int liSender=0x7f080047;
        public static final int message_text=0x7f08001b;
        public static final int ok_button=0x7f080011;
        public static final int preswan_grid=0x7f080025;
        public static final int preswan_myuid_button=0x7f080028;
        public static final int preswan_myuid_edit_text=0x7f080027;
        public static final int preswan_myuid_label=0x7f080026;
        public static final int resetButton=0x7f08002a;
        public static final int searchText=0x7f08002d;
        public static final int setupItemBaseLayout=0x7f080030;
        public static final int setupItemImage=0x7f080031;
        public static final int setupItemText=0x7f080032;
        public static final int stopButtonCancel=0x7f080039;
        public static final int stopButtonOK=0x7f080038;
        public static final int stopButtonsLinearLayout=0x7f080037;
        public static final int stopCheckBoxClean=0x7f080036;
        public static final int stopLinearLayout1=0x7f080033;
        public static final int stopText=0x7f080034;
        public static final int technoItemBaseLayout=0x7f08003a;
        public static final int technoItemButtonDown=0x7f08003d;
        public static final int technoItemButtonUp=0x7f08003c;
        public static final int technoItemButtons=0x7f08003b;
        public static final int technoItemCheckbox=0x7f08003e;
        public static final int textView1=0x7f080029;
        public static final int textwanBrowserTitle=0x7f08003f;
        public static final int textwanComposeCancelButton=0x7f080045;
        public static final int textwanComposeDestButton=0x7f080042;
        public static final int textwanComposeDestText=0x7f080041;
        public static final int textwanComposeOkButton=0x7f080044;
        public static final int textwanComposePayloadText=0x7f080043;
        public static final int textwanComposeSrcText=0x7f080040;
        public static final int toButton=0x7f08002c;
        public static final int voiceMsgDest=0x7f080003;
        public static final int voiceMsgDestButton=0x7f080004;
        public static final int voiceMsgDestTitle=0x7f080002;
        public static final int voiceMsgSrc=0x7f080001;
        public static final int voiceMsgSrcTitle=0x7f080000;
        public static final int voicewanCancelButton=0x7f08000b;
        public static final int voicewanOkButton=0x7f08000a;
        public static final int voicewanPlayButton=0x7f080008;
        public static final int voicewanRecordButton=0x7f080009;
        public static final int voicewanStopButton=0x7f080007;
        public static final int webview=0x7f08004b;
        public static final int welcome_cancel_button=0x7f08004d;
        public static final int welcome_ok_button=0x7f08004c;
    }
    public static final class string {
        public static final int add=0x7f07000d;
        public static final int app_name=0x7f070000;
        public static final int boot_dodwan=0x7f070070;
        public static final int browser_entry_received=0x7f070012;
        public static final int browser_entry_received_long=0x7f070013;
        public static final int cancel=0x7f070004;
        public static final int contact_addgroup=0x7f07008a;
        public static final int contact_button_add=0x7f07007b;
        public static final int contact_button_delete=0x7f07007c;
        public static final int contact_button_export=0x7f07007e;
        public static final int contact_button_import=0x7f07007d;
        public static final int contact_button_update=0x7f07007f;
        public static final int contact_change_key=0x7f070083;
        public static final int contact_delete_myprofile=0x7f07009a;
        public static final int contact_enter_code=0x7f070087;
        public static final int contact_fn_label=0x7f070078;
        public static final int contact_group_title=0x7f070073;
        public static final int contact_groups_title=0x7f070074;
        public static final int contact_key_changed=0x7f070086;
        public static final int contact_leavegroup=0x7f07008b;
        public static final int contact_make_key=0x7f070082;
        public static final int contact_menu_addgroup=0x7f07008d;
        public static final int contact_menu_delete=0x7f070080;
        public static final int contact_menu_groups=0x7f07008c;
        public static final int contact_menu_invite=0x7f070081;
        public static final int contact_message_addgroup=0x7f070088;
        public static final int contact_message_leavegroup=0x7f070089;
        public static final int contact_name_label=0x7f070075;
        public static final int contact_nickname_label=0x7f070077;
        public static final int contact_no_group=0x7f070099;
        public static final int contact_private_group=0x7f070098;
        public static final int contact_question_change_key=0x7f070085;
        public static final int contact_question_make_key=0x7f070084;
        public static final int contact_refresh_title=0x7f070092;
        public static final int contact_request_sent=0x7f070093;
        public static final int contact_request_title=0x7f070091;
        public static final int contact_select_delete=0x7f070095;
        public static final int contact_select_export=0x7f070096;
        public static final int contact_select_group=0x7f070097;
        public static final int contact_select_picture=0x7f07008e;
        public static final int contact_select_title=0x7f070094;
        public static final int contact_show_qrcode=0x7f070090;
        public static final int contact_show_vcard=0x7f07008f;
        public static final int contact_surname_label=0x7f070076;
        public static final int contact_user_title=0x7f070072;
        public static final int contacts_title=0x7f070071;
        public static final int decrypt_title=0x7f07007a;
        public static final int dest_empty=0x7f070011;
        public static final int dodwan_not_launchable=0x7f07004c;
        public static final int dodwan_status_off=0x7f07004a;
        public static final int dodwan_status_on=0x7f07004b;
        public static final int easyfish_browser_title=0x7f07001e;
        public static final int easyfish_default_sender=0x7f07001d;
        public static final int easyfish_default_title=0x7f07001c;
        public static final int easyfish_dodwan_off=0x7f07001f;
        public static final int easyfish_entry=0x7f070014;
        public static final int easyfish_file_notpublished=0x7f070018;
        public static final int easyfish_file_published=0x7f070017;
        public static final int easyfish_file_received=0x7f070015;
        public static final int easyfish_file_received_long=0x7f070016;
        public static final int easyfish_publish_action=0x7f070019;
        public static final int easyfish_publish_dest=0x7f07001b;
        public static final int easyfish_publish_text=0x7f07001a;
        public static final int encrypt_title=0x7f070079;
        public static final int from=0x7f070005;
        public static final int groups_add_group=0x7f07006d;
        public static final int groups_group_name_dialog=0x7f07006e;
        public static final int max_size_exceeded_message=0x7f070020;
        public static final int menu_browse_files=0x7f07002d;
        public static final int menu_browse_texts=0x7f07002c;
        public static final int menu_presence_forget=0x7f070023;
        public static final int menu_presence_groups=0x7f070026;
        public static final int menu_presence_hide=0x7f070024;
        public static final int menu_presence_show=0x7f070025;
        public static final int no=0x7f070002;
        public static final int not_rooted=0x7f07004d;
        public static final int notification_content_text_offline_ap=0x7f070043;
        public static final int notification_content_text_offline_off=0x7f070044;
        public static final int notification_content_text_online=0x7f070042;
        public static final int notification_content_ticker_offline_ap=0x7f070046;
        public static final int notification_content_ticker_offline_off=0x7f070047;
        public static final int notification_content_ticker_online=0x7f070045;
        public static final int notification_content_title=0x7f070041;
        public static final int ok=0x7f070003;
        public static final int plus=0x7f070010;
        public static final int presence_id_change=0x7f070022;
        public static final int presence_id_label=0x7f070021;
        public static final int preswan_no_neighbors=0x7f07002b;
        public static final int preswan_selection_groups_type=0x7f070029;
        public static final int preswan_selection_users_type=0x7f07002a;
        public static final int preswan_tab_title=0x7f070028;
        public static final int preswan_title=0x7f070027;
        public static final int progress_msg_first_use=0x7f070048;
        public static final int progress_msg_start=0x7f070049;
        public static final int reboot_message=0x7f07006f;
        public static final int reply=0x7f07000f;
        public static final int scan_failed=0x7f07009c;
        public static final int scanner_unavailable_msg=0x7f07009b;
        public static final int search_from_button=0x7f07000b;
        public static final int search_received_button=0x7f07000a;
        public static final int search_reset_button=0x7f070008;
        public static final int search_sent_button=0x7f070009;
        public static final int search_title=0x7f070007;
        public static final int search_to_button=0x7f07000c;
        public static final int send=0x7f07000e;
        public static final int setup_button_about=0x7f070038;
        public static final int setup_button_address=0x7f07003a;
        public static final int setup_button_clean_stop_all=0x7f070036;
        public static final int setup_button_help=0x7f070037;
        public static final int setup_button_pseudo=0x7f070030;
        public static final int setup_button_reload=0x7f070033;
        public static final int setup_button_settings=0x7f070039;
        public static final int setup_button_stop_all=0x7f070034;
        public static final int setup_dodwan_offline=0x7f070032;
        public static final int setup_dodwan_online=0x7f070031;
        public static final int setup_intro=0x7f07002f;
        public static final int setup_reload_done=0x7f070035;
        public static final int setup_title=0x7f07002e;
        public static final int stop_adhoc_check=0x7f07003d;
        public static final int stop_button_ok=0x7f07003e;
        public static final int stop_clean_check=0x7f07003c;
        public static final int stop_text=0x7f07003b;
        public static final int textwan_browse_delete=0x7f070061;
        public static final int textwan_browse_delete_all=0x7f070064;
        public static final int textwan_browse_deselect=0x7f070062;
        public static final int textwan_browse_new_message=0x7f070065;
        public static final int textwan_browse_search=0x7f070066;
        public static final int textwan_browse_select_all=0x7f070063;
        public static final int textwan_browser_all=0x7f07005f;
        public static final int textwan_browser_folders=0x7f070060;
        public static final int textwan_browser_received=0x7f07005d;
        public static final int textwan_browser_sent=0x7f07005e;
        public static final int textwan_browser_title=0x7f07005c;
        public static final int textwan_compose_title=0x7f070056;
        public static final int textwan_entry=0x7f070055;
        public static final int textwan_msg_sent=0x7f070057;
        public static final int textwan_not_enc=0x7f070058;
        public static final int textwan_notification_content_ticker=0x7f07005b;
        public static final int textwan_notification_content_title=0x7f07005a;
        public static final int textwan_title=0x7f070059;
        public static final int to=0x7f070006;
        public static final int voicewan_record_title=0x7f070068;
        public static final int voicewan_start_playing=0x7f07006b;
        public static final int voicewan_start_recording=0x7f070069;
        public static final int voicewan_stop_playing=0x7f07006c;
        public static final int voicewan_stop_recording=0x7f07006a;
        public static final int voicewan_title=0x7f070067;
        public static final int welcome_casa=0x7f07003f;
        public static final int welcome_text=0x7f070040;
        public static final int wifi_adhoc_off_btn_join=0x7f070050;
        public static final int wifi_adhoc_off_btn_turnoff=0x7f070051;
        public static final int wifi_adhoc_off_msg=0x7f07004f;
        public static final int wifi_managed_off_btn_turnoff=0x7f070054;
        public static final int wifi_managed_off_btn_turnon=0x7f070053;
        public static final int wifi_managed_off_msg=0x7f070052;
        public static final int wifi_not_supported=0x7f07004e;
        public static final int yes=0x7f070001;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
    public static final class styleable {
        /** Attributes that can be used with a DodwanEditTextPreference.
           @see #DodwanEditTextPreference_inputType
           @see #DodwanEditTextPreference_key
           @see #DodwanEditTextPreference_service
         */
        public static final int[] DodwanEditTextPreference = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        /**
          <p>This symbol is the offset where the {@link casa.dodwan.android.R.attr#inputType}
          attribute's value can be found in the {@link #DodwanEditTextPreference} array.

          @attr name casa.dodwan.android:inputType
        */
        public static final int DodwanEditTextPreference_inputType = 2;
        /**
          <p>This symbol is the offset where the {@link casa.dodwan.android.R.attr#key}
          attribute's value can be found in the {@link #DodwanEditTextPreference} array.

          @attr name casa.dodwan.android:key
        */
        public static final int DodwanEditTextPreference_key = 1;
        /**
          <p>This symbol is the offset where the {@link casa.dodwan.android.R.attr#service}
          attribute's value can be found in the {@link #DodwanEditTextPreference} array.

          @attr name casa.dodwan.android:service
        */
        public static final int DodwanEditTextPreference_service = 0;
    };
    public static final class layout {
        public static final int audio_player=0x7f030000;
        public static final int browse_layout=0x7f030001;
        public static final int contact_field=0x7f030002;
        public static final int contact_layout=0x7f030003;
        public static final int easyfish_browser_layout=0x7f030004;
        public static final int easyfish_list_item=0x7f030005;
        public static final int easyfish_publish_dialog=0x7f030006;
        public static final int groups_layout=0x7f030007;
        public static final int groups_list_item=0x7f030008;
        public static final int main=0x7f030009;
        public static final int main_tab=0x7f03000a;
        public static final int preswan_layout=0x7f03000b;
        public static final int pseudo_layout=0x7f03000c;
        public static final int reboot_layout=0x7f03000d;
        public static final int search_dialog=0x7f03000e;
        public static final int setup_item_layout=0x7f03000f;
        public static final int setup_layout=0x7f030010;
        public static final int stop_layout=0x7f030011;
        public static final int techno_item_layout=0x7f030012;
        public static final int techno_pref_layout=0x7f030013;
        public static final int text_browse_layout=0x7f030014;
        public static final int text_display=0x7f030015;
        public static final int textwan_list_item=0x7f030016;
        public static final int web_layout=0x7f030017;
        public static final int welcome_layout=0x7f030018;
    }
    public static final class array {
        public static final int inviteMenu=0x7f060000;
        public static final int listConnModes=0x7f060008;
        public static final int listHConnModes=0x7f060009;
        public static final int listHGroups=0x7f060001;
        public static final int listHLifetimes=0x7f060005;
        public static final int listHMaxsizes=0x7f060007;
        public static final int listHSecurity=0x7f060003;
        public static final int listLifetimes=0x7f060004;
        public static final int listMaxsizes=0x7f060006;
        public static final int listSecurity=0x7f060002;
    }
}
