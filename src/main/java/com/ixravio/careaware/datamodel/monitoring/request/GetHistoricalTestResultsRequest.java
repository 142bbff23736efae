/*
 * Describes a query for stored test results, filtered by time interval, test type, status, code,
 * name space and correlation id. Requests are made only through the nested Builder. Its defaults
 * match the outer fields' defaults, and its setters reject null for every reference field except
 * correlationId.
 */
package com.ixravio.careaware.datamodel.monitoring.request;

import com.ixravio.careaware.datamodel.monitoring.TestResultStatus;

import org.joda.time.Interval;

public class GetHistoricalTestResultsRequest {
    /**
     * Spans every instant a long millisecond value can express, so a request with no interval set
     * excludes no time. Joda Interval is immutable, so this one instance is shared by every
     * builder and request.
     */
    private static Interval DEFAULT_INTERVAL = new Interval(Long.MIN_VALUE, Long.MAX_VALUE);

    private Interval interval = DEFAULT_INTERVAL;
    private String testType = "";
    private TestResultStatus testResultStatus = TestResultStatus.UNKNOWN;
    /**
     * A request whose builder never had code() called keeps -1.
     */
    private int code = -1;
    private String nameSpace = "";
    private String correlationId = "";

    public static class Builder {
        private Interval interval = DEFAULT_INTERVAL;
        private String testType = "";
        private TestResultStatus testResultStatus = TestResultStatus.UNKNOWN;
        private int code = -1;
        private String nameSpace = "";
        private String correlationId = "";

        public Builder interval(Interval interval) throws IllegalArgumentException {
            if (interval == null) {
                throw new IllegalArgumentException("Interval may not be null");
            }
            this.interval = interval;
            return this;
        }
        
        public Builder testType(String testType) throws IllegalArgumentException {
            if (testType == null) {
                throw new IllegalArgumentException("Test type may not be null");
            }
            this.testType = testType;
            return this;
        }
        
        public Builder testResultStatus(TestResultStatus testResultStatus) throws IllegalArgumentException {
            if (testResultStatus == null) {
                throw new IllegalArgumentException("Test result status may not be null");
            }
            this.testResultStatus = testResultStatus;
            return this;
        }
        
        public Builder code(int code) {
            this.code = code;
            return this;
        }
        
        /**
         * Unlike the other string setters, this stores null when given it, so getCorrelationId can
         * return null.
         */
        public Builder correlationId(String correlationId) {
            this.correlationId = correlationId;
            return this;
        }
        
        public Builder nameSpace(String nameSpace) throws IllegalArgumentException {
            if (nameSpace == null) {
                throw new IllegalArgumentException("Name space may not be null");
            }
            this.nameSpace = nameSpace;
            return this;
        }
        
        public GetHistoricalTestResultsRequest build() {
            return new GetHistoricalTestResultsRequest(this);
        }
    }
    
    /**
     * Every value is copied out of the builder, so later builder calls do not change a request
     * already built, and one builder can produce several requests.
     */
    private GetHistoricalTestResultsRequest(Builder builder) {
        this.interval = builder.interval;
        this.testType = builder.testType;
        this.testResultStatus = builder.testResultStatus;
        this.code = builder.code;
        this.nameSpace = builder.nameSpace;
        this.correlationId = builder.correlationId;
    }

    public Interval getInterval() {
        return interval;
    }
 
    public String getTestType() {
        return this.testType;
    }
    
    public TestResultStatus getTestResultStatus() {
        return this.testResultStatus;
    }
    
    public int getCode() {
        return this.code;
    }
    
    public String getNameSpace() {
        return this.nameSpace;
    }

    public String getCorrelationId() {
        return correlationId;
    }
}
