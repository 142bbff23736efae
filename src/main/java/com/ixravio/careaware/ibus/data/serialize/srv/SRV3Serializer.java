/*
 * Converts objects to and from SRV 3 byte streams by handing payloads to per-class translator
 * objects. serialize either writes a bare status block for a reply with no reply body, or passes
 * the payload and a status built from the reply to the payload class's translator. deserialize
 * either gives the bytes straight to the translator of a caller-named class, or decodes an SRV
 * instance, reads its status block, and rebuilds a ServiceReplyMessage whose payload the
 * translator named in that block unmarshalls. Translators are found through registry entries
 * (Config before Default) or a naming convention, then cached by payload class name for later
 * calls.
 */
package com.ixravio.careaware.ibus.data.serialize.srv;

import com.ixravio.careaware.core.messages.EmptyPayload;
import com.ixravio.careaware.core.messages.ServiceReplyMessage;
import com.ixravio.careaware.core.messages.ServiceTransactionStatus;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.serialize.DataSerializationException;
import com.ixravio.careaware.ibus.data.serialize.impl.AbstractDataSerializer;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.edc.framework.client.service.BusServiceStatus;
import com.ixravio.edc.framework.client.service.srv.AbstractSRVBusServiceTranslator;
import com.ixravio.system.enterprise.data.Declaration;
import com.ixravio.system.enterprise.data.Decoder;
import com.ixravio.system.enterprise.data.DecoderFactory;
import com.ixravio.system.enterprise.data.Encoding;
import com.ixravio.system.enterprise.data.Instance;
import com.ixravio.system.registry.Registry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * An implementation of DataSerializer that is backed by SRV 3 serialization.
 * Payloads are marshalled through custom SRV translators looked up in the registry.
 *
 * @deprecated
 */
@Deprecated
public class SRV3Serializer extends AbstractDataSerializer {
    /**
     * encoding descriptor
     */
    public static final String ENCODING = "ENCODING_SRV3";

    private static final I18N I18N = I18NFactory.createI18N(SRV3Serializer.class);
    
    /**
     * Registry root under which each payload class may name its translator at "<root>/<class
     * name>/SRV/Class".
     */
    private static final String BASE_CUSTOM_MARSH_REG_PATH = "System/CareAware/Services/Marshallers/Custom";
    /**
     * Registry entry whose value replaces the default package when translator class names are
     * built by convention.
     */
    private static final String BASE_CUSTOM_MARSH_IMPL_REG_PATH = BASE_CUSTOM_MARSH_REG_PATH+"/CustomImplPackage";
    /**
     * Package used for conventional translator names when no CustomImplPackage value is
     * configured.
     */
    private static final String DEFAULT_BASE_CUSTOM_MARSH_PACKAGE = "com.ixravio.careaware.core.binding.marshalling.custom";
    
    /**
     * Cache keyed by payload class name; each value is one initialized translator instance reused
     * by every later call on any thread.
     */
    static final Map<String, AbstractSRVBusServiceTranslator> LOADED_CUSTOM_CLASSES 
        = Collections.synchronizedMap(new HashMap<String, AbstractSRVBusServiceTranslator>());

    /**
     * Creates a new SRV3Serializer.
     */
    public SRV3Serializer() {
        super(ENCODING);
    }

    public byte[] serialize(Object object) throws DataSerializationException {
        // Null in gives null out, so no translator is looked up.
        if (object == null)
            return null;
        
        AbstractSRVBusServiceTranslator ct = null;
        Object toSer = object;
        BusServiceStatus status = null;
        
        // Custom SRV payload class check
        if (object instanceof ServiceReplyMessage) {
            ServiceReplyMessage srm = (ServiceReplyMessage)object;
            // This path builds the bytes itself and never needs a translator.
            if (srm.getReply() == null) {
                // An empty reply (payload null or EmptyPayload) is its status block alone
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    // Encodes in GMT, the same zone the decoder uses in deserialize, so both
                    // directions read time values alike; the class field is set to EmptyPayload so
                    // deserialize skips unmarshalling and returns a reply with a null payload.
                    DecoderFactory.getFactory().createEncoder(out, Encoding.SRV_3, TimeZone.getTimeZone("GMT"))
                            .writeInstance(new Instance("reply").setStruct(new Instance("status_block")
                                    .setShort("status", srm.getStatus().getStatus())
                                    .setString("desc", srm.getStatus().getDetail())
                                    .setLong("code", srm.getStatus().getErrorCode())
                                    .setString("class", EmptyPayload.class.getName())));
                } catch (Throwable t) {
                    throw new DataSerializationException(t);
                }
                return out.toByteArray();
            }
            // The translator is chosen by the runtime class of the payload, not of the reply
            // wrapper.
            ct = getCustomTranslator(srm.getPayload().getClass());
            toSer = srm.getPayload();
            status = new BusServiceStatus(srm.getStatus().getStatus(),
                    srm.getStatus().getDetail(),
                    srm.getStatus().getErrorCode());
            // The payload class name travels in the status block so deserialize can pick the same
            // translator when reading these bytes back.
            status.setPayloadClass(srm.getPayload().getClass().getName());
        } else {
            ct = getCustomTranslator(object.getClass());
        }
        
        // Let's do the marshalling through the custom translator
        try {
            // A null status means a plain object was given, so the one-argument form is used;
            // replies go through the form that also writes the status.
            return (byte[])(status == null ? ct.serialize(toSer) : ct.serialize(toSer, status));
        } catch (Throwable t) {
            throw new DataSerializationException(t);
        }
    }

    /**
     * With no map there is never a caller-named class, so the bytes are always read as a
     * ServiceReplyMessage.
     */
    public <O> O deserialize(byte[] stream) throws DataSerializationException {
        // See with map
        return deserialize(stream, null);
    }
    
    public <O> O deserialize(byte[] stream, Map<String, String> map) throws DataSerializationException {
        // Empty or null bytes give null instead of a decode attempt.
        if (stream == null || stream.length == 0)
            return null;
        
        String desiredPayloadClass = (map == null ? null : map.get("PARAM_PAYLOAD_CLASS"));
        
        // Check to see if we need to custom process it 
        if (desiredPayloadClass != null && !desiredPayloadClass.equals(ServiceReplyMessage.class.getName())) {
            // A named class other than ServiceReplyMessage means the bytes hold that payload
            // alone, with no status block to read.
            AbstractSRVBusServiceTranslator ct = getCustomTranslator(desiredPayloadClass);
            try {
                return (O)ct.deserialize(stream);
            } catch (Throwable t) {
                throw new DataSerializationException(t);
            }
        }
        
        Decoder decoder = DecoderFactory.getFactory().createDecoder(new ByteArrayInputStream(stream), Encoding.SRV_3,
                TimeZone.getTimeZone("GMT"));
        Instance inst;
        try {
            inst = decoder.readInstance();
        } catch (Throwable th) {
            throw new DataSerializationException(
                    I18N.translate("error.readInst",
                        "Failed to read SRV instance"), th);
        }

        if (inst == null) {
            throw new DataSerializationException(
                    I18N.translate("error.readInst",
                    "Failed to read SRV instance"));
        }

        // Read from the outer instance before the loop below replaces it; throws when there is no
        // status block.
        BusServiceStatus transStatus = getTransStatusBlock(inst);
        // Peel off status block if any such as in a ServiceReplyMessage
        for (Object element : inst.getDeclaration().getElements()) {
            Declaration decl = (Declaration) element;
            if (!decl.getName().equals("status_block")) {
                // Moves to the first struct not named status_block, the payload body; if every
                // element is status_block, inst stays the whole reply.
                inst = inst.getStruct(decl.getName());
                break;
            }
        }
        
        String payloadClass = transStatus.getPayloadClass();
        Object payload = null;
        // An absent, empty or EmptyPayload class leaves payload null, so the result still carries
        // the status.
        if (payloadClass != null && payloadClass.length() > 0 
                && !payloadClass.equals(EmptyPayload.class.getName())) {
            AbstractSRVBusServiceTranslator ct = getCustomTranslator(payloadClass);
            try {
                payload =  ct.unmarshall(inst);
            } catch (Throwable t) {
                throw new DataSerializationException(t);
            }
        }
        
        ServiceReplyMessage retVal = new ServiceReplyMessage();
        retVal.setPayload(payload);
        retVal.setStatus(new ServiceTransactionStatus(transStatus.getStatus(),
                transStatus.getDetail(),
                transStatus.getErrorCode()));
        
        return (O)retVal;
    }
    
    /**
     * Serves cached translators by name; on a miss it loads the class so the Class overload can
     * resolve one. A failure thrown by that overload is also caught here and rewrapped under the
     * class-loading message.
     */
    private static AbstractSRVBusServiceTranslator getCustomTranslator(String className) {
        try {
            if (LOADED_CUSTOM_CLASSES.containsKey(className)) {
                return LOADED_CUSTOM_CLASSES.get(className);
            }
            return getCustomTranslator(ObjectLoader.DEFAULT.loadClass(className));
        } catch (Exception | NoClassDefFoundError e) {
            throw
            new DataSerializationException(
                    I18N.translate("error.loadClass",
                            "Error loading class: {0}",
                            className), e);
        }
    }
    
    private static AbstractSRVBusServiceTranslator getCustomTranslator(Class<?> cls) {
        if (LOADED_CUSTOM_CLASSES.containsKey(cls.getName())) {
            return LOADED_CUSTOM_CLASSES.get(cls.getName());
        }
        try {
            //find out if this is the serializer by looking for first explicitly defined marshaling
            Registry.Context ctx;
            // Lookups go through the registry tied to the payload class's own class loader.
            Registry registry = Registry.registry(cls.getClassLoader());
            
            
            //if we have serializer define we want use it's translator
            if ((ctx = registry.lookup("Config/" + BASE_CUSTOM_MARSH_REG_PATH 
                    + "/"+cls.getName()+"/SRV/Class")) == null) {
                // Reached only when the Config lookup returns null, so Config entries override
                // Default ones.
                ctx = registry.lookup("Default/" + BASE_CUSTOM_MARSH_REG_PATH 
                    + "/"+cls.getName()+"/SRV/Class");
            }
            
            String className;
            
            // No explicit entry, or one with a null value, falls back to the package-plus-name
            // convention.
            if (ctx == null || ctx.value().get() == null) {
                
                if ((ctx = registry.lookup("Config/" + BASE_CUSTOM_MARSH_IMPL_REG_PATH)) == null) {
                    ctx = registry.lookup("Default/" + BASE_CUSTOM_MARSH_IMPL_REG_PATH);
                }
                
                String pkg = (ctx != null && ctx.value().get() != null ? ctx.value().get()
                        : DEFAULT_BASE_CUSTOM_MARSH_PACKAGE);
                
                // Get simple class name, no package name
                String simpleName = cls.getName().substring(cls.getName().lastIndexOf(".")+1);
                // For example, class a.b.Order with no configured package gives
                // com.ixravio.careaware.core.binding.marshalling.custom.OrderCustomSerializer.
                className = pkg + "." + simpleName + "CustomSerializer";
            } else {
                className = ctx.value().get();
            }
           
            // Needs a public no-argument constructor; a class not of the translator type fails the
            // cast and is reported as a marshaller loading error.
            AbstractSRVBusServiceTranslator retVal =
                (AbstractSRVBusServiceTranslator)ObjectLoader.DEFAULT.loadClass(className).newInstance();
            retVal.initialize();
            // Cached only after initialize succeeds, so a failed setup is retried on the next call
            // rather than reused.
            LOADED_CUSTOM_CLASSES.put(cls.getName(), retVal);
            return retVal;
        } catch (Exception | NoClassDefFoundError e) {
            throw
            new DataSerializationException(
                    I18N.translate("error.loadCustom",
                            "Error loading custom SRV marshaller for class: {0}",                            
                            cls.getName()), e);
        }
    }
    
    private static BusServiceStatus getTransStatusBlock(Instance inst) throws DataSerializationException {
        if (inst.exists("status_block")) {
            Instance statInst = inst.getStruct("status_block");
            if (statInst != null) {
                // Start values kept for any of the four fields missing from the block.
                BusServiceStatus retVal = new BusServiceStatus((short)4, "", 0);
                if (statInst.exists("status"))
                    retVal.setStatus((short)statInst.getShort("status"));
                if (statInst.exists("desc"))
                    retVal.setDetail(statInst.getString("desc"));
                if (statInst.exists("code"))
                    retVal.setErrorCode((int)statInst.getLong("code"));
                if (statInst.exists("class"))
                    retVal.setPayloadClass(statInst.getString("class"));

                return retVal;
            }
        }
        // A reply without a status block cannot be rebuilt, so it is an error rather than a null
        // result.
        throw new DataSerializationException(I18N.translate("error.missingStatus",
                "ServiceReplyMessage is missing status block"));
    }
}
