package com.ixravio.careaware.ibus.data.serialize.xstream;

import com.ixravio.careaware.ibus.core.bind.CustomLoader;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.serialize.DataSerializationException;
import com.ixravio.careaware.ibus.data.serialize.impl.RawStringSerializer;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.system.registry.Registry;
import com.thoughtworks.xstream.converters.Converter;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclass of {@link XStream131Serializer} that loads legacy-style XStream
 * custom converters configured in the registry or named by convention, i.e.
 * [custompackage].[simpleClassName]CustomSerializer and
 * [custompackage].[simpleClassName]CustomDeserializer.
 *
 * @deprecated
 */
@Deprecated
public class CompatXStreamSerializer extends XStream131Serializer {
	
	/**
	 * encoding descriptor
	 */
	public static final String ENCODING_XML = "ENCODING_XML";

	private static final I18N I18N = I18NFactory.createI18N(CompatXStreamSerializer.class);
	
	private static final String BASE_CUSTOM_MARSH_REG_PATH = "System/CareAware/Services/Marshallers/Custom";
	private static final String BASE_CUSTOM_MARSH_IMPL_REG_PATH = BASE_CUSTOM_MARSH_REG_PATH+"/CustomImplPackage";
	private static final String DEFAULT_BASE_CUSTOM_MARSH_PACKAGE = "com.ixravio.careaware.core.binding.marshalling.custom";
	
	static final Set<String> LOADED_CUSTOM_CLASSES = Collections.synchronizedSet(new HashSet<String>());
	
	static {
		// Outside OSGi, pre-load the configured converters; failures are only traced.
		if (! CustomLoader.Advanced.isOsgi()) {
			I18N.trace("Detected we are not in osgi, therefore, preload serializers.");

			try {
			    
                Registry.Context ctx;
                Registry registry = Registry.registry(CompatXStreamSerializer.class.getClassLoader());
                if ((ctx = registry.lookup("Config/" + BASE_CUSTOM_MARSH_REG_PATH)) == null) {
                    ctx = registry.lookup("Default/" +  BASE_CUSTOM_MARSH_REG_PATH);
                }
                if (ctx != null) {
                    List<Registry.Context> list = ctx.contexts();
                    if (list != null) {
                        for (Registry.Context classCtx : list) {
                            try {
                                if (classCtx != null) {
                                    loadCustomConverter(
                                        ObjectLoader.DEFAULT.loadClass(classCtx.name())
                                    );
                                }
                            } catch (Exception | NoClassDefFoundError e) {
                                I18N.trace("Error pre-loading Xstream custom converter for name={0}", e, classCtx.name());
                            }
                        }
                    }
                }
			} catch (Exception e) {
				// ok, no need to cause a problem.  this will be called later
				// when we actually get to needing the serializer
				I18N.error("error.preload", "Error pre-loading Xstream custom converters", e);
			}
		} else {
			I18N.trace("Detected we are in osgi, therefore no preloading of serializers.");
		}
	}
	
	/**
	 * Creates a new CompatXStreamSerializer.
	 */
	public CompatXStreamSerializer() {
		super(ENCODING_XML);
	}

	@Override
    public byte[] serialize(Object object) throws DataSerializationException {
		if (object != null) { loadCustomConverter(object.getClass()); };
		return super.serialize(object);
	}
	
    public byte[] serialize(Object object, Map<String, String> map) throws DataSerializationException {

        // Default supplied from base class instance state
        boolean noRefs = noReferences;

        if (object != null) {
            loadCustomConverter(object.getClass());
        }

        if (object != null && map != null) {
            map.put("PARAM_PAYLOAD_CLASS",
                getClassName(object));

            if (!noRefs) {
                String transactionName =
                    map.get("TRANSACTION_NAME");
                if (transactionName != null) {
                    transactionName =
                        transactionName.substring(transactionName
                            .lastIndexOf('.') + 1);
                    noRefs =
                        Boolean.getBoolean("com.ixravio.careaware.service.legacy.xstream.noref." + transactionName);
                }
            }
        }

        String xml = toXML(object, noRefs, prettyPrint, classLoader);
        return RawStringSerializer.getBytes(xml);
	}

    public <O> O deserialize(byte[] bytes, Map<String, String> map) throws DataSerializationException {
		// Does a best effort to load in the converter given the map.
		if (map != null) {
			loadCustomConverter(map.get("PARAM_PAYLOAD_CLASS"));
		}
		return deserialize(bytes);		
	}
	
	/**
	 * Attempt to load the converters named by the class name, and see if anything needs to be loaded 
	 * based on the Java class instance. This allows validating the presence of a custom converter with
	 * some unknown object reference. 
	 * @param className - The class name for which custom converter must be loaded - if it exists.
	 */
	private static synchronized void loadCustomConverter(String className) {
		if (className == null) {
			return;
		}
		
		// if already loaded - short-circuit logic
		if (LOADED_CUSTOM_CLASSES.contains(className)) {
			return;
		}
		
		try {
			loadCustomConverter(ObjectLoader.DEFAULT.loadClass(className));			
		} catch (Exception e) {
			I18N.error("error.loadClass", "Error loading class: {0}", e, className);
		}
	}
	
	/**
	 * Load the Xstream custom converters or serializers for the Java class.
	 * @param cls - The Java class object for which custom converters are loaded.
	 */
	public static synchronized void loadCustomConverter(Class<?> cls) {
		if (cls == null) {
			return;
		}
		
		// if already loaded - short-circuit logic
		if (! LOADED_CUSTOM_CLASSES.add(cls.getName())) {
			return;
		}
		
		try {
			Registry.Context ctx = null;
			String deserializerClass;
			String serializerClass;
			Registry registry = Registry.registry(cls.getClassLoader());
			
			
			//if we have serialize defined we want use it's translator
			if ((ctx = registry.lookup("Config/" + BASE_CUSTOM_MARSH_REG_PATH 
					+ "/"+cls.getName()+"/Class")) == null){
			    	ctx = registry.lookup("Default/" + 
			    	        BASE_CUSTOM_MARSH_REG_PATH + "/"+cls.getName()+"/Class");
			}
			
			//If class is not defined check to sea if it is a srv translator class
			if(ctx == null) {
		        if(registry.lookup("Config/" + BASE_CUSTOM_MARSH_REG_PATH 
		                + "/"+cls.getName()+"/SRV/Class")!= null){
		            I18N.trace("Ignoring SRV serializer for class {0}", cls.getName());
		            return;
		         }else if(registry.lookup("Default/" + 
                        BASE_CUSTOM_MARSH_REG_PATH + "/"+cls.getName()+"/SRV/Class") != null){
		            I18N.trace("Ignoring SRV serializer for class {0}", cls.getName());
                    return;
                 }    
			}
			
			//if no serializer look up based on CustomImplPackage
			if (ctx == null || ctx.value().get() == null) {
			
				if ((ctx = registry.lookup("Config/" + BASE_CUSTOM_MARSH_IMPL_REG_PATH)) == null) {
					ctx = registry.lookup("Default/" + BASE_CUSTOM_MARSH_IMPL_REG_PATH);
				}
				
				String pkg = (ctx != null && ctx.value().get() != null ? ctx.value().get()
						: DEFAULT_BASE_CUSTOM_MARSH_PACKAGE);
				
				// Get simple class name, no package name
				String simpleName = cls.getName().substring(cls.getName().lastIndexOf(".")+1);
				serializerClass = pkg + "." + simpleName + "CustomSerializer";
				deserializerClass = pkg + "." + simpleName + "CustomDeserializer";
			} else {
				deserializerClass = serializerClass = ctx.value().get();  
			}
			
				
			// A missing converter class is not an error; it is simply optional.
			try {
				Converter ser = (Converter) ObjectLoader.DEFAULT.loadClass(serializerClass).newInstance();
				registerConverter(ser);
			} catch(ClassNotFoundException e) {
			} catch (Exception e) {
				I18N.error("error.loadCustomSer",
                    "Error loading custom XStream serializer for class: {0}",
                    e, cls.getName());
			} catch (NoClassDefFoundError e) {
			}
	
			try {
				Converter deser = (Converter) ObjectLoader.DEFAULT.loadClass(deserializerClass).newInstance();
				registerConverter(deser);
			} catch(ClassNotFoundException e) {
			} catch (Exception e) {
				I18N.error("error.loadCustomDeser",
                    "Error loading custom XStream deserializer for class: {0}",
                    e, cls.getName());
			}  catch (NoClassDefFoundError e) {
			}
		} catch (Exception e) {
			LOADED_CUSTOM_CLASSES.remove(cls.getName());
			I18N.error("error.loadCustomMarsh",
                "Error loading custom XStream marshaller for class: {0}", e,
                cls.getName());
		}
	}
}
