package ru.elviria.app;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_launcher = 2131165324;

    public static int ic_stat_notify = 2131165332;

    public static int ic_tag_auto = 2131165333;

    public static int ic_tag_edit = 2131165334;

    public static int radar_icon_break = 2131165489;

    public static int radar_icon_break_off = 2131165490;

    public static int radar_icon_break_on = 2131165491;

    public static int radar_icon_bus = 2131165492;

    public static int radar_icon_bus_off = 2131165493;

    public static int radar_icon_bus_on = 2131165494;

    public static int radar_icon_cafe = 2131165495;

    public static int radar_icon_cafe_off = 2131165496;

    public static int radar_icon_cafe_on = 2131165497;

    public static int radar_icon_check = 2131165498;

    public static int radar_icon_check_off = 2131165499;

    public static int radar_icon_check_on = 2131165500;

    public static int radar_icon_citizen = 2131165501;

    public static int radar_icon_citizen_off = 2131165502;

    public static int radar_icon_citizen_on = 2131165503;

    public static int radar_icon_collapse = 2131165504;

    public static int radar_icon_collapse_off = 2131165505;

    public static int radar_icon_collapse_on = 2131165506;

    public static int radar_icon_crime = 2131165507;

    public static int radar_icon_crime_off = 2131165508;

    public static int radar_icon_crime_on = 2131165509;

    public static int radar_icon_dog = 2131165510;

    public static int radar_icon_dog_off = 2131165511;

    public static int radar_icon_dog_on = 2131165512;

    public static int radar_icon_dtp = 2131165513;

    public static int radar_icon_dtp_off = 2131165514;

    public static int radar_icon_dtp_on = 2131165515;

    public static int radar_icon_fine = 2131165516;

    public static int radar_icon_fine_off = 2131165517;

    public static int radar_icon_fine_on = 2131165518;

    public static int radar_icon_fire = 2131165519;

    public static int radar_icon_fire_off = 2131165520;

    public static int radar_icon_fire_on = 2131165521;

    public static int radar_icon_gas = 2131165522;

    public static int radar_icon_gas_off = 2131165523;

    public static int radar_icon_gas_on = 2131165524;

    public static int radar_icon_heat = 2131165525;

    public static int radar_icon_heat_off = 2131165526;

    public static int radar_icon_heat_on = 2131165527;

    public static int radar_icon_home = 2131165528;

    public static int radar_icon_home_off = 2131165529;

    public static int radar_icon_home_on = 2131165530;

    public static int radar_icon_lamp = 2131165531;

    public static int radar_icon_lamp_off = 2131165532;

    public static int radar_icon_lamp_on = 2131165533;

    public static int radar_icon_leaf = 2131165534;

    public static int radar_icon_leaf_off = 2131165535;

    public static int radar_icon_leaf_on = 2131165536;

    public static int radar_icon_leak = 2131165537;

    public static int radar_icon_leak_off = 2131165538;

    public static int radar_icon_leak_on = 2131165539;

    public static int radar_icon_med = 2131165540;

    public static int radar_icon_med_off = 2131165541;

    public static int radar_icon_med_on = 2131165542;

    public static int radar_icon_notice = 2131165543;

    public static int radar_icon_notice_off = 2131165544;

    public static int radar_icon_notice_on = 2131165545;

    public static int radar_icon_outage = 2131165546;

    public static int radar_icon_outage_off = 2131165547;

    public static int radar_icon_outage_on = 2131165548;

    public static int radar_icon_park = 2131165549;

    public static int radar_icon_park_off = 2131165550;

    public static int radar_icon_park_on = 2131165551;

    public static int radar_icon_pin = 2131165552;

    public static int radar_icon_pin_off = 2131165553;

    public static int radar_icon_pin_on = 2131165554;

    public static int radar_icon_pit = 2131165555;

    public static int radar_icon_pit_off = 2131165556;

    public static int radar_icon_pit_on = 2131165557;

    public static int radar_icon_play = 2131165558;

    public static int radar_icon_play_off = 2131165559;

    public static int radar_icon_play_on = 2131165560;

    public static int radar_icon_power = 2131165561;

    public static int radar_icon_power_off = 2131165562;

    public static int radar_icon_power_on = 2131165563;

    public static int radar_icon_repair = 2131165564;

    public static int radar_icon_repair_off = 2131165565;

    public static int radar_icon_repair_on = 2131165566;

    public static int radar_icon_road = 2131165567;

    public static int radar_icon_road_off = 2131165568;

    public static int radar_icon_road_on = 2131165569;

    public static int radar_icon_school = 2131165570;

    public static int radar_icon_school_off = 2131165571;

    public static int radar_icon_school_on = 2131165572;

    public static int radar_icon_shop = 2131165573;

    public static int radar_icon_shop_off = 2131165574;

    public static int radar_icon_shop_on = 2131165575;

    public static int radar_icon_street = 2131165576;

    public static int radar_icon_street_off = 2131165577;

    public static int radar_icon_street_on = 2131165578;

    public static int radar_icon_trash = 2131165579;

    public static int radar_icon_trash_off = 2131165580;

    public static int radar_icon_trash_on = 2131165581;

    public static int radar_icon_water = 2131165582;

    public static int radar_icon_water_off = 2131165583;

    public static int radar_icon_water_on = 2131165584;

    public static int radar_icon_weather = 2131165585;

    public static int radar_icon_weather_off = 2131165586;

    public static int radar_icon_weather_on = 2131165587;

    private drawable() {
    }
  }

  public static final class string {
    public static int app_name = 2131623964;

    public static int gcm_defaultSenderId = 2131624079;

    public static int google_api_key = 2131624080;

    public static int google_app_id = 2131624081;

    public static int google_crash_reporting_api_key = 2131624082;

    public static int google_storage_bucket = 2131624083;

    public static int project_id = 2131624268;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_ElviRia = 2131690109;

    private style() {
    }
  }
}
