/*
 * Marker event with no fields, so only its class carries meaning.
 */
package com.melvarex.viewer.events;

public class HideEnrichmentEvent {}
