/*
 * Pairs a base URL with the protection algorithm parsed from its name at construction; an
 * unrecognised or null name yields ProtectionAlgoType.NONE, and both fields are fixed afterwards.
 */
package com.melvarex.model;

public class ProtectedUrl
{
    private final String baseURL;
    private final ProtectionAlgoType protectionAlgorithm;

    public ProtectedUrl(String baseURL, String protectionAlgorithmName)
    {
        this.baseURL = baseURL;
        this.protectionAlgorithm = ProtectionAlgoType.parseName(protectionAlgorithmName);
    }

    public String getBaseURL()
    {
        return baseURL;
    }

    public ProtectionAlgoType getProtectionAlgorithm()
    {
        return protectionAlgorithm;
    }
}
