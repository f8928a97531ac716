/*
 * Event whose payload is a web-service reply held as a JSON string; its source is the object
 * passed in by whoever creates it.
 */
package com.seltevo.qosapplication.events;

import java.util.EventObject;

public class WebServiceEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private String jsonResval;

    public String getJsonResval() {
        return jsonResval;
    }
    public void setJsonResval(String jsonResval) {
        this.jsonResval = jsonResval;
    }

    public WebServiceEvent(Object source, String jsonResval) {
        super(source);
        this.jsonResval = jsonResval;
    }
}
