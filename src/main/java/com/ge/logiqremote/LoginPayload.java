/*
 * Packs five text fields into one '|'-separated line and reads such a line back. getMessage and
 * parse reverse each other as long as only the last field contains '|'.
 */
package com.ge.logiqremote;

/**
 * One message to or from the imaging system: five text fields written in order on one line,
 * split by '|'. Commands and responses reuse the same slots (see handleResponse in
 * RemoteBluetooth).
 */
public class LoginPayload {
    private static final String SEPARATOR = "|";

    private String operatorId = "";
    private String password = "";
    private String region = "";
    private String station = "";
    private String site = "";

    public LoginPayload() {
    }

    public LoginPayload(String operatorId, String password, String region, String station, String site) {
        this.operatorId = operatorId;
        this.password = password;
        this.region = region;
        this.station = station;
        this.site = site;
    }

    /**
     * Reads a line written by getMessage back into the five fields. Missing trailing fields read
     * as "".
     */
    public void parse(String message) {
        // Escaped because split takes a regex. The positive limit keeps trailing empty fields, so
        // "GetParam||2DBut||" gives five fields with the last two empty, and any further '|' stays
        // inside site.
        String[] fields = message.split("\\" + SEPARATOR, 5);
        operatorId = field(fields, 0);
        password = field(fields, 1);
        region = field(fields, 2);
        station = field(fields, 3);
        site = field(fields, 4);
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    public String getMessage() {
        return String.join(SEPARATOR, operatorId, password, region, station, site);
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getPassword() {
        return password;
    }

    public String getRegion() {
        return region;
    }

    public String getStation() {
        return station;
    }
}
