package com.ixravio.careaware.datamodel.configuration.wizard;

import com.ixravio.careaware.datamodel.configuration.context.schema.ConfigurationSchema;
import com.ixravio.careaware.datamodel.configuration.context.schema.SchemaRule;
import com.ixravio.icommand.ComplexEntry;
import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

import java.util.List;

/**
 * Context keys used to describe wizard page sets, pages, their schemas and display conditions,
 * plus the navigation action strings. WizardNavigationAction builds its lookup from the ACTION_
 * constants, so changing one of those strings changes the text that getWizardNavigationAction
 * accepts. Key ids are plain strings, so two keys sharing an id would address the same context
 * entry. Display conditions pair a condition path with a schema rule, and each condition is a
 * separate ContextData in the list.
 */
public class WizardConfigurationKeys
{
    /**
     * Complete wizard page set including metadata and individual pages
     */
    public static final ContextKey<ContextData> WIZARD_PAGE_SET = new ContextKey<>("wizard.page.set");

    /**
     * Sub pages of a wizard page set
     */
    public static final ContextKey<List<ContextData>> WIZARD_PAGES = new ContextKey<>("wizard.page.set.pages");

    /**
     * Path of a single page.
     */
    public static final ContextKey<String> WIZARD_PATH = new ContextKey<>("wizard.page.path");

    /**
     * Identifier of a single wizard page.
     */
    public static final ContextKey<String> WIZARD_PAGE_ID = new ContextKey<>("wizard.page.id");

    /**
     * Displayed name of a wizard page set or page.
     */
    public static final ContextKey<String> WIZARD_PAGE_DISPLAY = new ContextKey<>("wizard.page.display");

    /**
     * Schema for fields on a wizard page
     */
    public static final ContextKey<ComplexEntry<ConfigurationSchema>>
            WIZARD_PAGE_SCHEMA = new ContextKey<>("wizard.page.schema");

    /**
     * Set of conditions for when to render a page.
     * NOTE: Each condition come with a path pointing to a page element that determines when to render this page.
     */
    public static final ContextKey<List<ContextData>>
            WIZARD_DISPLAY_CONDITIONS = new ContextKey<>("wizard.page.display.conditions");

    /**
     * Path of another page on which this page's display depends
     */
    public static final ContextKey<String>
            WIZARD_DISPLAY_CONDITION_PATH = new ContextKey<>("wizard.display.condition.path");

    /**
     * Rule that determines when to render this page based on the path set to a page element of another page
     */
    public static final ContextKey<ComplexEntry<SchemaRule>>
            WIZARD_DISPLAY_CONDITION_RULE = new ContextKey<>("wizard.display.condition.rule");

    /**
     * Boolean value that indicates whether a child page should be displayed by default
     */
    public static final ContextKey<Boolean>
            WIZARD_ENABLE_CHILD_PAGE_BY_DEFAULT = new ContextKey<>("wizard.enable.child.page.by.default");

    /**
     * String indicating which type of navigation action the user chose
     */
    public static final ContextKey<String>  WIZARD_NAV_ACTION_TYPE = new ContextKey<>("wizard.nav.action.type");

    /**
     * Represents the NEXT action type.
     */
    public static final String ACTION_NEXT = "NEXT";

    /**
     * Represents the ADD action type.
     */
    public static final String ACTION_ADD = "ADD";

    /**
     * Represents the DELETE action type.
     */
    public static final String ACTION_DELETE = "DELETE";

    /**
     * Represents the CANCEL action type.
     */
    public static final String ACTION_CANCEL = "CANCEL";

    /**
     * Represents the PREVIOUS action type.
     */
    public static final String ACTION_PREVIOUS = "PREVIOUS";
}
