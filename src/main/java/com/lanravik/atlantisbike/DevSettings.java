/*
 * Mutable holder for one device setting: an active flag, a parameter string and a numeric
 * configuration type.
 */
package com.lanravik.atlantisbike;

public class DevSettings {

    /**
     * Fields are package-private, so classes in this package can read them without the getters.
     */
    boolean Activo;
    String parametres;
    int tipoConfiguracio;

    public DevSettings(boolean Activo, String parametres, int tipoConfiguracio) {
        this.Activo = Activo;
        this.parametres = parametres;
        this.tipoConfiguracio = tipoConfiguracio;
    }

    public boolean getActivo() { return Activo; }
    public void setActivo(boolean newActivo) { Activo = newActivo; }
    public String getparametres() { return parametres; }
    public void setparametres(String newDesConfiguracio) { parametres = newDesConfiguracio; }
    public int gettipoConfiguracio() { return tipoConfiguracio; }
    public void settipoConfiguracio(int newIdConfiguracio) { tipoConfiguracio = newIdConfiguracio; }
}
