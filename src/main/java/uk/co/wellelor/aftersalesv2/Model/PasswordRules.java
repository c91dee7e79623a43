/*
 * Six boxed integer limits for passwords: minimum counts, a maximum character repeat and minimum
 * reuse days.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class PasswordRules {
    public Integer MinChars;
    public Integer MinCaseMix;
    public Integer MinNumericChars;
    public Integer MinAlphabeticalChars;
    public Integer MaxCharRepeat;
    public Integer MinReuseDays;
}
