/*
 * Mutable holder for a make's id, name and a vehicle id. The constructor sets all three, and the
 * setters replace them with no validation.
 */
package com.lanravik.atlantisbike;

    public class Marca{

    //Atributos
        int idMake;
        String makeName;
        int idVehicle;
    //constructores
    public Marca(int idMake,String makeName,int idVehicle){
         this.idMake = idMake;
         this.makeName = makeName;
         this.idVehicle = idVehicle;
    }
    //getters and setters
    public int getidMake(){
        return idMake;
    }

    public void setidMake(int idMake){
        this.idMake=idMake;
    }

    public String getmakeName(){
        return makeName;
    }

    public void setmakeName(String makeName){
        this.makeName=makeName;
    }

    public int getidVehicle(){
        return idVehicle;
    }

    public void setidVehicle(int idVehicle){
        this.idVehicle=idVehicle;
    }

}
