package com.ixravio.careaware.ibus.connection.impl;

/**
 * Used to store iBus client version.
 *
 *
 */
public class Version {

  /** iBus client version  */
  public static final String VERSION = "1.23.0";

  /** iBus client image tag  */
  public static final String IMAGE_TAG = "1.23.0-20200107T220942Z";
}
