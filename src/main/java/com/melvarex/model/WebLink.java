/*
 * Plain holder for a labelled link: its action, icon URL and protection algorithm.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;

public class WebLink
{
    public UIAction action;
    public String label;
    public String iconURL;
    public ProtectionAlgoType protectionAlgoType;
}
