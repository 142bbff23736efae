package com.ixravio.careaware.datamodel.configuration.context.schema.utils;

import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

/**
 * Schema utils class with context keys and constants.
 */
public class SchemaUtils {

    /**
     * Boolean indicating if the field is a password field.
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_PASSWORD = new ContextKey<>("schema.custom.type.password");

    /**
     * Time value
     */
    public static final ContextKey<Long> CUSTOM_TYPE_TIME = new ContextKey<>("schema.custom.type.time");

    /**
     * Configure hour of day (0-23)
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_HOUR_OF_DAY = new ContextKey<>("schema.custom.type.hourOfDay");

    /**
     * Configure minute of hour (0-59)
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_MINUTE_OF_HOUR = new ContextKey<>("schema.custom.type.minuteOfHour");

    /**
     * Boolean indicating if the type of the field should be tree.
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_TREE = new ContextKey<>("schema.custom.type.tree");

    /**
     * Load image port.
     */
    public static final ContextKey<int[]> CUSTOM_TYPE_IMAGE = new ContextKey<>("schema.custom.type.image");

    /**
     * RGB code triple.
     */
    public static final ContextKey<String[]> CUSTOM_TYPE_RGB_COLOR = new ContextKey<>("schema.custom.type.rgb");

    /**
     * Boolean indicating if the field contains nested schemas.
     */
    public static final ContextKey<Boolean> NESTED_SCHEMAS = new ContextKey<>("schema.custom.type.nested");

    /**
     * Custom type navigation button.
     */
    public static final ContextKey<ContextData> CUSTOM_TYPE_NAV_BUTTON = new ContextKey<>("schema.custom.type.nav.button");

    /**
     * Constant indicating the path to the configuration element required by custom type.
     */
    public static final ContextKey<String> CUSTOM_TYPE_CONFIG_PATH = new ContextKey<>("schema.custom.type.config.path");

    /**
     * Constant to indicate a location ID. Elements with location IDs must have the {@link #CUSTOM_TYPE_CONFIG_PATH}
     * key specified
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_LOCATION_ID = new ContextKey<>("schema.custom.type.location");

    /**
     * Indicates that the element holds a list of location IDs. These elements must have a {@link #CUSTOM_TYPE_CONFIG_PATH}
     * specified. See {@link #CUSTOM_TYPE_LOCATION_ID}
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_LOCATION_ID_LIST = new ContextKey<>("schema.custom.type.location.list");

    /**
     * Indicates that the element holds device IDs. These elements must have a {@link #CUSTOM_TYPE_CONFIG_PATH} specified.
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_DEVICE_ID = new ContextKey<>("schema.custom.type.device");

    /**
     * Similar to {@link #CUSTOM_TYPE_DEVICE_ID}, except it indicates that the elements stores a list of device IDs.
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_DEVICE_ID_LIST = new ContextKey<>("schema.custom.type.device.list");

    /**
     * Elements indicated by this custom type represent an update assembly.
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_UPDATE_ASSEMBLY = new ContextKey<>("schema.custom.type.updateAssembly");

    /**
     * Elements with this flag specify a file-system directory
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_FILE_DIRECTORY = new ContextKey<>("schema.custom.type.file.directory");

    /**
     * Indicated that the element represents a device vendor
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_DEVICE_VENDOR = new ContextKey<>("schema.custom.type.device.vendor");

    /**
     * Indicates that the value of the node is the device model. The model is dependant on the vendor name value in the
     * container specified by the value of this key.
     */
    public static final ContextKey<String> CUSTOM_TYPE_DEVICE_MODEL = new ContextKey<>("schema.custom.type.device.model");

    /**
     * Indicates that the value of the node is the device version. Selection of version requires both the vendor name
     * and model elements specified in this key.
     */
    public static final ContextKey<String[]> CUSTOM_TYPE_DEVICE_VERSION = new ContextKey<>("schema.custom.type.device.version");

    /**
     * Controlling element of indicator definitions.
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_INDICATOR_DEFINITIONS = new ContextKey<>("schema.custom.type.indicator.definitions");

    /**
     * Data element of indicator definitions.
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_MANUAL_INDICATOR_DEFINITIONS = new ContextKey<>("schema.custom.type.manual.indicator.definitions");

    /**
     * Type of custom validation to perform on an element. Element with this key should always contain type and config
     * data.
     */
    public static final ContextKey<String> CUSTOM_TYPE_VALIDATE_CONFIG = new ContextKey<>("schema.custom.validate.config");
    /**
     * Value for {@link #CUSTOM_TYPE_VALIDATE_CONFIG} on elements that have no other elements available to send a JDBC
     * connection test request.
     */
    public static final String TYPE_VALIDATE_JDBC_CONNECTION = "VALIDATE_JDBC_CONNECTION";
    /**
     * Value for {@link #CUSTOM_TYPE_VALIDATE_CONFIG} on the user name and password elements for millennium connections.
     * The sibling host and database name elements are used to support the test.
     */
    public static final String TYPE_VALIDATE_MILLENNIUM_CREDENTIALS = "VALIDATE_MILLENNIUM_CREDENTIALS";
    /**
     * Value for {@link #CUSTOM_TYPE_VALIDATE_CONFIG} on a host, applicationName or network port name elements for
     * millennium connections. The sibling elements are used to support the test.
     */
    public static final String TYPE_VALIDATE_MILLENNIUM_CONNECTION = "VALIDATE_MILLENNIUM_CONNECTION";
    /**
     * Value for {@link #CUSTOM_TYPE_VALIDATE_CONFIG}. This is similar to {@link #TYPE_VALIDATE_JDBC_CONNECTION}, except
     * that the server initiates an email test scenario.
     */
    public static final String TYPE_VALIDATE_EMAIL_CONFIG = "VALIDATE_EMAIL_CONFIG";

    /**
     * Boolean indicating if the html based group should be collapsed by default
     */
    public static final ContextKey<Boolean> CUSTOM_IS_EXPANDED = new ContextKey<>("schema.custom.type.expanded");

    /**
     * Gets the line count for free text entry fields
     */
    public static final ContextKey<Integer> CUSTOM_LINE_COUNT = new ContextKey<>("schema.custom.line.count");

    /**
     * Flag used to indicate an entry value is a hyperlink
     */
    public static final ContextKey<Boolean> CUSTOM_HYPERLINK = new ContextKey<>("schema.custom.type.hyperlink");

    /**
     * Whether to show row numbers in an editable list
     */
    public static final ContextKey<Boolean> CUSTOM_SHOW_ROW_NUMBERS = new ContextKey<>("schema.custom.row.showNumbers");

    /**
     * Flag used to indicate an entry is enforced with specified values
     */
    public static final ContextKey<String> CUSTOM_ENFORCED_VALUES = new ContextKey<>("schema.custom.envorced.values");

    /**
     * Flag to inform whether all elements should be checked/unchecked
     */
    public static final ContextKey<Boolean> CUSTOM_AUTO_CHECK_UNCHECK = new ContextKey<>("schema.custom.auto.checkUncheck");

    /**
     * Flag used to indicate an entry value summary of a list type value.
     */
    public static final ContextKey<Boolean> CUSTOM_IS_SUMMARY = new ContextKey<>("schema.custom.is.summary");

    /*
     * Constant unit comparisons for time values.
     */
    public static final long TIME_TYPE_MILLI = 1;
    /**
     * Values are in milliseconds. One second is 1000.
     */
    public static final long TIME_TYPE_SECOND = TIME_TYPE_MILLI * 1000;
    /**
     * 60 * 1000 = 60,000 ms.
     */
    public static final long TIME_TYPE_MINUTE = TIME_TYPE_SECOND * 60;
    /**
     * 60 * 60,000 = 3,600,000 ms.
     */
    public static final long TIME_TYPE_HOUR = TIME_TYPE_MINUTE * 60;
    /**
     * 24 * 3,600,000 = 86,400,000 ms. This is a fixed 24-hour day.
     */
    public static final long TIME_TYPE_DAY = TIME_TYPE_HOUR * 24;
    /**
     * 7 * 86,400,000 = 604,800,000 ms. Dividing a millisecond duration by one of these gives a
     * count in that unit, for example 7,200,000 / TIME_TYPE_HOUR = 2.
     */
    public static final long TIME_TYPE_WEEK = TIME_TYPE_DAY * 7;

    /**
     * Boolean flag indicating if the tenant is a system tenant which should show up in top-level tenant lists.
     */
    public static final ContextKey<Boolean> SYSTEM_TENANT_ONLY = new ContextKey<>("schema.custom.tenant.system");

    /**
     * Boolean flag indicating if the tenant is hidden.
     */
    public static final ContextKey<Boolean> TENANT_HIDDEN = new ContextKey<>("schema.custom.tenant.hidden");

    /**
     * Boolean flag indicating if the tenant should be read only.
     */
    public static final ContextKey<Boolean> TENANT_READ_ONLY = new ContextKey<>("schema.custom.tenant.readOnly");

    /**
     * Boolean flag indicating if the selection should be a tenant.
     */
    public static final ContextKey<Boolean> CUSTOM_TYPE_TENANT = new ContextKey<>("schema.custom.type.tenant");

}
