package com.tormevik.villagegis;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter
{
  Pattern pattern;

  /**
   * Each digit limit is reduced by one; with intDigits 3 and decDigits 2 the current text may hold
   * up to 2 digits, then optionally a point and 1 decimal.
   */
  public DecimalInputFilter(int intDigits, int decDigits) {
    this.pattern = Pattern.compile("[0-9]{0," + (intDigits - 1) + "}+((\\.[0-9]{0," + (decDigits - 1) + "})?)||(\\.)?");
  }

  /**
   * Checks the text already in the field, not the result after the edit; returning "" rejects the
   * new input and null keeps it.
   */
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    Matcher matcher = pattern.matcher(dest);
    return !matcher.matches() ? "" : null;
  }
}
