/*
 * Has no fields, so an instance carries only its class.
 */
package com.melvarex.events;

public class ContentIdListLoadedEvent {
}
