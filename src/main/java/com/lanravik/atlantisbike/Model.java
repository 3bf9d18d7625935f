/*
 * Mutable holder for a make id, model id, model name and vehicle type id. The constructor sets all
 * four, and the one-line setters change them with no validation.
 */
package com.lanravik.atlantisbike;

public class Model {
    //Atributos
    int idMake;
    int idModel;
    String modelName;
    int idVehicleType;

    //constructores

    public Model(int idMake, int idModel, String modelName, int idVehicleType){
        this.idMake=idMake;
        this.idModel=idModel;
        this.modelName=modelName;
        this.idVehicleType=idVehicleType;
    }

    //getters and setters

    public int getidMake(){return idMake;}
    public void setidMake(int idMake){this.idMake=idMake;}

    public int getidModel(){return idModel;}
    public void setidModel(int idModel){this.idModel=idModel;}

    public String getmodelName(){return modelName;}
    public void setmodelName(String modelName){this.modelName=modelName;}

    public int getidVehicleType(){return idVehicleType;}
    public void setidVehicleType(int idVehicleType){this.idVehicleType=idVehicleType;}
}
