package com.torbetix.greenlight.common.utils;

/**
 * The Severity level of the flaw
 *
 * This enum will hold the mapping for severity values
 */
public enum SeverityLevelEnum
{
    /**
     * The very high enum will map to 5
     */
    VERY_HIGH(5, "Very High", "Very High Severity Flaw"),
    /**
     * The high enum will map to 4
     */
    HIGH(4, "High", "High Severity Flaw"),
    /**
     * The medium enum will map to 3
     */
    MEDIUM(3, "Medium", "Medium Severity Flaw"),
    /**
     * The low enum will map to 2
     */
    LOW(2, "Low", "Low Severity Flaw"),
    /**
     * The very low enum will map to 1
     */
    VERY_LOW(1, "Very Low", "Very Low Severity Flaw"),
    /**
     * The informational enum will map to 0
     */
    INFORMATIONAL(0, "Informational", "Informational Issue");

    /**
     * int value representing the severity level
     */
    private final int value;

    /**
     * The name of the severity that is going to be exported
     */
    private final String capsuleName;

    /**
     * The name used for the comments inside the annotation
     */
    private final String name;

    /**
     * The constructor to create the enums and assign all of their values
     *
     * @param value The value that maps to the enum
     */
    SeverityLevelEnum (int value, String capsuleName, String name)
    {
        // The values run 5 down to 0 in declaration order, and getSeverity depends on them staying
        // unique.
        this.value = value;
        this.capsuleName = capsuleName;
        this.name = name;
    }

    /**
     * Getter method to get the value of this enum
     *
     * @return The value of this enum
     */
    public int getValue()
    {
        // This is the numeric severity that getSeverity matches against.
        return this.value;
    }

    /**
     * Getter method for the capsule Name
     *
     * @return Capsule name of an enum
     */
    public String getCapsuleName()
    {
        return this.capsuleName;
    }

    /**
     * Getter method for getting the enums name
     *
     * @return Name of the enum
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Looks through the values of the Severity enum to see what the severity is.
     *
     * @param valParse The value the get matched up with the enums
     * @param defaultSeverity The default severity enum that is to be returned if
     *                        the severity could not be found
     * @return The Severity level of the flaw
     * @see SeverityLevelEnum
     */
    public static SeverityLevelEnum getSeverity(int valParse, SeverityLevelEnum defaultSeverity)
    {
        SeverityLevelEnum severityLevelVal = null;

        // This is a linear scan over six constants. The first match wins, so duplicate values
        // would make the later one unreachable.
        for(SeverityLevelEnum severityLevel : SeverityLevelEnum.values())
        {
            if (severityLevel.getValue() == valParse)
            {
                severityLevelVal = severityLevel;
                break;
            }
        }

        if (severityLevelVal == null)
        {
            // Any value outside 0 to 5 falls back to the caller's default, which may itself be
            // null.
            severityLevelVal = defaultSeverity;
        }

        return severityLevelVal;
    }
}
