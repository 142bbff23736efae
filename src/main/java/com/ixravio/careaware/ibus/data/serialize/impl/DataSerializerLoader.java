package com.ixravio.careaware.ibus.data.serialize.impl;

import com.ixravio.careaware.ibus.core.bind.CustomLoader;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.core.bind.SPILoader;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;
import com.ixravio.careaware.ibus.data.serialize.DataSerializer;
import com.ixravio.careaware.ibus.data.serialize.annotation.Encoding;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

/**
 * Loads implementations of data serializers from SPI.
 */
public class DataSerializerLoader
    extends CustomLoader
{
    private static final I18N i18n = I18NFactory.createI18N(DataSerializerLoader.class);

    /**
     * Note: This method will pick the first matched implementation of the data serializer (arbitrary)
     * 
     * @param loader, not null
     * @param encoding, not null
     * @return ds the Data Serializer
     * @throws FailedInstantiationException
     * @throws MissingBindingException
     */
    public static DataSerializer
    newInstance(final ObjectLoader loader, final String encoding)
        throws FailedInstantiationException,
        MissingBindingException
    {
        // The SPI property is this prefix plus the encoding, e.g. encoding "RawBytes" gives
        // "com.ixravio.careaware.ibus.data.serialize.RawBytes".
        final String property = "com.ixravio.careaware.ibus.data.serialize." + encoding;
        // Only the first class found is used. If several implementations match one encoding, which
        // one is picked is arbitrary.
        final Class<? extends DataSerializer> serializerClass =
            new SPILoader<DataSerializer>(DataSerializer.class, property).loadFirstClass();

        if (serializerClass != null) {
            return loader.newInstance(serializerClass);
        } else {
            throw new MissingBindingException(i18n.translate("error.noImplClass",
                "Could not find data serializer implementation for encoding {0}", new Object[] {encoding}));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <C> C
    lookup(final Class<C> klass, final ObjectLoader loader, final LoaderContext context)
        throws Exception
    {
        // Returns null rather than throwing in three cases: other types, a null context, or a
        // missing Encoding annotation. Only the missing annotation is logged.
        if (DataSerializer.class.isAssignableFrom(klass) && context != null) {
            final Encoding enc = context.discoverAnnotation(Encoding.class);
            if (enc != null) {
                return (C) newInstance(loader, enc.value());
            } else {
                i18n.error("missingEncoding", "Unable to find encoding for {0}", new Object[] {klass});
            }
        }
        return null;
    }
}
