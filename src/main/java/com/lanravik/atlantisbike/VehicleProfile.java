/*
 * Plain data holder for a vehicle profile with eight fields, all given at once by the only
 * constructor and then read or replaced one by one through getters and setters that do nothing
 * else.
 */
package com.lanravik.atlantisbike;

public class VehicleProfile {

	int AnyVehiculo;
	int Cilindrada;
	String CodiPais;
	String Cp;
	int IdMarca;
	int IdModel;
	int  Kms;
	int IdMovil;

	/**
	 * With no empty constructor, every instance starts with all eight values; the four trailing
	 * ints go to IdMarca, IdModel, Kms and IdMovil in that order, and swapping any of them still
	 * compiles.
	 */
	public VehicleProfile(int AnyVehiculo, int Cilindrada,
						  String CodiPais, String Cp, int IdMarca, int IdModel,
						  int Kms, int IdMovil) {

		this.AnyVehiculo=AnyVehiculo;
		this.Cilindrada=Cilindrada;
		this.CodiPais=CodiPais;
		this.Cp=Cp;
		this.IdMarca=IdMarca;
		this.IdModel=IdModel;
		this.Kms=Kms;
		this.IdMovil=IdMovil;
	}

	public int getIdMovil() {
		return IdMovil;
	}

	public void setIdMovil(int IdMovil) {
		this.IdMovil = IdMovil;
	}

	public int getAnyVehiculo() {
		return AnyVehiculo;
	}

	/**
	 * The parameter differs from the field only in case, so the assignment reaches the field
	 * without needing this.
	 */
	public void setAnyVehiculo(int anyVehiculo) {
		AnyVehiculo = anyVehiculo;
	}

	public int getCilindrada() {
		return Cilindrada;
	}

	public void setCilindrada(int cilindrada) {
		Cilindrada = cilindrada;
	}

	public String getCodiPais() {
		return CodiPais;
	}

	public void setCodiPais(String codiPais) {
		CodiPais = codiPais;
	}

	public String getCp() {
		return Cp;
	}

	public void setCp(String cp) {
		Cp = cp;
	}

	public int getIdMarca() {
		return IdMarca;
	}

	public void setIdMarca(int idMarca) {
		IdMarca = idMarca;
	}

	public int getKms() {
		return Kms;
	}

	public void setKms(int kms) {
		Kms = kms;
	}

	public void setIdModel(int idModel) {
		IdModel = idModel;

	}

	public int getIdModel() {
		return IdModel;
	}
}
