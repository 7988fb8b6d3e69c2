/*
 * Keeps one page's enrichments in insertion order; getEnrichmentList hands out the list itself, so
 * changes made through it alter the page.
 */
package com.melvarex.viewer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * DocumentPage represents a page
 */

public class DocumentPage {

    private final List<Enrichment> enrichmentList;

    public DocumentPage() {
        enrichmentList = new ArrayList<>();
    }

    public void addAnEnrichmentToList(Enrichment enrichment) {
        enrichmentList.add(enrichment);
    }

    public List<Enrichment> getEnrichmentList() {
        return enrichmentList;
    }
}
