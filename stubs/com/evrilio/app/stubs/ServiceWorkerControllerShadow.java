package com.evrilio.app.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in, not part of the app: the device WebView's service worker controller, which
 * Capacitor's Bridge.loadWebView asks for. Robolectric has no WebView provider behind
 * ServiceWorkerController.getInstance(); this one keeps the client that the bridge sets.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerControllerShadow {

    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
