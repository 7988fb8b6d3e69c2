/*
 * Overview entry type that adds no fields or behaviour of its own.
 */
package com.melvarex.model;

public class SubscriptionHighlightEntry extends OverviewEntry
{
}
