/*
 * Turns each wizard navigation action into its string constant from WizardConfigurationKeys and
 * back, using a map filled once from values(), so "NEXT" looks up NEXT.
 */
package com.ixravio.careaware.datamodel.configuration.wizard;

import java.util.HashMap;
import java.util.Map;

public enum WizardNavigationAction
{
    NEXT(WizardConfigurationKeys.ACTION_NEXT),
    ADD(WizardConfigurationKeys.ACTION_ADD),
    DELETE(WizardConfigurationKeys.ACTION_DELETE),
    CANCEL(WizardConfigurationKeys.ACTION_CANCEL),
    PREVIOUS(WizardConfigurationKeys.ACTION_PREVIOUS);

    private final String value;
    private static final Map<String, WizardNavigationAction> navigationActions = new HashMap<>();

    /**
     * Runs after every constant is built, so each constant's string is in the map before any
     * lookup.
     */
    static
    {
        for (WizardNavigationAction supportedAction : WizardNavigationAction.values())
        {
            navigationActions.put(supportedAction.getValue(), supportedAction);
        }
    }

    private WizardNavigationAction(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * The lookup is case-sensitive; "next", an unknown string or null returns null.
     */
    public static WizardNavigationAction getWizardNavigationAction(final String value)
    {
        return navigationActions.get(value);
    }
}
