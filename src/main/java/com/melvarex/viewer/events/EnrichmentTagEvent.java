/*
 * Event carrying an enrichment's type and name strings, both fixed in the constructor and only
 * read back through getters.
 */
package com.melvarex.viewer.events;

public class EnrichmentTagEvent {

    private final String enrichmentType;
    private final String enrichmentName;

    public EnrichmentTagEvent(String type, String name) {
        this.enrichmentType = type;
        this.enrichmentName = name;
    }

    public String getEnrichmentName() {
        return enrichmentName;
    }

    public String getEnrichmentType() {
        return enrichmentType;
    }
}
