package com.renlelia.qixin.pktextension;

/**
 * Pushed by the public-account service when the user's rights on an account changed:
 * {@code <jeEvent xmlns="http://ejiahe.com/eim/public"><competence/></jeEvent>}; the client takes
 * no action on it.
 */
public class PubliAccountCompetenceEvent extends PublicEvent {

    public static final String CHILD = "competence";

    @Override
    protected String childXML() {
        return "<" + CHILD + "/>";
    }
}
