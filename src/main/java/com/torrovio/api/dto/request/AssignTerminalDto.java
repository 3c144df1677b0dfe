/*
 * Request body carrying a terminal id and a device serial, serialized by Jackson under the
 * snake_case keys terminal_id and device_serial.
 */
package com.torrovio.api.dto.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AssignTerminalDto {
    /**
     * The Java field names differ from the JSON keys, so renaming a field leaves the wire format
     * unchanged, while changing the annotation value changes it.
     */
    @JsonProperty("terminal_id")
    private String terminalId;
    @JsonProperty("device_serial")
    private String deviceSerial;

    public AssignTerminalDto(String terminalId, String deviceSerial) {
        this.terminalId = terminalId;
        this.deviceSerial = deviceSerial;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

}
