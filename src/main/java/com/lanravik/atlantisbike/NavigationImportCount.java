/*
 * Mutable holder for the navigation and route-import counts of a contracted package, plus a
 * profile id and an import type. Setters store any int without checks, so nothing here keeps the
 * used counts at or below their totals. The class itself computes no remaining quota.
 */
package com.lanravik.atlantisbike;

public class NavigationImportCount {
    private int countNavigate = 0;                        //nº navegaciones incluidas en el paquete contratado
    private int countImport = 0;                                    //nº rutas incluidas en el paquete contratado
    private int usedNavigate = 0;                              //nº navegaciones usadas dentro del paquete contratado
    private int usedImport = 0;                        //nº de importaciones usadas dentro del paquete contratado
    private int profileId = 0;
    private int typeImport = 0;

    /**
     * The no-argument constructor leaves every counter and id at 0 until a setter is called.
     */
    public NavigationImportCount() {
    }

    public int getCountNavigate() {
        return countNavigate;
    }

    public void setCountNavigate(int countNavigate) {
        this.countNavigate = countNavigate;
    }

    public int getCountImport() {
        return countImport;
    }

    public void setCountImport(int countImport) {
        this.countImport = countImport;
    }

    public int getUsedNavigate() {
        return usedNavigate;
    }

    public void setUsedNavigate(int usedNavigate) {
        this.usedNavigate = usedNavigate;
    }

    public int getUsedImport() {
        return usedImport;
    }

    public void setUsedImport(int usedImport) {
        this.usedImport = usedImport;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public int getTypeImport() {
        return typeImport;
    }

    public void setTypeImport(int typeImport) {
        this.typeImport = typeImport;
    }
}
