/*
 * Checks that HttpServiceConnector passes how each request ended to every listener added to it.
 * The call helper builds a connector, adds the given number of listeners that each append one line
 * to heard, starts the connector and waits until heard holds one line per listener. Since heard is
 * a field, a test clears it before making a second call.
 */
package com.seltevo.qosapplication.httpconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.seltevo.qosapplication.Device;
import com.seltevo.qosapplication.constants.Constants;
import com.seltevo.qosapplication.events.WebServiceEvent;
import com.seltevo.qosapplication.listener.WebServiceListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service calls of every job: each listener hears how a request ended.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceConnectorTest {

    /**
     * A CopyOnWriteArrayList, so the test can read it while callbacks append to it, whichever
     * thread the connector calls them on.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    private void call(String url, String method, boolean checkResultCode, int listeners) {
        HttpServiceConnector connector = new HttpServiceConnector(Device.app(), "", url, method, checkResultCode, null);
        for (int i = 0; i < listeners; i++) {
            // Each line starts with its listener's index, so the order of lines shows the order in
            // which the listeners were called.
            String name = "listener" + i;
            connector.addWebServiceListener(new WebServiceListener() {
                @Override
                public void onSuccess(WebServiceEvent event) {
                    heard.add(name + " success " + event.getJsonResval());
                }

                @Override
                public void onError(WebServiceEvent event) {
                    heard.add(name + " error");
                }
            });
        }
        connector.start();
        // The boolean from Device.runUntil is not checked here, so a timeout shows up as a wrong
        // size or content in the test's asserts.
        Device.runUntil(() -> heard.size() == listeners, 10000);
    }

    @Test
    public void everyListenerHearsTheAnswerOrTheError() throws Exception {
        Device.standIn(false);

        call(Constants.URL_GET_SERVERINFO, "GET", true, 2);
        assertEquals(2, heard.size());
        // The success line carries getJsonResval, so it starts with the service's whole answer,
        // code 200 first.
        assertTrue(heard.get(1), heard.get(1).startsWith("listener1 success {\"code\":200"));

        heard.clear();
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the request must fail, and both listeners are expected to hear
        // the error in the order they were added.
        shadowOf(cm).setActiveNetworkInfo(null);
        call(Constants.URL_GET_SERVERINFO, "GET", true, 2);
        assertEquals(List.of("listener0 error", "listener1 error"), heard);
    }

    @Test
    public void anAnswerThatIsNotTheServicesIsAnErrorAndOneWithoutBodyIsHeard() throws Exception {
        Device.standIn(false);

        // This URL answers with a file rather than a service answer, and with checkResultCode true
        // the test expects that to be an error.
        call("http://speed1.qos.example/api/file/download?n=1", "GET", true, 1);
        assertEquals(List.of("listener0 error"), heard);

        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL.
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noContent.createContext("/", exchange -> {
            // A length of -1 sends the 204 with no body; with checkResultCode false the listener
            // hears success with an empty result, hence the trailing space in the expected line.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        try {
            heard.clear();
            call("http://127.0.0.1:" + noContent.getAddress().getPort() + "/", "DELETE", false, 1);
            assertEquals(List.of("listener0 success "), heard);
        } finally {
            noContent.stop(0);
        }
    }
}
