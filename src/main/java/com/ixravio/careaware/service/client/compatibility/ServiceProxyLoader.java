package com.ixravio.careaware.service.client.compatibility;

import com.ixravio.careaware.ibus.core.bind.CustomLoader;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.service.client.CareAwareClient;
import com.ixravio.careaware.service.client.CareAwareToolkit;
import com.ixravio.careaware.service.client.serviceproxy.CareAwareServiceClientProxy;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.system.registry.Registry;

import java.util.HashMap;
import java.util.Map;

/**
 * Launches a client proxy for a given service via a class loader.
 */
public class ServiceProxyLoader extends CustomLoader
{
   /* Declare i18n */
   private static final I18N I18N = I18NFactory.createI18N( ServiceProxyLoader.class );

   /* Class name to service name mapping */
   private static final Map<String, String> CLASS_TO_SERVICENAME = new HashMap<String, String>();

   /**
    * Get service class names from the registry
    */
   static
   {
      // The registry is resolved through this class's own loader, the same loader later used to
      // load each proxy implementation class.
      final Registry registry = Registry.registry( ServiceProxyLoader.class.getClassLoader() );

      // Registry roots searched in order: Default first, then Config.
      final String[] CONTEXT_ROOTS = {"Default/System/CareAware/Services/Client/Proxies/", "Config/System/CareAware/Services/Client/Proxies/"};

      // Both roots write into one map, so when both map the same class name, the Config entry,
      // processed second, replaces the Default one.
      for (final String CONTEXT_ROOT : CONTEXT_ROOTS)
      {
         for (final Registry.Context service : registry.contexts( CONTEXT_ROOT ))
         {
            final Registry.Context impl = service.lookup( "Class" );
            if (impl == null)
            {
               // Entries without a Class child are skipped without logging.
               continue;
            }
            final String serviceName = service.name();
            try
            {
               I18N.trace( "Found service proxy for {0} using implementation {1}", serviceName, impl.value().get() );

               // Catching Throwable keeps one bad entry from failing the static initializer, which
               // would leave the whole loader class unusable; the error is logged and the next
               // entry is tried.
               loadRecursive( service.name(), ServiceProxyLoader.class.getClassLoader().loadClass( impl.value().get() ) );
            }
            catch (final Throwable t)
            {
               I18N.error( "error.serviceProxy", "Unable to load service proxy {0}", t, serviceName );
            }
         }
      }
   }

   /**
    * Recursively finds all interfaces of the implemented class and populates CLASS_TO_SERVICENAME map
    */
   private static void loadRecursive( final String serviceName, final Class<?>... classes )
   {
      // Maps the class and, transitively, every interface it declares; superclasses are not
      // walked. The shared base proxy interface and anything above it are skipped, since every
      // proxy implements it and no single service name fits.
      for (final Class<?> klass : classes)
      {
         // Ignore this dedicated interface and only search the derived interfaces, if any.  
         if (klass != CareAwareServiceClientProxy.class)
         {
            CLASS_TO_SERVICENAME.put( klass.getName(), serviceName );
            loadRecursive( serviceName, klass.getInterfaces() );
         }
      }
   }

   /**
    * Returns the service proxy based on the service or proxy interface.
    * @param klass Requested service / proxy interface
    * @param binding Current binding, in the lookup/accept pattern of ObjectLoader
    * @param context Optional LoaderContext for the request
    * @return A service proxy, or null if none applies
    * @throws Exception Throws exception in cases of method failures
    */
   @Override
   protected <C> C lookup( final Class<C> klass, final ObjectLoader binding, final LoaderContext context ) throws Exception
   {
      // Only exact class names recorded during static initialization match; with no match, or no
      // environment binding, null is returned so other loaders can answer.
      final String serviceName = CLASS_TO_SERVICENAME.get( klass.getName() );
      if (serviceName != null)
      {
         final String environment = binding.lookupByName( "environment" );
         if (environment != null)
         {
            final CareAwareToolkit toolkit = CareAwareClient.init( environment );
            // The cast is unchecked, so a proxy of another type fails at the caller, not here.
            return (C) toolkit.getServiceClientProxy( serviceName );
         }
      }

      return null;
   }
}
