/*
 * Holds the request parameter names that the subscription forms and mailed links use, so each name
 * is spelled in one place and shared by every reader of the request.
 */
package com.evtavan.opencms.modules.subscription.engine;

public interface FormParameter {

    public static final String ID_EMAIL = new String("email");

    public static final String ID_NAME = new String("name");

    public static final String ID_SURNAME = new String("surname");

    public static final String ID_DESCRIPTION = new String("description");

    public static final String ID_ORGANIZATION = new String("organization");

    public static final String ID_ADDRESS = new String("address");

    public static final String ID_ZIPCODE = new String("zipcode");

    public static final String ID_LOCATION = new String("location");

    public static final String ID_COMMAND = new String("command");

    public static final String ID_CATEGORY = new String("category");

    public static final String ID_KEY = new String("key");

    /**
     * Has the same text as ID_CATEGORY, so both constants read the same request parameter.
     */
    public static final String ID_FILTER_CATEGORY = new String("category");

    public static final String ID_FILTER_DATE_FROM = new String("dateFrom");

    public static final String ID_FILTER_DATE_TO = new String("dateTo");

    public static final String ID_FILTER_LIMIT_FROM = new String("limitFrom");

    public static final String ID_FILTER_LIMIT_TO = new String("limitTo");

    /**
     * Subscription.doCreate skips its duplicate-email check only when this parameter equals
     * "true", ignoring case; any other value, or no value at all, keeps the check on.
     */
    public static final String SKIP_CHECK_DUPLICATE_EMAILS = new String("skipCheckDuplicateEmails");
}
