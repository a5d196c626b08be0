/*
 * Derives export file names within a directory, either one fixed "<base>.gdt" file or rotating
 * "<base>.NNN" files. allocate lists the directory once, uses numberOf to mark which three-digit
 * numbers are in use, and picks the next free number after the highest one. isNumberedFile applies
 * the same parser to a single name. Nothing is cached, so each allocation reflects the directory
 * at the moment of the call.
 */
package de.fenbetia.desktopclient.core.integration.gdt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalInt;
import java.util.stream.Stream;

/**
 * Naming policy for GDT export target-files in the configured export directory.
 * Two modes: a fixed single file, or a sequence of numbered files {@code <base>.001} –
 * {@code <base>.999}.
 */
public final class GdtExportFileNaming {

  public static final int MIN_NUMBER = 1;
  public static final int MAX_NUMBER = 999;

  private static final String GDT_SUFFIX = ".gdt";
  /**
   * The extension must be exactly three characters, matching the %03d padding used by
   * numberedFileName.
   */
  private static final int NUMBER_DIGITS = 3;

  private GdtExportFileNaming() {
  }

  /** Single-file mode: {@code <base>.gdt}. */
  public static String sequentialFileName(String base) {
    return base + GDT_SUFFIX;
  }

  /** Numbered-file mode: {@code <base>.NNN}, e.g. {@code <base>.001}. */
  public static String numberedFileName(String base, int number) {
    if (number < MIN_NUMBER || number > MAX_NUMBER) {
      throw new IllegalArgumentException(
          "GDT export number %d outside %d-%d".formatted(number, MIN_NUMBER, MAX_NUMBER));
    }
    // Zero-padded to three digits, e.g. base "exp" and number 7 give "exp.007".
    return "%s.%03d".formatted(base, number);
  }

  /**
   * Next free {@code <base>.NNN} number in {@code exportDirectory}, or empty when the directory
   * cannot be read or all numbers are taken. Scanning starts directly after the highest existing
   * number and wraps around from {@link #MAX_NUMBER} to {@link #MIN_NUMBER}.
   */
  public static OptionalInt allocate(Path exportDirectory, String base) {
    // Indexed directly by number; slot 0 stays unused because numberOf never yields 0.
    var taken = new boolean[MAX_NUMBER + 1];
    var highest = 0;
    // Only direct entries are listed, not the contents of subdirectories; any entry whose name
    // parses as a number counts, whether it is a file or a directory.
    try (Stream<Path> files = Files.list(exportDirectory)) {
      var fileNames = files.toList();
      for (Path file : fileNames) {
        var number = numberOf(file.getFileName().toString(), base);
        if (number.isPresent()) {
          taken[number.getAsInt()] = true;
          highest = Math.max(highest, number.getAsInt());
        }
      }
    } catch (IOException e) {
      return OptionalInt.empty();
    }
    // No numbered entry was found, so the sequence starts at 001.
    if (highest == 0) {
      return OptionalInt.of(MIN_NUMBER);
    }
    // Example: with 001, 002 and 005 present, highest is 5 and the candidate is 6, so the gap at
    // 003 is not reused until the scan wraps around.
    var candidate = highest == MAX_NUMBER ? MIN_NUMBER : highest + 1;
    // Exactly 999 steps visit every number once, starting at the candidate; if all of them are
    // marked, no number is free.
    for (var step = MIN_NUMBER; step <= MAX_NUMBER; step++) {
      if (!taken[candidate]) {
        return OptionalInt.of(candidate);
      }
      candidate = candidate == MAX_NUMBER ? MIN_NUMBER : candidate + 1;
    }
    return OptionalInt.empty();
  }

  /**
   * Removes a trailing {@code .gdt} (case-insensitive) from {@code fileName}; names without the
   * suffix are returned unchanged.
   */
  public static String stripGdtSuffix(String fileName) {
    // Names no longer than the suffix, such as ".gdt" itself, are returned as they are, so
    // stripping never turns a non-empty name into an empty one.
    if (fileName == null || fileName.length() <= GDT_SUFFIX.length()) {
      return fileName;
    }
    var suffixStart = fileName.length() - GDT_SUFFIX.length();
    if (fileName.regionMatches(true, suffixStart, GDT_SUFFIX, 0, GDT_SUFFIX.length())) {
      return fileName.substring(0, suffixStart);
    }
    return fileName;
  }

  /** {@code true} for {@code <base>.NNN}. */
  public static boolean isNumberedFile(String fileName, String base) {
    return numberOf(fileName, base).isPresent();
  }

  /**
   * Parses the number of a "<base>.NNN" name. The prefix match is case-sensitive, the extension
   * must be three ASCII digits, and "000" fails the range check; e.g. "exp.042" gives 42, while
   * "exp.42" and "exp.0042" give empty.
   */
  private static OptionalInt numberOf(String fileName, String base) {
    var prefix = base + ".";
    if (!fileName.startsWith(prefix)) {
      return OptionalInt.empty();
    }
    var extension = fileName.substring(prefix.length());
    if (extension.length() != NUMBER_DIGITS) {
      return OptionalInt.empty();
    }
    var value = 0;
    for (var i = 0; i < NUMBER_DIGITS; i++) {
      var digit = extension.charAt(i);
      if (digit < '0' || digit > '9') {
        return OptionalInt.empty();
      }
      value = value * 10 + (digit - '0');
    }
    return value >= MIN_NUMBER && value <= MAX_NUMBER ? OptionalInt.of(value) : OptionalInt.empty();
  }
}
