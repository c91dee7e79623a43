package uk.co.wellelor.aftersalesv2.Model;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Limits a field to digits with at most one '.', allowing digitsBeforeDot digits before it and
 * digitsAfterDot after it. The text the edit would produce is checked as a whole; an edit that
 * breaks the rule is refused and the old text stays. Empty text is allowed; a '.' with no digit
 * is refused, so text that is not empty always parses as a number.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private final int digitsBeforeDot;
    private final int digitsAfterDot;
    private final Pattern pattern;

    public DecimalDigitsInputFilter(int digitsBeforeDot, int digitsAfterDot) {
        this.digitsBeforeDot = digitsBeforeDot;
        this.digitsAfterDot = digitsAfterDot;
        pattern = Pattern.compile("^[0-9]{0," + digitsBeforeDot + "}(\\.[0-9]{0," + digitsAfterDot + "})?$");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (!result.equals(".") && pattern.matcher(result).matches()) {
            return null;
        }
        // Putting back the replaced part of dest leaves the text unchanged.
        return dest.subSequence(dstart, dend);
    }
}
