/*
 * Keeps an in-memory list of items for one RSS feed, filled first from an encrypted cached copy
 * and then from the network. loadRssFeed reads and parses the cache in a task run by
 * Utils.executeTask, swaps the list on the main looper, then starts a Volley request. The response
 * is hashed against the cached text, and only a changed body is saved, parsed and swapped in. Each
 * network outcome, and a cache that differs from memory, posts a RssFeedLoadedEvent through
 * EventBus. The operationInProgress flag spans the whole chain, redirect hops included, so
 * overlapping loads are dropped.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.os.HandlerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.InputStreamRequest;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RssFeedHelper extends ContextWrapper {

    /**
     * The %s is filled with the md5 of the feed URL, so each feed URL gets its own cache file.
     */
    private static final String RSS_DUMP_FILE_FORMAT = "rss_dump_file_%s";

    /**
     * Handed out as the same instance by getRssArticleList. In this class it is only cleared and
     * refilled inside posts to the main looper.
     */
    private final List<RssFeedItem> rssFeedItemList;

    /**
     * Set when a load starts and cleared only when a response arrives or a non-redirect error
     * occurs. It stays set across redirect hops.
     */
    private boolean operationInProgress;
    /**
     * End tags with this name add their text to the item's tag list. While it is null,
     * String.equalsIgnoreCase returns false, so no tags are collected.
     */
    private String rssTagName;

    public RssFeedHelper(Context base) {
        super(base);

        rssFeedItemList = new ArrayList<>();
    }

    public void setRssTagName(String rssTagName) {
        this.rssTagName = rssTagName;
    }

    /**
     * Returns the live list, so callers see later swaps without calling again.
     */
    public List<RssFeedItem> getRssArticleList() {
        return rssFeedItemList;
    }

    public void loadRssFeed(final String feedUrl) {
        // A call made while a load is running returns at once and posts no event.
        if (operationInProgress)
            return;

        operationInProgress = true;

        final String feedTitle = getFeedDumpFileTitle(feedUrl);

        Utils.executeTask(() -> {
            String dumpedRssFeed = GenericFileUtils.readEncryptedFileFromExternalStorage(AppParameters.OFFLINE_FILES_PATH, feedTitle);

            List<RssFeedItem> rssFeedItems = new ArrayList<>();

            // A missing or empty cache leaves rssFeedItems empty, and the parse is skipped.
            if (!Utils.isEmptyString(dumpedRssFeed)) {
                rssFeedItems.addAll(parseRssFeed(dumpedRssFeed.getBytes()));
            }

            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                // Lists are compared element by element with equals, so reloading an unchanged
                // cache posts no event and keeps the current items.
                if (!rssFeedItemList.equals(rssFeedItems)) {
                    if (!rssFeedItemList.isEmpty())
                        rssFeedItemList.clear();

                    rssFeedItemList.addAll(rssFeedItems);

                    EventBus.getDefault().post(new RssFeedLoadedEvent(feedUrl, true, false));
                }

                // The raw cached text goes along so the network body can be compared with it. The
                // request is only launched after the cache step.
                launchRssRequest(feedUrl, dumpedRssFeed);
            });
        });
    }

    private String getFeedDumpFileTitle(String feedUrl) {
        return String.format(RSS_DUMP_FILE_FORMAT, Utils.md5(feedUrl));
    }

    private void launchRssRequest(final String feedUrl, final String feedDataToCompare) {
        launchRssRequest(feedUrl, feedUrl, feedDataToCompare);
    }

    /**
     * feedUrl names the cache file, the event and the request tag. requestUrl is what is actually
     * fetched, and it differs from feedUrl after a redirect.
     */
    private void launchRssRequest(final String feedUrl, final String requestUrl, final String feedDataToCompare) {
        final String feedTitle = getFeedDumpFileTitle(feedUrl);

        final InputStreamRequest request = new InputStreamRequest(requestUrl, response -> Utils.executeTask(() -> {
            // The bytes are decoded with the platform default charset, the same way this string is
            // later saved as the cached text.
            String feedData = new String(response);

            // The flag is cleared before saving and parsing finish, so a new load can start while
            // this response is still being handled.
            operationInProgress = false;

            // Equal hashes mean the body matches the cache. The list is left as is, and an event
            // is posted with both flags false.
            if (TextUtils.equals(Utils.sha1(feedDataToCompare), Utils.sha1(feedData))) {
                EventBus.getDefault().post(new RssFeedLoadedEvent(feedUrl, false, false));
            } else {
                // Saving the raw text lets the next load show it before the network answers.
                GenericFileUtils.saveEncryptedDataInExternalStorage(AppParameters.OFFLINE_FILES_PATH, feedTitle, feedData);

                // Parses the original bytes rather than the decoded string.
                final List<RssFeedItem> parsedItems = parseRssFeed(response);

                HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> {
                    if (!rssFeedItemList.isEmpty())
                        rssFeedItemList.clear();

                    rssFeedItemList.addAll(parsedItems);
                    EventBus.getDefault().post(new RssFeedLoadedEvent(feedUrl, false, true));
                });
            }
        }), error -> {
            NetworkResponse networkResponse = error.networkResponse;

            // Only 301 and 302 are followed. Any other error, or a missing response, falls to the
            // failure branch.
            if (networkResponse != null && (networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM || networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
                /*
                 * In case of temporary/permanent redirection we need to perform a new request
                 */
                String newRightLocation = networkResponse.headers.get("Location");

                // Recurses with the same feedUrl and cached text, so cache naming, tagging and
                // comparison stay tied to the original URL.
                launchRssRequest(feedUrl, newRightLocation, feedDataToCompare);
            } else {
                // On failure the list keeps whatever the cache step put in it.
                operationInProgress = false;
                EventBus.getDefault().post(new RssFeedLoadedEvent(feedUrl, false, false));
            }
        });

        // Ten-second timeout, one retry and a backoff multiplier of 1.0, so the retry uses the
        // same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // Every hop of a redirect chain carries the original feed URL as its tag.
        request.setTag(feedUrl);
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(request);
    }


    /**
     * IO and XML errors are reported and turn into an empty list. A changed but unparsable
     * response therefore empties the shown list.
     */
    private List<RssFeedItem> parseRssFeed(byte[] feedData) {
        try (InputStream input = new ByteArrayInputStream(feedData)) {
            return parseFeed(input);
        } catch (IOException | XmlPullParserException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);

            return new ArrayList<>();
        }
    }

    /**
     * Parses in one pass. Each field keeps the text of the latest matching end tag until a closing
     * item tag turns them into a RssFeedItem and resets them.
     */
    public List<RssFeedItem> parseFeed(InputStream inputStream) throws XmlPullParserException, IOException {
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();

        parserFactory.setNamespaceAware(false);
        // A null encoding leaves encoding detection to the parser.
        parser.setInput(inputStream, null);

        List<RssFeedItem> feedItemsList = new ArrayList<>();
        List<String> tagsList = new ArrayList<>();

        // True between an image start tag and its end tag. Inside, title and link are ignored and
        // url fills imgLink.
        boolean isIntoMediaImage = false;

        String text = "", guid = "", type = "", title = "", subtitle = "", author = "", authorDescription = "", description = "", commentsUrl = "", imgLink = "", linkImg = "", linkFree = "", linkPaid = "", mediaUrl = "", duration = "", accessPermission = "";
        long publicationDate = 0L;
        int eventType = parser.getEventType();
        int comments = 0;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName is only used in the START_TAG and END_TAG branches, where it names the
            // element.
            final String tagName = parser.getName();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (tagName.equalsIgnoreCase("image"))
                        isIntoMediaImage = true;
                    break;

                case XmlPullParser.TEXT:
                    // Only the latest text event is kept. It is reset after every end tag, so an
                    // empty element yields "" instead of the previous element's text.
                    text = parser.getText();
                    break;

                case XmlPullParser.END_TAG:
                    // The checks run in order, so a name matching an earlier branch never reaches
                    // a later one. For example, if rssTagName were "title", titles would go to the
                    // tag list.
                    if (tagName.equalsIgnoreCase("guid"))
                        guid = text.trim();
                    else if (tagName.equalsIgnoreCase("type"))
                        type = text.trim();
                    else if (tagName.equalsIgnoreCase(rssTagName))
                        tagsList.add(text.trim());
                    else if (tagName.equalsIgnoreCase("title")) {
                        if (!isIntoMediaImage)
                            title = text.trim();
                    } else if (tagName.equalsIgnoreCase("subtitle"))
                        subtitle = text.trim();
                    else if (tagName.equalsIgnoreCase("author"))
                        author = text.trim();
                    else if (tagName.equalsIgnoreCase("authorDescription"))
                        authorDescription = text.trim();
                    else if (tagName.equalsIgnoreCase("link")) {
                        if (!isIntoMediaImage)
                            linkImg = text.trim();
                    } else if (tagName.equalsIgnoreCase("link_free"))
                        linkFree = text.trim();
                    else if (tagName.equalsIgnoreCase("link_paid"))
                        linkPaid = text.trim();
                    else if (tagName.equalsIgnoreCase("description"))
                        description = text.trim();
                    else if (tagName.equalsIgnoreCase("commentsCount"))
                        comments = Integer.parseInt("0" + text.trim());
                    else if (tagName.equalsIgnoreCase("comments"))
                        commentsUrl = text.trim();
                    else if (tagName.equalsIgnoreCase("accessPermission")) {
                        accessPermission = text.trim();
                    } else if (tagName.equalsIgnoreCase("duration")) {
                        duration = text.trim();
                    } else if (tagName.equalsIgnoreCase("pubDate")) {
                        publicationDate = convertRssDateToTimestamp(text.trim());
                    } else if (isIntoMediaImage && tagName.equalsIgnoreCase("url")) {
                        imgLink = text.trim();
                    } else if (tagName.equalsIgnoreCase("image")) {
                        isIntoMediaImage = false;
                    } else if (tagName.equalsIgnoreCase("enclosure")) {
                        // The enclosure's type and url are read from its attributes. A type
                        // containing "image" sets imgLink, possibly replacing one from an image
                        // block, and "audio" sets mediaUrl. Other or missing types are ignored.
                        String enclosureType = parser.getAttributeValue("", "type");
                        String url = parser.getAttributeValue("", "url");

                        if (!Utils.isEmptyString(enclosureType)) {
                            enclosureType = enclosureType.trim();
                            if (enclosureType.contains("image")) {
                                imgLink = url.trim();
                            } else if (enclosureType.contains("audio")) {
                                mediaUrl = url.trim();
                            }
                        }
                    } else if (tagName.equalsIgnoreCase("item")) {
                        // The item is built from the fields gathered since the previous closing
                        // item tag.
                        RssFeedItem item = new RssFeedItem(guid);
                        item.rssFeedItemType = RssFeedItem.FeedItemType.fromString(type);
                        item.getTagsList().addAll(tagsList);
                        item.title = title;
                        item.subtitle = subtitle;
                        item.author = author;
                        item.authorDescription = authorDescription;
                        item.description = description;
                        item.commentsCount = comments;
                        item.commentsURL = commentsUrl;
                        item.imageLink = imgLink;
                        item.publishedOn = publicationDate;
                        item.articleLink = linkImg;
                        item.articleFreeLink = linkFree;
                        item.articlePaidLink = linkPaid;
                        item.mediaUrl = mediaUrl;
                        item.duration = Utils.hourStringToMilliSeconds(duration);
                        item.accessPermission = RssFeedItem.AccessPermission.fromString(accessPermission);

                        feedItemsList.add(item);

                        // And reset !
                        tagsList.clear();
                        // All fields are reset so the next item never inherits values from this
                        // one. isIntoMediaImage is not reset here.
                        guid = title = subtitle = author = authorDescription = description = commentsUrl = imgLink = linkImg = type = linkFree = linkPaid = mediaUrl = duration = accessPermission = "";
                        publicationDate = 0;
                        comments = 0;
                    }

                    text = "";
                    break;
                default:
                    break;
            }

            eventType = parser.next();
        }

        inputStream.close();

        return feedItemsList;
    }

    /**
     * Method that converts RSS date to ts
     *
     * @param dateAsString Date which be formated has <strong>received/not formated</strong>
     * @return The equivalent ts of the date receive in parameter
     */
    private long convertRssDateToTimestamp(String dateAsString) {
        // First tries the day-name form with a numeric zone offset. The kk pattern reads hours 1
        // to 24, and Locale.US keeps day and month names English.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US);
        // If both patterns fail, the current time is returned.
        Date date = new Date();

        try {
            date = format.parse(dateAsString);
        } catch (ParseException e) {
            Log.d("RSS Date Format ERROR", e.getMessage());

            // Falls back to a dash-separated date with a literal T before the time.
            format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SS:SS", Locale.US);

            try {
                date = format.parse(dateAsString);
            } catch (ParseException e2) {
                Log.d("RSS Date Format ERROR", e2.getMessage());
            }
        }

        // The Calendar round trip returns the same milliseconds as date.getTime().
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar.getTimeInMillis();
    }
}
