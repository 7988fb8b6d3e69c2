package com.melvarex.model;

import com.melvarex.actions.UIAction;

public class InfoEntry extends OverviewEntry {
    public String description;
    public String buttonTitle;
    public String backgroundURL;
    public UIAction action;
}
