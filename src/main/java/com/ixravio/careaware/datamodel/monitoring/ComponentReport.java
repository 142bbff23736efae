/*
 * Holds a tree of component results, each node with a status, name, message, optional stack trace
 * and child reports, built only through the nested Builder. aggregateTestResults reduces the tree
 * to its most severe status, and getFlatComponentReports lists every node as a childless copy.
 * Both walks track visited nodes by identity, so a node reached by several paths, or through a
 * cycle, is handled once.
 */
package com.ixravio.careaware.datamodel.monitoring;

import com.ixravio.icommand.ContextKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class ComponentReport {
    /**
     * The type parameters tie the first key to one report and the second to a list of reports such
     * as getFlatComponentReports returns.
     */
    public static final ContextKey<ComponentReport> COMPONENT_REPORT_KEY = new ContextKey<ComponentReport>("com.ixravio.careaware.datamodel.monitoring.COMPONENT_REPORT_KEY");
    public static final ContextKey<List<ComponentReport>> FLAT_COMPONENT_REPORTS_KEY = new ContextKey<List<ComponentReport>>("com.ixravio.careaware.datamodel.monitoring.FLAT_COMPONENT_REPORTS_KEY");
    
    private final TestResultStatus result;
    private final String componentName;
    private final String message;
    private final String stackTrace;
    
    /**
     * The constructor keeps the builder's list as is, so a list given to Builder.componentReports
     * is shared, and its later contents show in equals, hashCode and toString.
     */
    private final List<ComponentReport> componentReports;
    public TestResultStatus getResult() {
        return result;
    }
    public String getComponentName() {
        return componentName;
    }
    public String getMessage() {
        return message;
    }
    public String getStackTrace() {
        return stackTrace;
    }
    public List<ComponentReport> getComponentReports() {
        return componentReports;
    }
    
    /**
     * The TreeSet is ordered by MostSevereComparator, so first() is the status with the largest
     * priority. It is never empty, because this node's own result is added before any child's.
     */
    public TestResultStatus aggregateTestResults() {
        SortedSet<TestResultStatus> set = new TreeSet<>(TestResultStatus.MostSevereComparator.INSTANCE);
        IdentityHashMap<ComponentReport, ComponentReport> ids = new IdentityHashMap<>();

        _aggregateTestResults(set, ids);
        return set.first();
    }
    
    /**
     * Pre-order depth-first walk. Marking the node before recursing means a shared child is added
     * once and a cycle back to an ancestor cannot recurse forever; identity is used, so distinct
     * but equal reports are each visited.
     */
    private void _aggregateTestResults(SortedSet<TestResultStatus> set, IdentityHashMap<ComponentReport, ComponentReport> ids) {
        if (!ids.containsKey(this)) {
            ids.put(this, this);
            set.add(result);
            if (componentReports != null) {
                for(ComponentReport report : componentReports) {
                    report._aggregateTestResults(set, ids);
                }
            }
        }
    }
    
    /**
     * Result order is pre-order: a parent, then each child's subtree in list order. For a root R
     * with children A and B, where A has child C, the list is R, A, C, B.
     */
    public List<ComponentReport> getFlatComponentReports() {
        List<ComponentReport> list = new ArrayList<>();
        IdentityHashMap<ComponentReport, ComponentReport> ids = new IdentityHashMap<>();
        
        _getFlatComponentReports(list, ids);
        
        return list;
    }
    
    private void _getFlatComponentReports(List<ComponentReport> list, IdentityHashMap<ComponentReport, ComponentReport> ids) {
        if (!ids.containsKey(this)) {
            ids.put(this, this);
            // copy() sets a fresh child list, then componentReports overrides it with an empty
            // one, so the entry keeps this node's fields but no children.
            list.add(new ComponentReport.Builder()
                .copy(this)
                .componentReports(Collections.<ComponentReport>emptyList())
                .build());
            if (componentReports != null) {
                for(ComponentReport report : componentReports) {
                    report._getFlatComponentReports(list, ids);
                }
            }
        }
    }
    /**
     * Children print through the list's toString, so the text covers the whole subtree.
     */
    @Override
    public String toString() {
        return "ComponentReport [result=" + result + ", componentName="
                + componentName + ", message=" + message + ", stackTrace="
                + stackTrace + ", componentReports=" + componentReports + "]";
    }

    /**
     * The defaults are UNKNOWN status, empty name and message, a null stack trace and an empty
     * immutable child list, so build() works with no setter called.
     */
    public static class Builder {
        private TestResultStatus result = TestResultStatus.UNKNOWN;
        private String componentName = "";
        private String message = "";
        private String stackTrace;
        
        private List<ComponentReport> componentReports = Collections.emptyList();
        
        public Builder result(TestResultStatus result) {
            if (result == null) {
                throw new IllegalArgumentException("Result may not be null");
            }
            this.result = result;
            return this;
        }
        public Builder componentName(String componentName) {
            if (componentName == null) {
                throw new IllegalArgumentException("Component name may not be null");
            }
            
            this.componentName = componentName;
            return this;
        }
        public Builder message(String message) {
            if (message == null) {
                throw new IllegalArgumentException("Message may not be null");
            }

            this.message = message;
            return this;
        }
        public Builder stackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
            return this;
        }
        
        /**
         * A null throwable leaves any earlier stack trace unchanged, whereas stackTrace(String)
         * stores null.
         */
        public Builder stackTrace(Throwable e) {
            if (e != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                this.stackTrace = sw.toString();
            }
            return this;
        }
        
        public Builder componentReports(List<ComponentReport> componentReports) {
            if (componentReports == null) {
                throw new IllegalArgumentException("Component reports may not be null");
            }

            this.componentReports = componentReports;
            return this;
        }
        
        /**
         * The child list is copied into a new ArrayList, but the child reports in it are the same
         * objects as other's.
         */
        public Builder copy(ComponentReport other) {
            if (other == null) {
                throw new IllegalArgumentException("Component report may not be null");
            }
            this.result = other.getResult();
            this.componentName = other.getComponentName();
            this.message = other.getMessage();
            this.stackTrace = other.getStackTrace();
            this.componentReports = new ArrayList<>(other.getComponentReports());
            
            return this;
        }
        
        public ComponentReport build() {
            return new ComponentReport(this);
        }
    }

    private ComponentReport(Builder builder) {
        this.result = builder.result;
        this.componentName = builder.componentName;
        this.message = builder.message;
        this.stackTrace = builder.stackTrace;
        this.componentReports = builder.componentReports;
    }

    /**
     * The child list's hash includes each child's hashCode, so hashing walks the whole subtree.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((componentName == null) ? 0 : componentName.hashCode());
        result = prime
                * result
                + ((componentReports == null) ? 0 : componentReports.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        result = prime * result
                + ((this.result == null) ? 0 : this.result.hashCode());
        result = prime * result
                + ((stackTrace == null) ? 0 : stackTrace.hashCode());
        return result;
    }

    /**
     * List.equals recurses into each child's equals, and the enum status is compared by identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ComponentReport other = (ComponentReport) obj;
        if (componentName == null) {
            if (other.componentName != null)
                return false;
        } else if (!componentName.equals(other.componentName))
            return false;
        if (componentReports == null) {
            if (other.componentReports != null)
                return false;
        } else if (!componentReports.equals(other.componentReports))
            return false;
        if (message == null) {
            if (other.message != null)
                return false;
        } else if (!message.equals(other.message))
            return false;
        if (result != other.result)
            return false;
        if (stackTrace == null) {
            if (other.stackTrace != null)
                return false;
        } else if (!stackTrace.equals(other.stackTrace))
            return false;
        return true;
    }
}
