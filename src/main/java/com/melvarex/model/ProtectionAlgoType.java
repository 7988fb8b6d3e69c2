/*
 * Maps protection algorithm names found in data to enum constants and back. parseName and toString
 * are inverses: each named constant round-trips through its string, and NONE prints as an empty
 * string, which parseName turns back into NONE.
 */
package com.melvarex.model;

import android.text.TextUtils;

public enum ProtectionAlgoType
{
    MC_1, MC_2, CAUSEUR, FRONT_POPULAIRE, CAUSEUR_FR, TRANSITIONS_ENERGIES, NONE;

    /**
     * Matching is exact and case-sensitive; any other string, including null, returns NONE rather
     * than failing.
     */
    public static ProtectionAlgoType parseName(String name)
    {
        if (TextUtils.equals(name, "MC_V1"))
            return MC_1;
        else if (TextUtils.equals(name, "MC_V2"))
            return MC_2;
        else if (TextUtils.equals(name, "CAUSEUR"))
            return CAUSEUR;
        else if (TextUtils.equals(name, "FRONTPOPULAIRE"))
            return FRONT_POPULAIRE;
        else if (TextUtils.equals(name, "CAUSEURFR"))
            return CAUSEUR_FR;
        else if (TextUtils.equals(name, "TRANSITIONSENERGIES"))
            return TRANSITIONS_ENERGIES;

        return NONE;
    }

    /**
     * Enum.valueOf still works on the constant names, not these strings, so parseName is the way
     * to read them back.
     */
    @Override
    public String toString()
    {
        switch (this)
        {
            case MC_1:
                return "MC_V1";
            case MC_2:
                return "MC_V2";
            case CAUSEUR:
                return "CAUSEUR";
            case FRONT_POPULAIRE:
                return "FRONTPOPULAIRE";
            case CAUSEUR_FR:
                return "CAUSEURFR";
            case TRANSITIONS_ENERGIES:
                return "TRANSITIONSENERGIES";
            default:
                return "";
        }
    }
}
