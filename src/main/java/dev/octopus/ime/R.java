package dev.octopus.ime;

/** Resource IDs referenced by Android IME platform surfaces. */
public final class R {
  private R() {}

  public static final class string {
    public static final int octopus_ime_name = 2131755243;
    public static final int octopus_ime_language = 2131755242;

    private string() {}
  }

  public static final class bool {
    public static final int octopus_ime_enabled = 2130968582;

    private bool() {}
  }

  public static final class xml {
    public static final int octopus_input_method = 2131951623;

    private xml() {}
  }
}
