package ru.rustore.sdk.pushclient;

public final class R {
  private R() {
  }

  public static final class color {
    public static int push_client_alert_dialog_button = 2131034761;

    private color() {
    }
  }

  public static final class drawable {
    public static int vkpns_default_notification_icon = 2131165592;

    private drawable() {
    }
  }

  public static final class string {
    public static int push_client_common_cancel = 2131624269;

    public static int push_client_common_close = 2131624270;

    public static int push_client_common_not_now = 2131624271;

    public static int push_client_common_ok = 2131624272;

    public static int push_client_default_open_error = 2131624273;

    public static int ru_store_push_client_background_work_unavailable_button = 2131624276;

    public static int ru_store_push_client_background_work_unavailable_text = 2131624277;

    public static int ru_store_push_client_background_work_unavailable_title = 2131624278;

    public static int ru_store_push_client_not_installed_button = 2131624279;

    public static int ru_store_push_client_not_installed_text = 2131624280;

    public static int ru_store_push_client_not_installed_title = 2131624281;

    public static int ru_store_push_client_outdated_button = 2131624282;

    public static int ru_store_push_client_outdated_text = 2131624283;

    public static int ru_store_push_client_outdated_title = 2131624284;

    public static int ru_store_push_client_unknown_feature_text = 2131624285;

    public static int ru_store_push_client_unknown_feature_title = 2131624286;

    public static int ru_store_push_client_user_unauthorized_button = 2131624287;

    public static int ru_store_push_client_user_unauthorized_text = 2131624288;

    public static int ru_store_push_client_user_unauthorized_title = 2131624289;

    public static int vkpns_default_notification_channel_name = 2131624303;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_PushClient_Transparent = 2131690108;

    private style() {
    }
  }
}
