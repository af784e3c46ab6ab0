package com.tormevik.villagegis;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter
{
  Pattern pattern;

  /**
   * With intDigits 3 and decDigits 2 the text may hold up to 3 digits, then optionally a point and
   * 2 decimals.
   */
  public DecimalInputFilter(int intDigits, int decDigits) {
    this.pattern = Pattern.compile("[0-9]{0," + intDigits + "}+((\\.[0-9]{0," + decDigits + "})?)||(\\.)?");
  }

  /**
   * Checks the text the field would hold after the edit; returning "" rejects the new input and
   * null keeps it.
   */
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    Matcher matcher = pattern.matcher(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
    return !matcher.matches() ? "" : null;
  }
}
