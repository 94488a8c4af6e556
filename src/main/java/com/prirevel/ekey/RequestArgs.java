/*
 * Plain holder for one request's target, HTTP method, headers and JSON params, passed from
 * RestApiClient's verb methods to ServerCall.
 */
package com.prirevel.ekey;

import android.content.Context;

import java.util.HashMap;

class RequestArgs {
  Context context;
  String uri;
  String method;
  HashMap<String, String> headers;
  HashMap<String, String> params;

  /**
   * Leaves context null; ServerCall reads context only when saving a .zip download.
   */
  RequestArgs(String uri, String method, HashMap<String, String> headers,
              HashMap<String, String> params) {
    this.uri = uri;
    this.method = method;
    this.headers = headers;
    this.params = params;
  }

  public RequestArgs(Context context, String uri, String method, HashMap<String, String> headers,
                    HashMap<String, String> params) {
    this.context = context;
    this.uri = uri;
    this.method = method;
    this.headers = headers;
    this.params = params;
  }
}
