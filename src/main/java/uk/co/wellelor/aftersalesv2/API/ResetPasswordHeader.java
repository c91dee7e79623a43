/*
 * Payload that pairs the API header with the new password to set.
 */
package uk.co.wellelor.aftersalesv2.API;

public class ResetPasswordHeader {
    public APIHeader APIHeader;
    public String NewPassword;
}
