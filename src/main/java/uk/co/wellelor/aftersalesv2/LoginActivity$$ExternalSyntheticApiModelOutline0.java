/*
 * Empty final class with no fields or methods, so it holds no state and does nothing.
 */
package uk.co.wellelor.aftersalesv2;

public final class LoginActivity$$ExternalSyntheticApiModelOutline0 {
}
