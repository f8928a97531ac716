/*
 * Callbacks for a request outcome; the event carries the response body or "-1".
 */
package com.seltevo.qosapplication.listener;

import com.seltevo.qosapplication.events.WebServiceEvent;

import java.util.EventListener;

public interface WebServiceListener extends EventListener {
    public void onSuccess(final WebServiceEvent event);
    public void onError(WebServiceEvent event);
}
