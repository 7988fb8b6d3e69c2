/*
 * Reads the document's "Pages" array. For each page entry with a non-null "Enrichments" array, it
 * builds a DocumentPage of parsed Enrichment objects and stores it in the shared ReaderDataHolder
 * at the page's zero-based index, so "Page": 3 lands at index 2. Page entries without enrichments
 * are skipped.
 */
package com.melvarex.viewer.utils;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrichmentJSONParser {

    public static void parseJson(JSONObject documentJSONRepresentation) {
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        try {
            JSONArray pagesArray = documentJSONRepresentation.getJSONArray("Pages");
            for (int i = 0; i < pagesArray.length(); i++) {
                JSONObject newPageObject = pagesArray.getJSONObject(i);
                if (newPageObject.has("Enrichments") && !newPageObject.isNull("Enrichments")) {
                    int pageIndex = newPageObject.getInt("Page") - 1; //we want the index not the page number
                    JSONArray pageEnrichments = newPageObject.getJSONArray("Enrichments");
                    DocumentPage newDocumentPage = new DocumentPage();
                    for (int j = 0; j < pageEnrichments.length(); j++) {
                        JSONObject enrichmentJSONRepresentation = pageEnrichments.getJSONObject(j);
                        Enrichment newEnrichment = new Enrichment();
                        // Each enrichment fills itself from its own JSON object, and the page
                        // keeps them in array order.
                        newEnrichment.fillObjectFromJSON(enrichmentJSONRepresentation);
                        newDocumentPage.addAnEnrichmentToList(newEnrichment);
                    }
                    readerDataHolder.addDocumentPageAtIndex(newDocumentPage, pageIndex);
                }

            }
        } catch (JSONException e) {
            // A malformed entry stops parsing at that point; pages stored before it stay in the
            // holder.
            e.printStackTrace();
        }
    }

}
