package uk.co.r2x.idownload.main;

import code.AppController;

// SKELETON: to be completed under its issue
public class HttpRequestHandler {
    public HttpRequestHandler(AppController app) {}
}
