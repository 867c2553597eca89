/*
 * Defines a fixed set of four message keywords, each pairing a type with an id and a pattern built
 * from that id. They are exposed as constants, through a lookup by id that ignores case, and as a
 * read-only list in declaration order. The list field is declared before the constants and filled
 * by the static block after them, so static initialization has to run in that textual order.
 */
package com.evtavan.opencms.modules.subscription.om;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageKeywords {
    private static List list = new ArrayList();

    public static final Keyword SUBSCRIBER_EMAIL = new KeywordImpl(Keyword.TYPE_SUBSCRIBER, Keyword.ID_SUBSCRIBER_EMAIL);
    public static final Keyword SUBSCRIBER_NAME = new KeywordImpl(Keyword.TYPE_SUBSCRIBER, Keyword.ID_SUBSCRIBER_NAME);
    public static final Keyword FROM_EMAIL = new KeywordImpl(Keyword.TYPE_SENDER, Keyword.ID_SENDER_EMAIL);
    public static final Keyword FROM_NAME = new KeywordImpl(Keyword.TYPE_SENDER, Keyword.ID_SENDER_NAME);

    /**
     * Instances are created only inside this class. Equality compares ids ignoring case, while the
     * hash comes from the text of both id and type.
     */
    private static class KeywordImpl implements Keyword {
        private final Integer type;
        private final String id;
        private final String pattern;

        private KeywordImpl(Integer type, String id) {
            this.type = type;
            this.id = id;
            // Puts a backslash before the first and the last character of the id, so an id abc
            // gives the pattern \ab\c; an empty id makes substring throw.
            pattern =  "\\" + id.substring(0,id.length()-1) + "\\" + id.substring(id.length()-1);
        }

        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(!(obj instanceof Keyword)) {
                return false;
            }
            return id.equalsIgnoreCase(((Keyword)obj).getId());
        }

        /**
         * Caches the hash, with -1 meaning not yet computed.
         */
        private int hashCode = -1;
        public int hashCode() {
            if(hashCode == -1) {
                hashCode = toString().hashCode();
            }
            return hashCode;
        }

        public String toString() {
            return "{id=" + id + ";type=" + type + "}";
        }

        public String getId() {
            return id;
        }

        public Integer getType() {
            return type;
        }

        public String getPattern() {
            return pattern;
        }

    }

    static {
        list.add(SUBSCRIBER_EMAIL);
        list.add(SUBSCRIBER_NAME);
        list.add(FROM_EMAIL);
        list.add(FROM_NAME);
        // After wrapping, any attempt to change the list returned by getAll throws
        // UnsupportedOperationException.
        list = Collections.unmodifiableList(list);
    }

    /**
     * Matches ignoring case and throws IllegalArgumentException for any other id; a null id fails
     * with NullPointerException.
     */
    public static Keyword get(String _id) {
        if(_id.equalsIgnoreCase(SUBSCRIBER_EMAIL.getId())) return SUBSCRIBER_EMAIL;
        if(_id.equalsIgnoreCase(SUBSCRIBER_NAME.getId())) return SUBSCRIBER_NAME;
        if(_id.equalsIgnoreCase(FROM_EMAIL.getId())) return FROM_EMAIL;
        if(_id.equalsIgnoreCase(FROM_NAME.getId())) return FROM_NAME;

        throw new IllegalArgumentException("unknown keyword ID - " + _id);
    }

    public static List getAll() {
        return list;
    }

    private MessageKeywords() {

    }
}
