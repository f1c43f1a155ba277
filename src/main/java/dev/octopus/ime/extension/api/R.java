package dev.octopus.ime.extension.api;

public final class R {
  private R() {}
}
