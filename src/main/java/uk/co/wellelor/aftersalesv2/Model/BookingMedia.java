/*
 * Plain holder for one media entry's id, type, created time, URL and operator.
 */
package uk.co.wellelor.aftersalesv2.Model;

public class BookingMedia {
    public Integer Id, FileType;
    public String Created, URL;
    public Integer OpNum;
    public String OpName;
}
