/*
 * Builds and parses a "~"-separated connection id made of host, optional user, environment,
 * timestamp and unique string. The public constructor gathers these from the local machine, the
 * clock and a generated unique string. The package constructor takes the parts directly and caches
 * the formatted id, which toString returns. parseId reverses the format, and equality and hashing
 * compare the five parts rather than the cached string.
 */
package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.time.Instant;
import java.util.Objects;

/**
 * Connection identifier.
 * 
 */
public class ConnectionIdentifier {
    protected static final String SEP = "~";
    private static final I18N I18N = I18NFactory.createI18N(ConnectionIdentifier.class);

    private final String host;
    private final String user;
    private final String env;
    private final String dttm;
    private final String uid;
    private final String id;


    public static ConnectionIdentifier parseId(final String connectionId) {
        // Because the parts are joined with "~", a part that itself contains "~" changes the count
        // here; for example, a six-part string is rejected.
        String[] parts = connectionId.split(SEP);
        // Four parts means the id was formatted with an empty user, e.g. "host~env~time~uid" gives
        // user "", so such ids round-trip to an equal object.
        if (parts.length == 4) {
            // format without a user part
            return new ConnectionIdentifier(parts[0], "", parts[1], parts[2], parts[3]);
        } else if (parts.length == 5) {
            return new ConnectionIdentifier(parts[0], parts[1], parts[2], parts[3], parts[4]);
        } else {
            throw new IllegalArgumentException(
                    I18N.translate("invalid", "connectionId={0} does not match expected format", connectionId));
        }
    }

    static String lookupUser() {
        // Try "username", falling back to "user"
        String user = System.getenv("username");
        if (IBusUtils.isEmpty(user)) {
            user = System.getenv("user");
        }
        if (user == null) {
            user = "";
        }

        String citrixClient = System.getenv("clientname");
        if (!IBusUtils.isEmpty(citrixClient)) {
            // append the citrix client name as user@client
            user = user + "@" + citrixClient;
        }
        
        return user;
    }
    
    public ConnectionIdentifier(final String env) {
        this(IBusUtils.getHostName(), lookupUser(), env, Instant.now().toString(), IBusUtils.uniqueString());
    }

    ConnectionIdentifier(final String host, final String user, final String env, final String dttm,
                                final String uid) {
        super();
        this.host = host;
        this.user = user;
        this.env = env;
        this.dttm = dttm;
        this.uid = uid;
        // The id is built last so every field it reads is already assigned; subclasses overriding
        // formatFullId run before their own fields exist.
        this.id = formatFullId();
    }

    protected String formatFullId() {
        StringBuilder b = new StringBuilder();
        b.append(this.host);
        b.append(SEP);
        // The user and its separator are dropped when empty, which is what produces the four-part
        // form parseId accepts.
        if (!IBusUtils.isEmpty(this.user)) {
            b.append(this.user);
            b.append(SEP);
        }
        
        b.append(this.env);
        b.append(SEP);
        b.append(this.dttm);
        b.append(SEP);
        b.append(this.uid);
        
        return b.toString();
    }
    
    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }
    
    public String getEnv() {
        return env;
    }

    public String getDttm() {
        return dttm;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return this.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, user, env, dttm, uid);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || (getClass() != obj.getClass())) {
            return false;
        }
        ConnectionIdentifier other = (ConnectionIdentifier)obj;
        return Objects.equals(host, other.host) && Objects.equals(user, other.user) && Objects.equals(env, other.env)
                   && Objects.equals(dttm, other.dttm) && Objects.equals(uid, other.uid);
    }


}
