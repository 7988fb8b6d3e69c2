/*
 * Carries the content id given to the constructor.
 */
package com.melvarex.events;

public class PurchaseIssueEvent {

    private final String contentId;

    public PurchaseIssueEvent(String id) {
        contentId = id;
    }

    public String getContentId() {
        return contentId;
    }

}
