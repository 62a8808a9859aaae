package ru.ok.tracer.base;

public final class R {
  private R() {
  }

  public static final class raw {
    public static int rootca_ssl_rsa2022 = 2131558409;

    public static int ru_ok_tracer_keep = 2131558410;

    private raw() {
    }
  }
}
