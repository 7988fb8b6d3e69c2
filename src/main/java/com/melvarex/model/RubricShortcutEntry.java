/*
 * Overview entry holding rubric shortcuts as id-to-label pairs.
 */
package com.melvarex.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class RubricShortcutEntry extends OverviewEntry
{
    private final Map<String, String> shortcutsMap;

    public RubricShortcutEntry()
    {
        // LinkedHashMap keeps shortcuts in first-insertion order; adding an existing id replaces
        // its label without moving it.
        shortcutsMap = new LinkedHashMap<>();
    }

    public void addShortcut(String shortcutId, String label)
    {
        shortcutsMap.put(shortcutId, label);
    }

    public Map<String, String> getAllShortcuts()
    {
        return shortcutsMap;
    }
}
