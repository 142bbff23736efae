package com.ixravio.careaware.service.client.serviceproxy;

/**
 * Base level definition of client proxy for a CareAware service.
 * <p>All generated Service Proxy interfaces must implement this interface.
 */
public interface CareAwareServiceClientProxy
{
   /**
    * Sets the CareAware Environment.
    * @param _env CareAware environment identifier
    */
   public void setEnv( String _env );

   /**
    * Gets the CareAware Environment.
    * @return CareAware environment identifier
    */
   public String getEnv();

   /**
    * Closes the CareAware connection and cleans up the proxy.
    */
   public void close();
}
