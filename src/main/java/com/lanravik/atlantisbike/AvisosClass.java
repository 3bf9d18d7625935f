/*
 * Holds one entry with a name, an int array Eventos, a phone and a device type id, exposed through
 * plain getters and setters.
 */
package com.lanravik.atlantisbike;

public class AvisosClass {
    String Name;
    int[]Eventos;
    String Phone;
    int DeviceTypeId;
    /**
     * The constructor does not set Name, so getName returns null until setName is called.
     */
    public AvisosClass(int[]Eventos,String Phone, int DeviceTypeId){
        this.Eventos=Eventos;
        this.Phone=Phone;
        this.DeviceTypeId=DeviceTypeId;
    }

    public String getName(){return Name;}
    public  void setName(String val){this.Name=val;}
    public  String getPhone(){return Phone;}
    public  void setPhone(String val){this.Phone=val;}
    public  int  getDeviceTypeId(){return DeviceTypeId;}
    public  void setDeviceTypeId(int val){this.DeviceTypeId=val;}
    public  int[]getEventos(){return Eventos;}
    public  void setEventos(int[] val){this.Eventos=val;}

}
