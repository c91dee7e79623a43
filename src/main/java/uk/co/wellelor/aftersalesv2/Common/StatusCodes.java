/*
 * Status codes held as string constants, so they are matched by text equality, not numerically.
 * Most are four-digit codes from 1000 upward, while http_ok holds the three-digit HTTP success
 * code.
 */
package uk.co.wellelor.aftersalesv2.Common;

public class StatusCodes {
    /**
     * The codes are not declared in numeric order, so check the existing values before adding a
     * new one.
     */
    public static final String error = "1001";
    public static final String password_expired = "1003";
    public static final String too_many_failed_attempts = "1002";
    public static final String success = "1000";
    public static final String device_not_registered = "1004";
    public static final String incorrect_username_or_password = "1005";
    public static final String unauthorised = "1006";
    public static final String dealer_not_found = "1007";
    public static final String inspection_not_found = "1008";
    public static final String inspection_id_not_supplied = "1009";
    public static final String clocked_on_line_unsigned = "1019";
    public static final String clock_on_disallowed_line_unsigned = "1020";
    public static final String another_technician_already_clocked_to_line = "1021";
    public static final String http_ok = "200";
    public static final String invalid_request = "4000";
}
