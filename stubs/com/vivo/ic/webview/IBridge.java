package com.vivo.ic.webview;

/**
 * Stand-in for the vendor web-view library's JS bridge type: the web view a client talks to the
 * page through.
 */
public interface IBridge {
}
