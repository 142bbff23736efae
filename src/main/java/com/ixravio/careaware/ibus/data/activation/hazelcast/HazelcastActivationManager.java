/*
 * Shares activation capacity among the managers of one group and name on this machine. The
 * constructor takes a per-container Member, a Hazelcast instance reference-counted across the JVM,
 * and builds a HazelcastRegistry. That registry publishes its serialized Entry under its own id in
 * a map named after the group and name, and keeps the maximum in one map shared by all groups.
 * Entry events from other registries and membership changes schedule an analysis. The @PreDestroy
 * hook closes the registry, which releases the Member; the last release shuts the instance down.
 */
package com.ixravio.careaware.ibus.data.activation.hazelcast;

import com.hazelcast.cluster.MembershipEvent;
import com.hazelcast.cluster.MembershipListener;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryMergedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.ixravio.careaware.ibus.container.ContainerUtils;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.DataGroup;
import com.ixravio.careaware.ibus.core.annotation.DataName;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.activation.ActivationManager;
import com.ixravio.careaware.ibus.data.activation.impl.ActivationHandlerRegistry;
import com.ixravio.careaware.ibus.data.activation.impl.ActivationHandlerRegistryInfo;
import com.ixravio.careaware.ibus.data.activation.impl.BasicActivationManager;
import com.ixravio.careaware.ibus.data.serialize.DataSerializer;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.icommand.ContextData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PreDestroy;

/**
 * An {@link ActivationManager} across the containers of this machine, which meet as a Hazelcast cluster on loopback
 * (TCP on the ports of {@link ContainerUtils#HAZELCAST_PORT_LIST}, default 5701-5710; no multicast). Each manager is
 * one registry, kept in a cluster map (encoded by the bound {@link DataSerializer}) with its join time and counts; on
 * any change every registry works out its share of the maximum from the same eldest-first list.
 */
public class HazelcastActivationManager extends BasicActivationManager {
    private static final I18N I18N = I18NFactory.createI18N(HazelcastActivationManager.class);

    /** The cluster members of this JVM by container name */
    private static final Map<String, Member> MEMBERS = new HashMap<>();

    private final HazelcastRegistry cluster;

    HazelcastActivationManager(@DataGroup String group, @DataName String name, DataSerializer serializer,
            ObjectLoader loader) {
        super(group, name);
        String containerName = loader.lookupByName("containerName");
        ContextData containerConfig = loader.lookupByName("containerConfig");
        // Without a container config the port list is null, and acquire falls back to its default
        // ports.
        List<?> ports = (containerConfig == null) ? null : containerConfig.getList(ContainerUtils.HAZELCAST_PORT_LIST);
        // String.valueOf turns a missing container name into "null", so all such managers share
        // one member. The base environment goes into the cluster name, and Hazelcast members with
        // different cluster names never join each other.
        cluster = new HazelcastRegistry(IBusUtils.uniqueString(), Member.acquire(String.valueOf(containerName),
                "ibus-activation-" + loader.lookupByName("baseEnvironment"), ports), serializer);
        setRegistry(cluster);
    }

    /**
     * Leaves the cluster: deactivates the handlers, then frees this registry's share for the others.
     */
    @PreDestroy
    private void release() {
        cluster.close();
    }

    /** A registry's entry in the cluster map */
    private static final class Entry {
        /**
         * UUID of the Hazelcast member that wrote the entry; memberRemoved matches on it to drop
         * the entries of a member that left.
         */
        private String member;
        /**
         * Cluster time at creation, the first sort key of getAllRegistryInfo.
         */
        private long joinedAt;
        /**
         * The counts last published, compared in updateOthers to skip unchanged writes.
         */
        private ActivationHandlerRegistryInfo info;
    }

    /**
     * The registry of this manager, one entry of the map of its group and name.
     */
    private final class HazelcastRegistry extends ActivationHandlerRegistry implements MembershipListener,
            EntryAddedListener<String, byte[]>, EntryUpdatedListener<String, byte[]>,
            EntryRemovedListener<String, byte[]>, EntryMergedListener<String, byte[]> {
        private final String id;
        private final Member member;
        private final DataSerializer serializer;
        private final IMap<String, byte[]> registries;
        private final IMap<String, Integer> maxActive;
        /**
         * Names this registry's map and is its key in the shared maxActive map; group and name
         * come from the enclosing manager.
         */
        private final String key = group + "//" + name;
        private final Entry entry = new Entry();
        private final UUID entryListener;
        private final UUID membershipListener;
        private volatile boolean closed;

        private HazelcastRegistry(String id, Member member, DataSerializer serializer) {
            super(id);
            this.id = id;
            this.member = member;
            this.serializer = serializer;
            // One map per group and name, so only registries of the same group and name see each
            // other's entries.
            registries = member.hazelcast.getMap("ibus.activation." + key);
            maxActive = member.hazelcast.getMap("ibus.activation.max");
            entry.member = member.hazelcast.getCluster().getLocalMember().getUuid().toString();
            // Cluster time rather than the local clock, so every member compares join times on the
            // same clock.
            entry.joinedAt = member.hazelcast.getCluster().getClusterTime();
            // Passing false means events carry no values; changed only needs the key.
            entryListener = registries.addEntryListener(this, false);
            membershipListener = member.hazelcast.getCluster().addMembershipListener(this);
        }

        @Override
        protected int getMaxActive() {
            // A maximum never set reads as 0.
            Integer max = maxActive.get(key);
            return (max == null) ? 0 : max;
        }

        @Override
        protected int setMaxActive(int max) {
            // put returns the old value, so the first call reports 0.
            Integer previous = maxActive.put(key, max);
            return (previous == null) ? 0 : previous;
        }

        @Override
        protected List<ActivationHandlerRegistryInfo> getAllRegistryInfo() {
            // Publishes this registry's own counts first, so the list read next includes its
            // current state.
            updateOthers();
            List<Entry> entries = new ArrayList<>();
            for (byte[] bytes : registries.values()) {
                entries.add(serializer.<Entry>deserialize(bytes));
            }
            // Every registry reads the same map and sorts the same way, so each gets the same
            // list. For example, entries (100, b), (100, a) and (90, c) sort to c, a, b: join time
            // first, with ties broken by ID.
            entries.sort(Comparator.<Entry>comparingLong(e -> e.joinedAt).thenComparing(e -> e.info.getID()));
            List<ActivationHandlerRegistryInfo> infos = new ArrayList<>();
            for (Entry e : entries) {
                infos.add(e.info);
            }
            return infos;
        }

        /** Publishes this registry's counts when they changed */
        @Override
        protected void updateOthers() {
            ActivationHandlerRegistryInfo info = getInfo();
            // Analyses run on the single registry thread, so the entry is only written here
            if (!closed && (!info.equals(entry.info) || !registries.containsKey(id))) {
                entry.info = info;
                registries.put(id, serializer.serialize(entry));
            }
        }

        /**
         * All four entry events take the same path through changed.
         */
        @Override
        public void entryAdded(EntryEvent<String, byte[]> event) {
            changed(event);
        }

        @Override
        public void entryUpdated(EntryEvent<String, byte[]> event) {
            changed(event);
        }

        @Override
        public void entryRemoved(EntryEvent<String, byte[]> event) {
            changed(event);
        }

        @Override
        public void entryMerged(EntryEvent<String, byte[]> event) {
            changed(event);
        }

        @Override
        public void memberAdded(MembershipEvent event) {
            analyze();
        }

        /** Drops the registries of a member that left without releasing them */
        @Override
        public void memberRemoved(MembershipEvent event) {
            // Every surviving member runs this, so an entry may be removed more than once.
            // Removing a key that is already gone changes nothing.
            String left = event.getMember().getUuid().toString();
            for (Map.Entry<String, byte[]> e : registries.entrySet()) {
                if (left.equals(serializer.<Entry>deserialize(e.getValue()).member)) {
                    registries.remove(e.getKey());
                }
            }
            // The entries just dropped no longer take part in the analysis this schedules.
            analyze();
        }

        private void changed(EntryEvent<String, byte[]> event) {
            // Events for this registry's own id are ignored, so publishing its own counts does not
            // schedule another analysis of itself.
            if (!id.equals(event.getKey())) {
                analyze();
            }
        }

        private void analyze() {
            if (!closed) {
                // After close no further analysis is scheduled.
                submitAnalyzeTask(false);
            }
        }

        private void close() {
            // Set first, so events that arrive while closing neither schedule analyses nor write
            // the entry again.
            closed = true;
            registries.removeEntryListener(entryListener);
            member.hazelcast.getCluster().removeMembershipListener(membershipListener);
            clear();
            try {
                // The removal runs on the registry's executor and is awaited, so it comes after
                // tasks already queued there.
                getExecutor().submit(() -> registries.remove(id)).get();
            } catch (Exception e) {
                I18N.error("error.leave", "Failed to leave the cluster of {0}", e, key);
            } finally {
                // The executor is shut down and the member released even if the removal failed or
                // was interrupted.
                getExecutor().shutdown();
                Member.release(member);
            }
        }
    }

    /**
     * A cluster member and the number of managers using it.
     */
    private static final class Member {
        private final String containerName;
        private final HazelcastInstance hazelcast;
        /**
         * Changed only inside the synchronized acquire and release, which lock on the class.
         */
        private int users;

        private Member(String containerName, HazelcastInstance hazelcast) {
            this.containerName = containerName;
            this.hazelcast = hazelcast;
        }

        /** @return the container's member, started on the first free port of the list on first use */
        private static synchronized Member acquire(String containerName, String clusterName, List<?> portList) {
            // There is one member per container name, however many managers of any group use it.
            Member member = MEMBERS.get(containerName);
            if (member == null) {
                List<Integer> ports = new ArrayList<>();
                // Entries are parsed through toString, so numbers and numeric strings both work.
                // For example, ["5801", 5802] gives [5801, 5802].
                for (Object port : (portList == null || portList.isEmpty())
                        ? Arrays.asList(5701, 5702, 5703, 5704, 5705, 5706, 5707, 5708, 5709, 5710) : portList) {
                    ports.add(Integer.valueOf(port.toString()));
                }
                HazelcastInstance hazelcast = null;
                // Each attempt rebuilds the config, which picks the first port free at that
                // moment. With 10 ports, attempts run with i from 0 to 10, and a failure at i =
                // 10, the 11th attempt, is rethrown.
                for (int i = 0; hazelcast == null; i++) {
                    try {
                        hazelcast = Hazelcast.newHazelcastInstance(config(clusterName, ports));
                    } catch (HazelcastException e) {
                        // another container took the port in the meantime
                        if (i >= ports.size()) {
                            throw e;
                        }
                    }
                }
                member = new Member(containerName, hazelcast);
                MEMBERS.put(containerName, member);
            }
            // Counts every acquire, whether the member is new or reused.
            member.users++;
            return member;
        }

        private static synchronized void release(Member member) {
            // Only the last release removes the member and shuts its instance down; earlier
            // releases just decrement.
            if (--member.users == 0) {
                MEMBERS.remove(member.containerName);
                member.hazelcast.shutdown();
            }
        }

        private static Config config(String clusterName, List<Integer> ports) {
            Config config = new Config().setClusterName(clusterName);
            config.setProperty("hazelcast.logging.type", "jdk");
            config.setProperty("hazelcast.phone.home.enabled", "false");
            // Without the shutdown hook the instance keeps running until release shuts it down.
            config.setProperty("hazelcast.shutdownhook.enabled", "false");
            config.setProperty("hazelcast.socket.bind.any", "false");
            // Split-brain merge checks start 10 seconds after startup and repeat every 10 seconds.
            config.setProperty("hazelcast.merge.first.run.delay.seconds", "10");
            config.setProperty("hazelcast.merge.next.run.delay.seconds", "10");
            // Auto-increment is off, so the member binds exactly the probed port, and a clash
            // surfaces as the HazelcastException retried in acquire.
            NetworkConfig network = config.getNetworkConfig().setPort(freePort(ports)).setPortAutoIncrement(false);
            network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
            JoinConfig join = network.getJoin();
            join.getMulticastConfig().setEnabled(false);
            join.getAutoDetectionConfig().setEnabled(false);
            // Every port of the list on loopback, the member's own included, is a join candidate,
            // each tried with a 1-second connect timeout.
            join.getTcpIpConfig().setEnabled(true).setConnectionTimeoutSeconds(1);
            for (int port : ports) {
                join.getTcpIpConfig().addMember("127.0.0.1:" + port);
            }
            return config;
        }

        private static int freePort(List<Integer> ports) {
            for (int port : ports) {
                // The probe socket closes before the port is returned, leaving it free for
                // Hazelcast to bind.
                try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                    return port;
                } catch (IOException e) {
                    I18N.trace("Port {0} is taken", port);
                }
            }
            // This is not a HazelcastException, so acquire does not retry it.
            throw new IllegalStateException(I18N.translate("error.noPort", "No free port in {0}", ports));
        }
    }
}
