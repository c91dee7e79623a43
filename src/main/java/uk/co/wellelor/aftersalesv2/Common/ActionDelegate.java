/*
 * Single-method callback contract for passing an action to run later.
 */
package uk.co.wellelor.aftersalesv2.Common;

public interface ActionDelegate {
    void Invoke();
}
