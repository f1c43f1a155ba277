package dev.octopus.ime.commerce;

public final class R {
  private R() {}

  public static final class xml {
    public static final int octopus_ext_customer = 2131951620;
    public static final int octopus_ext_product = 2131951622;

    private xml() {}
  }
}
