package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.connection.request.IBusRequest;
import com.ixravio.careaware.ibus.core.concurrent.TransactionSegment;

/**
 * Class used to hold the parameters that will be used to compute a transaction segments externalId.
 */
public class IBusRequestExternalParameters implements TransactionSegment.ExternalParameters {
  private final IBusRequest request;

  /**
   * @param request the request the associated transaction segment EXTERNAL parameter
   */
  public IBusRequestExternalParameters(IBusRequest request) {
    // The request is stored as given; null is not rejected, and getRequest returns this same
    // instance.
    this.request = request;
  }

  /**
   * @return IBusRequest
   */
  public IBusRequest getRequest() {
    return request;
  }
}
