// Stand-in for the MSP ad SDK (see README): how MSP.init ended.
package com.almevia.msp.api;

public enum MSPInitStatus {
    SUCCESS("success");

    private final String message;

    MSPInitStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
