package com.lanravik.atlantisbike;

/**
 * A competitor of a race event: its alias and its last known position, held as an Events with
 * latitude, longitude and GPS time.
 */
public class EventCompetitor {

    private String alias = "";
    private Events position = new Events();

    public EventCompetitor() {
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Events getPosition() {
        return position;
    }

    public void setPosition(Events position) {
        this.position = position;
    }
}
