/*
 * Plain holder for one watchdog table row: the _id and the three heartbeat strings. WatchdogDao
 * fills it from a cursor and callers read it through the getters.
 */
package com.priroto.player.watchdog.db;

public class WatchdogDbObj {

    /**
     * WatchdogDao writes every row with _id 1, so a row it stored reads back 1 here.
     */
    private long _id;
    private String apk_heartbeat;
    private String netic_heartbeat;
    private String runic_heartbeat;

    public WatchdogDbObj() {
    }

    public String getApk_heartbeat() {
        return apk_heartbeat;
    }

    public void setApk_heartbeat(String apk_heartbeat) {
        this.apk_heartbeat = apk_heartbeat;
    }

    public String getNetic_heartbeat() {
        return netic_heartbeat;
    }

    public void setNetic_heartbeat(String netic_heartbeat) {
        this.netic_heartbeat = netic_heartbeat;
    }

    public String getRunic_heartbeat() {
        return runic_heartbeat;
    }

    public void setRunic_heartbeat(String runic_heartbeat) {
        this.runic_heartbeat = runic_heartbeat;
    }

    public long getId() {
        return _id;
    }

    public void setId(long _id) {
        this._id = _id;
    }

}
