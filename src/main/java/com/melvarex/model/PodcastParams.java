/*
 * Holds the fixed details of one podcast episode plus a changeable playback speed. Instances come
 * only from newBuilder(): the Builder collects the five text fields through chained setters, and
 * build() copies them into a fresh object, so later builder changes do not reach objects already
 * built. The speed is not part of the builder; every built object starts at NORMAL and changes
 * afterwards only through setAudioSpeed.
 */
package com.melvarex.model;

public class PodcastParams
{
    private String id;
    private String title;
    private String subtitle;
    private String audioURL;
    private String imageUrl;

    public enum AudioSpeed
    {
        NORMAL, MEDIUM, FAST;

        /**
         * values() returns a new array on each call, so the constants are cached once here for
         * next().
         */
        private static final AudioSpeed[] values = values();

        /**
         * Cycles through the speeds in declaration order and wraps around: FAST has ordinal 2, and
         * (2 + 1) % 3 = 0, so it returns NORMAL.
         */
        public AudioSpeed next()
        {
            return values[(this.ordinal() + 1) % values.length];
        }
    }

    private AudioSpeed audioSpeed = AudioSpeed.NORMAL;

    private PodcastParams()
    {

    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getAudioURL()
    {
        return audioURL;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public AudioSpeed getAudioSpeed()
    {
        return audioSpeed;
    }

    public void setAudioSpeed(AudioSpeed audioSpeed)
    {
        this.audioSpeed = audioSpeed;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public final static class Builder
    {

        private String id;
        private String title;
        private String subtitle;
        private String audioURL;
        private String imageUrl;

        private Builder()
        {
        }

        public Builder setId(String id)
        {
            this.id = id;
            return this;
        }

        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle)
        {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setAudioURL(String audioURL)
        {
            this.audioURL = audioURL;
            return this;
        }

        public Builder setImageUrl(String imageUrl)
        {
            this.imageUrl = imageUrl;
            return this;
        }

        public PodcastParams build()
        {
            PodcastParams podcastParams = new PodcastParams();
            podcastParams.id = id;
            podcastParams.title = title;
            podcastParams.subtitle = subtitle;
            podcastParams.audioURL = audioURL;
            podcastParams.imageUrl = imageUrl;
            return podcastParams;
        }
    }
}
