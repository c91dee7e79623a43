/*
 * Three boxed Boolean flags, Enrolled, IsConnectCapable and WorkshopModeEnabled; each may be null.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class OCWVehicleStatus {
    public Boolean Enrolled;
    public Boolean IsConnectCapable;
    public Boolean WorkshopModeEnabled;
}
