/*
 * Holds the fixed settings for a web dialog: a title, inline HTML or a protected URL resolver, an
 * optional URL to share, and whether unlock-content events are handled elsewhere. Values are set
 * on the chained Builder and copied once into final fields by build(). Anything not set stays
 * null, or false for the flag.
 */
package com.melvarex.controllers;

import com.melvarex.helpers.ProtectedURLHelper;

/**
 * Contains parameters used to configure WebFragment
 */
public class WebFragmentParams
{
  private final String title;
  private final String htmlData;
  private final String sharedURL;
  private final boolean unlockContentEventHandled;
  private final ProtectedURLHelper.ProtectedURLResolver protectedURLResolver;

  /**
   * Copies every builder field, so changing the builder afterwards does not alter params already
   * built. Each build() call makes a new instance from the builder's current values.
   */
  public WebFragmentParams(Builder builder)
  {
    title = builder.title;
    htmlData = builder.htmlData;
    sharedURL = builder.sharedURL;
    unlockContentEventHandled = builder.unlockContentEventHandled;
    protectedURLResolver = builder.protectedURLResolver;
  }

  public String getTitle()
  {
    return title;
  }

  public String getHtmlData()
  {
    return htmlData;
  }

  public String getSharedURL()
  {
    return sharedURL;
  }

  public boolean isUnlockContentEventHandled()
  {
    return unlockContentEventHandled;
  }

  public ProtectedURLHelper.ProtectedURLResolver getProtectedURLResolver()
  {
    return protectedURLResolver;
  }

  public static class Builder
  {
    private String title;
    private String htmlData;
    private String sharedURL;
    private boolean unlockContentEventHandled;
    private ProtectedURLHelper.ProtectedURLResolver protectedURLResolver;

    /**
     * Each with method returns the same builder so calls can chain, and a later call for the same
     * field overwrites the earlier value.
     */
    public Builder withTitle(String title)
    {
      this.title = title;
      return this;
    }

    public Builder withHtmlData(String htmlData)
    {
      this.htmlData = htmlData;
      return this;
    }

    public Builder withSharedURL(String sharedURL)
    {
      this.sharedURL = sharedURL;
      return this;
    }

    public Builder withUnlockContentEventHandled(boolean unlockContentEventHandled)
    {
      this.unlockContentEventHandled = unlockContentEventHandled;
      return this;
    }

    public Builder withProtectedURLResolver(ProtectedURLHelper.ProtectedURLResolver protectedURLResolver)
    {
      this.protectedURLResolver = protectedURLResolver;
      return this;
    }

    public WebFragmentParams build()
    {
      return new WebFragmentParams(this);
    }
  }
}
