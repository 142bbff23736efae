package com.ixravio.careaware.ibus.dns;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * The DnsLookup class is used to lookup SRV and TXT DNS Records.
 */
public class DnsLookup {

    /**
     * Suppress default constructor for noninstantiability
     */
    private DnsLookup() {
    }

    private static final String DNS_SERVERS_KEY = "dns_servers";
    private static final String DNS_SUFFIX_KEY = "dns_suffix";
    private static final String PRIMARY_DNS_SUFFIX_KEY = "primary_dns_suffix";
    private static final String HOST_NAME_KEY = "host_name";

    /**
     * This system property is used to provide the DNS search list in situations where a DNS server is not available in the current setup. It takes priority over other methods of determining the search list.
     * Note that the value of this system property is appended to custom record names. For instance, if a TXT record is installed into the DNS server with name _ibusclient.example.com which holds the default
     * port, a topic factory could obtain these service records on the client by setting this system property to include the base domain (e.g example.com) and call
     * DnsLookup.lookupTxtRecords("ibusclient").
     */
    public static final String DNS_SEARCH_SUFFIX_PROP = "ibus.dns.lookup.searchlist";

    /**
     * This system property is used to set the DNS resolver timeout in seconds. The value is an integer.
     */
    public static final String DNS_TIMEOUT_PROP = "ibus.dns.lookup.timeout";

    private static final I18N I18N = I18NFactory.createI18N(DnsLookup.class);

    /**
     * Orders by ascending priority, then descending weight. Example: (p10,w5), (p10,w60), (p0,w1)
     * sorts to (p0,w1), (p10,w60), (p10,w5).
     */
    public static final Comparator<SrvConnectionRecord> SRV_RECORD_COMPARATOR = new SrvRecordComparator();

    /**
     * Maps a language code to the field labels that ipconfig /all prints in that language. The
     * labels are matched as substrings of output lines, so each label must match its ipconfig text
     * exactly.
     */
    public static final Map<String, Map<String, String>> translations;

    static {
        // Both the inner and outer maps are made unmodifiable before the field is assigned, so
        // callers cannot change the labels.
        final Map<String, Map<String, String>> tempTrans = new HashMap<String, Map<String, String>>();

        Map<String, String> tempLang = new HashMap<String, String>();
        tempLang.put(HOST_NAME_KEY, "Host Name");
        tempLang.put(PRIMARY_DNS_SUFFIX_KEY, "Primary Dns Suffix");
        tempLang.put(DNS_SUFFIX_KEY, "DNS Suffix Search List");
        tempLang.put(DNS_SERVERS_KEY, "DNS Servers");
        tempTrans.put("en", IBusUtils.unmodifiable(tempLang));

        tempLang = new HashMap<String, String>();
        tempLang.put(HOST_NAME_KEY, "Host-Name");
        tempLang.put(PRIMARY_DNS_SUFFIX_KEY, "Prim\\u00e4res DNS-Suffix");
        tempLang.put(DNS_SUFFIX_KEY, "DNS-Suffixsuchliste");
        tempLang.put(DNS_SERVERS_KEY, "DNS-Server");
        tempTrans.put("de", IBusUtils.unmodifiable(tempLang));

        tempLang = new HashMap<String, String>();
        tempLang.put(HOST_NAME_KEY, "Nombre de host");
        tempLang.put(PRIMARY_DNS_SUFFIX_KEY, "Sufijo DNS principal");
        tempLang.put(DNS_SUFFIX_KEY, "Lista de b\\u00fasqueda de sufijos DNS");
        tempLang.put(DNS_SERVERS_KEY, "Servidores DNS");
        tempTrans.put("es", IBusUtils.unmodifiable(tempLang));

        tempLang = new HashMap<String, String>();
        tempLang.put(HOST_NAME_KEY, "Nom de l''h\\u00f4te");
        tempLang.put(PRIMARY_DNS_SUFFIX_KEY, "Suffixe DNS principal");
        tempLang.put(DNS_SUFFIX_KEY, "Liste de recherche du suffixe DNS");
        tempLang.put(DNS_SERVERS_KEY, "Serveurs DNS");
        tempTrans.put("fr", IBusUtils.unmodifiable(tempLang));

        tempLang = new HashMap<String, String>();
        tempLang.put(HOST_NAME_KEY, "Hostnaam");
        tempLang.put(PRIMARY_DNS_SUFFIX_KEY, "Primair DNS-achtervoegsel");
        tempLang.put(DNS_SUFFIX_KEY, "Zoeklijst DNS-achtervoegsel");
        tempLang.put(DNS_SERVERS_KEY, "DNS-Server");
        tempTrans.put("nl", IBusUtils.unmodifiable(tempLang));

        tempLang = new HashMap<String, String>();
        tempLang.put(HOST_NAME_KEY, "Nome do host");
        tempLang.put(PRIMARY_DNS_SUFFIX_KEY, "Sufixo DNS prim\\u00e1rio");
        tempLang.put(DNS_SUFFIX_KEY, "Lista de pesquisa de sufixo DNS");
        tempLang.put(DNS_SERVERS_KEY, "Servidores DNS");
        tempTrans.put("pt", IBusUtils.unmodifiable(tempLang));

        translations = IBusUtils.unmodifiable(tempTrans);
    }

    /**
     * Performs a DNS TXT lookup for the given name. The lookup automatically uses the DNS search suffixes and tries to be as fast as a straight Lookup (optimally requiring a single query, but possibly more)
     *
     * @param name
     *            The name to lookup (not fully qualified -- search suffixes will be appended)
     * @return The TXT records
     */
    public static List<TxtRecord> lookupTxtRecords(final String name) {
        // Never throws: any failure or empty answer comes back as an empty list.
        List<Record> records = lookup(name, Type.TXT);
        // translate/copy records to avoid exposing a dependency on dnsjava
        List<TxtRecord> txtEntries = new ArrayList<TxtRecord>(records.size());
        for (Record record : records) {
            // Answers of any other record type are skipped.
            if (record instanceof org.xbill.DNS.TXTRecord) {
                org.xbill.DNS.TXTRecord txtRecord = (org.xbill.DNS.TXTRecord) record;
                txtEntries.add(new TxtRecord(txtRecord.getName().toString(), new ArrayList<String>(txtRecord.getStrings())));
            }
        }
        return txtEntries;
    }

    /**
     * Performs a DNS SRV lookup for the given name. The lookup automatically uses the DNS search suffixes and tries to be as fast as a straight Lookup (optimally requiring a single query, but possibly more).
     * The records are also sorted by priority and weight.
     *
     * @param name
     *            The name to lookup (not fully qualified -- search suffixes will be appended)
     * @return The SRV records
     */
    public static List<SrvConnectionRecord> lookupSrvRecords(final String name) {
        List<Record> records = lookup(name, Type.SRV);
        // translate/copy records to avoid exposing a dependency on dnsjava
        List<SrvConnectionRecord> srvEntries = new ArrayList<SrvConnectionRecord>(records.size());
        for (Record record : records) {
            if (record instanceof org.xbill.DNS.SRVRecord) {
                org.xbill.DNS.SRVRecord srvRecord = (org.xbill.DNS.SRVRecord) record;
                String target = srvRecord.getTarget().toString();
                // A name with a trailing dot is turned into a plain host name. Example:
                // "host.example.com." becomes "host.example.com".
                if (target.endsWith(".")) {
                    target = target.substring(0, target.length() - 1);
                }
                srvEntries.add(new SrvConnectionRecord(target, srvRecord.getPort(), srvRecord.getWeight(), srvRecord.getPriority()));
            }
        }
        // The sort is stable, so records with equal priority and weight keep the order the DNS
        // answer gave them.
        Collections.sort(srvEntries, SRV_RECORD_COMPARATOR);
        return srvEntries;
    }

    /**
     * Returns the DNS search path.
     *
     * @return the DNS search path.
     */
    public static String getDnsSearchPath() {
        Set<String> searchSet;
        // Any os.name that does not contain "windows" is treated as Unix and read from
        // /etc/resolv.conf.
        if (System.getProperty("os.name", "").toLowerCase().contains("windows")) {
            searchSet = getDnsSearchSetWindows();
        } else {
            searchSet = getDnsSearchSetUnix();
        }
        // Joins entries with commas in insertion order. Example: {a.com, b.com} gives
        // "a.com,b.com"; an empty set gives "".
        StringBuilder searchlist = new StringBuilder();
        for (String searchItem : searchSet) {
            if (searchlist.length() > 0) {
                searchlist.append(",");
            }
            searchlist.append(searchItem);
        }
        return searchlist.toString();
    }

    /**
     * Search path and timeout are applied again on every call, so changes to the system properties
     * take effect on the next lookup. Exceptions are logged and turned into an empty list.
     */
    static List<Record> lookup(final String name, final int type) {
        I18N.trace("Looking up DNS {0} records for name={1}", Type.string(type), name);
        configureDnsSearchPath();
        configureTimeout();
        try {
            Lookup dnsjava = new Lookup(name, type);
            Record[] answers = dnsjava.run();

            if (answers == null || answers.length == 0) {
                // Reset the lookup engine and see if we should try again
                ResolverConfig.refresh();
                Lookup.refreshDefault();
                configureTimeout();
                // The retry happens at most once per call.
                if (shouldRetry(dnsjava.getResult(), dnsjava.getErrorString())) {
                    I18N.trace("DNS {0} lookup error: {1} - {2}. Clearing cache and trying again.", Type.string(type), dnsjava.getResult(), dnsjava.getErrorString());
                    dnsjava = new Lookup(name, type);
                    answers = dnsjava.run();
                }
            }
            if (answers == null || answers.length == 0) {
                I18N.log("log.noRecords", "No DNS {0} records found for name={1}. Lookup Result: {2} - {3}", Type.string(type), name, dnsjava.getResult(), dnsjava.getErrorString());
            } else {
                // This is a fixed-size view of the answer array, so callers cannot add or remove
                // elements.
                return Arrays.asList(answers);
            }
        } catch (Exception e) {
            I18N.error("error.lookup", "Error looking up DNS {0} name={1}.", e, Type.string(type), name);
        }

        return IBusUtils.emptyList();
    }

    /**
     * Precedence: the ibus.dns.lookup.searchlist property, then the OS search path, then the
     * domain of the local canonical host name. Example: "host1.example.com" gives "example.com"; a
     * host name with no dot gives no search list.
     */
    static void configureDnsSearchPath() {
        String searchlist = System.getProperty(DNS_SEARCH_SUFFIX_PROP);

        if (IBusUtils.isEmpty(searchlist)) {
            searchlist = getDnsSearchPath(); // Get search path from OS
            if (IBusUtils.isEmpty(searchlist)) {
                try { // Fall back to the domain of the local host name
                    String hostName = InetAddress.getLocalHost().getCanonicalHostName();
                    int index = hostName.indexOf('.');
                    if (index > -1) {
                        String domain = hostName.substring(index + 1);
                        I18N.trace("Local computer domain name: {0}", domain);
                        searchlist = domain;
                    }
                } catch (Exception e) {
                    I18N.error("error.localHost", "Error determining local domain name", e);
                }
            }
        }
        if (IBusUtils.isEmpty(searchlist)) {
            // Clearing the property stops a value from an earlier call from being used when
            // nothing was found this time.
            System.clearProperty("dns.search"); // search list property read by dnsjava
        } else {
            System.setProperty("dns.search", searchlist); // search list property read by dnsjava
        }
        I18N.trace("DNS Search List: {0}", searchlist);
    }

    static void configureTimeout() {
        // A blank or unset property leaves the resolver timeout unchanged. A non-integer value is
        // logged and ignored.
        if (!IBusUtils.isBlank(System.getProperty(DNS_TIMEOUT_PROP))) {
            try {
                int timeoutSecs = Integer.parseInt(System.getProperty(DNS_TIMEOUT_PROP));
                Lookup.getDefaultResolver().setTimeout(timeoutSecs);
                I18N.trace("Set DNS resolver timeout={0} seconds", timeoutSecs);
            } catch (NumberFormatException e) {
                I18N.error("error.parseTimeout", "Error parsing resolver timeout", e);
            }
        }
    }

    /**
     * Every result other than 1 is retried unless the error text is exactly "timed out".
     */
    static boolean shouldRetry(final int result, final String error) {
        // An unrecoverable result, we should stop trying
        if (result == 1) {
            return false;
        }

        // No retry after a time out
        if ("timed out".equals(error)) {
            return false;
        }

        // Otherwise try again
        return true;
    }

    private static Set<String> getDnsSearchSetUnix() {
        return parseResolvConf("/etc/resolv.conf");
    }

    /**
     * Collects every token after a "domain" or "search" keyword, in file order, with duplicates
     * dropped. A missing or unreadable file gives an empty or partial set and is logged.
     */
    private static Set<String> parseResolvConf(final String file) {
        Set<String> searchSet = new LinkedHashSet<String>();
        final InputStream in;

        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            I18N.error("error.parseResolvConf", "Unable to parse DNS resolver configuration {0}", e, file);
            return searchSet;
        }
        final InputStreamReader isr = new InputStreamReader(in, Charset.defaultCharset());
        final BufferedReader br = new BufferedReader(isr);
        String line;
        try {
            while ((line = br.readLine()) != null) {
                if (line.startsWith("domain") || line.startsWith("search")) {
                    StringTokenizer st = new StringTokenizer(line);
                    // Skips the keyword itself.
                    st.nextToken();

                    if (!st.hasMoreTokens()) {
                        continue;
                    }

                    while (st.hasMoreTokens()) {
                        searchSet.add(st.nextToken());
                    }
                }
            }
        } catch (IOException e) {
            I18N.error("error.parseResolvConf", "Unable to parse DNS resolver configuration {0}", e, file);
            return searchSet;
        } finally {
            // Closing the outermost reader also closes the underlying file stream.
            IBusUtils.closeNoLog(br);
        }
        return searchSet;
    }

    /**
     * Runs ipconfig /all. Any Throwable is logged and gives an empty set. Parsing also sets
     * dns.server as a side effect.
     */
    private static Set<String> getDnsSearchSetWindows() {
        InputStream is = null;
        try {
            Process p = Runtime.getRuntime().exec("ipconfig /all");
            is = p.getInputStream();
            Set<String> searchSet = parseIpConfigOutput(is);
            p.destroy();
            return searchSet;
        } catch (Throwable t) {
            I18N.error("error.searchWin", "Unable to obtain DNS Search Set on Windows", t);
        } finally {
            IBusUtils.closeNoLog(is);
        }

        return new LinkedHashSet<String>();
    }

    private static Set<String> parseIpConfigOutput(final InputStream in) {
        final int bufSize = 8192;
        final BufferedInputStream b = new BufferedInputStream(in, bufSize);
        // The English retry can reread the output only while the mark is valid. If the first pass
        // read past bufSize bytes, reset fails, the failure is only traced, and the second pass
        // sees no earlier lines.
        b.mark(bufSize);

        Set<String> searchSet = parseIpConfigOutput(b, Locale.getDefault());
        // When the default-locale labels match nothing, the same output is parsed again with
        // English labels. The later pass overwrites dns.server.
        if (searchSet.isEmpty() && Locale.getDefault() != Locale.ENGLISH) {
            try {
                b.reset();
            } catch (IOException e) {
                I18N.trace("Error resetting stream in parseIpConfigOutput", e);
            }
            searchSet = parseIpConfigOutput(b, Locale.ENGLISH);
        }

        return searchSet;
    }

    private static Set<String> parseIpConfigOutput(final InputStream in, Locale locale) {
        Locale loc = (locale != null) ? locale : Locale.getDefault();
        // A language with no entry in translations falls back to the English labels.
        Map<String, String> translationsMap = (translations.get(locale.getLanguage()) != null) ? translations.get(locale.getLanguage()) : translations.get("en");

        String hostName = translationsMap.get(HOST_NAME_KEY);
        String primaryDnsSuffix = translationsMap.get(PRIMARY_DNS_SUFFIX_KEY);
        String dnsSuffix = translationsMap.get(DNS_SUFFIX_KEY);
        String dnsServers = translationsMap.get(DNS_SERVERS_KEY);

        Set<String> searchSet = new LinkedHashSet<String>();
        StringBuilder serverSet = new StringBuilder();

        final BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));
        try {

            String line = null;
            // These flags carry a section across continuation lines: values printed on the lines
            // after a label belong to that label.
            boolean readingSearches = false;
            boolean readingServers = false;

            while ((line = br.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line);
                if (!st.hasMoreTokens()) {
                    // blank line ends a section
                    readingSearches = false;
                    readingServers = false;
                    continue;
                }
                String s = st.nextToken();

                // A line containing " : " starts a new labelled field, which ends any continuation
                // in progress.
                if (line.indexOf(" : ") != -1) {
                    readingSearches = false;
                    readingServers = false;
                }

                if (line.indexOf(hostName) != -1) {
                    // The last token is the host name; only names with more than one label are kept
                    while (st.hasMoreTokens()) {
                        s = st.nextToken();
                    }

                    Name name;
                    try {
                        // A null origin parses the token as given, without appending any domain.
                        name = Name.fromString(s, null);
                    } catch (TextParseException e) {
                        // skip bad name
                        continue;
                    }
                    if (name.labels() == 1) {
                        continue;
                    }

                    searchSet.add(s);
                } else if (line.indexOf(primaryDnsSuffix) != -1 || readingSearches || line.indexOf(dnsSuffix) != -1) {
                    while (st.hasMoreTokens()) {
                        s = st.nextToken();
                    }
                    // A label with an empty value leaves only ":" as the last token. It adds
                    // nothing and does not start a continuation.
                    if (s.equals(":")) {
                        continue;
                    } else {
                        searchSet.add(s);
                        readingSearches = true;
                    }
                } else if (line.indexOf(dnsServers) != -1 || readingServers) {
                    while (st.hasMoreTokens()) {
                        s = st.nextToken();
                    }
                    if (s.equals(":")) {
                        continue;
                    } else {
                        // IPv6 site-local addresses (fec0 prefix) are left out of the server list.
                        if (!s.toLowerCase(loc).startsWith("fec0")) {
                            if (serverSet.length() > 0) {
                                serverSet.append(",");
                            }
                            serverSet.append(s);
                        }
                        readingServers = true;
                    }
                }
            }
        } catch (IOException e) {
            I18N.error("error.parseIpConfig", "Error parsing IP Config output", e);
        }

        // server list property read by dnsjava
        System.setProperty("dns.server", serverSet.toString());
        return searchSet;
    }

    /**
     * Sorts SRV records according to priority (lower numbers have higher priority) and then weight (higher numbers have a higher chance of being selected within a specific priority).
     */
    private static final class SrvRecordComparator implements Comparator<SrvConnectionRecord>, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public int compare(final SrvConnectionRecord o1, final SrvConnectionRecord o2) {
            // A null on either side compares as equal, so nulls stay wherever the stable sort
            // leaves them.
            if (o1 == null || o2 == null) {
                return 0;
            }
            if (o1.getPriority() < o2.getPriority()) {
                return -1;
            } else if (o1.getPriority() > o2.getPriority()) {
                return 1;
            } else if (o1.getWeight() > o2.getWeight()) {
                return -1;
            } else if (o1.getWeight() < o2.getWeight()) {
                return 1;
            }
            return 0;
        }

    }

}
