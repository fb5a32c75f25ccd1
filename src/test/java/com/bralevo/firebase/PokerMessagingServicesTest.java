/*
 * Robolectric tests for PokerMessagingServices. onNewToken must pass a new token to each push
 * provider switched on in configuration. onMessageReceived must turn Emarsys, EZ push and
 * Salesforce data messages into a single notification with the right title, text, channel, colour
 * and style. Its tap intent must reopen PokerActivity with a notification id and deep link.
 * Messages meant for Adjust or Batch must show nothing. Messages are built from a Bundle, and
 * results are read from the notification manager's shadow and from NativeCalls.
 */
package com.bralevo.firebase;

import static com.bralevo.TestSupport.config;
import static com.bralevo.TestSupport.idle;
import static com.bralevo.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.bralevo.NativeCalls;
import com.bralevo.PokerActivity;
import com.bralevo.R;
import com.bralevo.ShadowScreenUtils;
import com.bralevo.xmlParser.JavaXMLParser;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenUtils.class)
public class PokerMessagingServicesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String COLOUR = "mobile.ui.color.notification.icon=#FF336699";
    private PokerMessagingServices service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        NativeCalls.clear();
        // setupService creates the service and runs onCreate. The notification manager is taken
        // from the service, so assertions see exactly what it posts.
        service = Robolectric.setupService(PokerMessagingServices.class);
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        // Every message carries a from field, and the remaining alternate arguments become string
        // data entries. Keys starting with gcm.notification. are expected to be read as the
        // notification part.
        bundle.putString("from", "sender-1");
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private Notification receive(RemoteMessage message) {
        service.onMessageReceived(message);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Exactly one notification must have been posted. Tests that receive more than once read
        // the manager themselves, as channelImportanceFollowsTheChannelId does.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    private static Intent tapIntent(Notification notification) {
        // The intent saved in the content PendingIntent is what a tap would deliver.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private String imageUrl() throws Exception {
        // Writes an 8x8 fully transparent PNG into the temporary folder and returns its file URI,
        // so the image loads without network access.
        File png = folder.newFile("image.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        return png.toURI().toString();
    }

    @Test
    public void newTokenReachesEachProviderThatIsOn() {
        // The activity is started and idled first. The token path is checked with three providers
        // on, then with the configuration set to emarsys.on=false alone, where no provider may
        // receive the token.
        Robolectric.buildActivity(PokerActivity.class).setup();
        idle();
        config("emarsys.on=true", "mobile.salesforce.push.on=true", "mobile.adjust.on=true");
        service.onNewToken("token-on");
        assertTrue(logged("Emarsys", "setPushToken: token-on"));
        assertTrue(logged("SFMCSdk", "setPushToken: token-on"));
        assertTrue(logged("Adjust", "setPushToken: token-on"));

        config("emarsys.on=false");
        service.onNewToken("token-off");
        assertFalse(logged("Emarsys", "token-off") || logged("SFMCSdk", "token-off") || logged("Adjust", "token-off"));
    }

    @Test
    public void emarsysMessageShowsWithDeepLinkAndBigPicture() throws Exception {
        config(COLOUR);
        // For an Emarsys message, title and body give the text, channel_id 99 yields a channel of
        // importance 3, and image_url gives BigPictureStyle. The url in ems default_action payload
        // becomes sDeepLink, with the fixed id emarsysNotificationID.
        Notification shown = receive(message("ems_msg", "true", "title", "Table open", "body", "Join now",
                "channel_id", "99", "image_url", imageUrl(),
                "ems", "{\"default_action\":{\"payload\":{\"url\":\"poker://lobby\"}}}"));
        assertEquals("Table open", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Join now", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("99", shown.getChannelId());
        assertEquals(3, notifications.getNotificationChannel("99").getImportance());
        // The colour comes from the COLOUR setting, read as #AARRGGBB.
        assertEquals(Color.parseColor("#FF336699"), shown.color);
        assertEquals(R.drawable.ic_notification, shown.getSmallIcon().getResId());
        assertEquals("android.app.Notification$BigPictureStyle", shown.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent tap = tapIntent(shown);
        assertEquals(PokerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("emarsysNotificationID", tap.getStringExtra("sNotificationID"));
        assertEquals("poker://lobby", tap.getStringExtra("sDeepLink"));
    }

    @Test
    public void malformedEmarsysPayloadStillShowsWithoutDeepLink() {
        config();
        // Unparsable ems JSON and a missing image file must still post a notification. It falls
        // back to BigTextStyle, has no deep link, and uses the pokerDefault channel at importance
        // 4.
        Notification shown = receive(message("ems_msg", "true", "title", "T", "body", "B", "ems", "{not json",
                "image_url", "file:/missing/image.png"));
        assertNull(tapIntent(shown).getStringExtra("sDeepLink"));
        assertEquals("android.app.Notification$BigTextStyle", shown.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("pokerDefault", shown.getChannelId());
        assertEquals(4, notifications.getNotificationChannel("pokerDefault").getImportance());
    }

    @Test
    public void ezPushMessageCarriesItsIdAndDeepLink() {
        config();
        // An applicationId key marks EZ push. android_header and message give title and text, nid
        // gives the notification id, and deeplink gives the link.
        Notification shown = receive(message("applicationId", "app-1", "android_header", "Header", "message", "Text",
                "nid", "n-42", "deeplink", "poker://cashier"));
        assertEquals("Header", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("n-42", tapIntent(shown).getStringExtra("sNotificationID"));
        assertEquals("poker://cashier", tapIntent(shown).getStringExtra("sDeepLink"));
    }

    @Test
    public void salesforceMessageUsesTitleAndAlert() {
        config();
        // _sid SFMC marks a Salesforce message. title and alert give the text, and the media URL
        // points at no file, yet the message still shows.
        Notification shown = receive(message("_sid", "SFMC", "title", "SF title", "alert", "SF alert", "_mediaUrl", "file:/none.png"));
        assertEquals("SF title", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("SF alert", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void notificationPartOverridesTitleBodyAndChannel() {
        config();
        // When both data and notification fields are present, the notification title, body and
        // channel id win. Channel 97 gets importance 1.
        Notification shown = receive(message("_sid", "SFMC", "title", "data", "alert", "data",
                "gcm.notification.title", "N title", "gcm.notification.body", "N body",
                "gcm.notification.android_channel_id", "97"));
        assertEquals("N title", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("N body", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, notifications.getNotificationChannel("97").getImportance());
    }

    @Test
    public void channelImportanceFollowsTheChannelId() {
        config();
        // Each pair is a channel id and its expected importance: 100 gives 4, 98 gives 2, and an
        // unlisted id such as other gives 4.
        String[][] channels = {{"100", "4"}, {"98", "2"}, {"other", "4"}};
        for (String[] channel : channels) {
            service.onMessageReceived(message("_sid", "SFMC", "title", "t", "gcm.notification.android_channel_id", channel[0]));
            assertEquals(Integer.parseInt(channel[1]), notifications.getNotificationChannel(channel[0]).getImportance());
        }
    }

    @Test
    public void messagesLeftToOthersShowNothing() {
        config("mobile.adjust.on=true");
        // With Adjust on, an adjust_purpose message is left to Adjust. With Batch on, a message
        // with no provider marker is left to Batch. Neither may post anything.
        service.onMessageReceived(message("adjust_purpose", "uninstall detection"));
        config("mobile.batch.push.on=true");
        service.onMessageReceived(message("title", "batch", "gcm.notification.title", "batch"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Batch being on must not swallow a Salesforce message once Salesforce push is on too.
        // receive then finds exactly one notification.
        config("mobile.batch.push.on=true", "mobile.salesforce.push.on=true");
        receive(message("_sid", "SFMC", "title", "shown"));
    }

    @Test
    public void configIsLoadedWhenTheServiceStartsFirst() throws Exception {
        // m_root is cleared by reflection before any message arrives. Receiving must then leave
        // GetXMLInitialized true and colour the notification #1B5E20, so the service loads
        // configuration itself.
        Field root = JavaXMLParser.class.getDeclaredField("m_root");
        root.setAccessible(true);
        root.set(JavaXMLParser.getInstance(), null);
        Notification shown = receive(message("_sid", "SFMC", "title", "t"));
        assertTrue(JavaXMLParser.getInstance().GetXMLInitialized());
        assertEquals(Color.parseColor("#1B5E20"), shown.color);
    }

    @Test
    public void tapOpensPokerActivityWithIdAndDeepLink() {
        config();
        // Two EZ messages titled 1 and 2 post two notifications. The activity is launched from the
        // second one's tap intent and then given the first through newIntent, so pushClicked must
        // be reported for both, in that order.
        for (String table : new String[]{"1", "2"}) {
            service.onMessageReceived(message("applicationId", "a", "android_header", table, "nid", "ez-" + table, "deeplink", "bralevo://table/" + table));
        }
        Robolectric.buildActivity(PokerActivity.class, tapOn("2")).setup().newIntent(tapOn("1"));
        assertEquals(List.of("pushClicked ez-2 bralevo://table/2", "pushClicked ez-1 bralevo://table/1"),
                NativeCalls.all().stream().filter(call -> call.startsWith("pushClicked")).toList());
    }

    /**
     * Finds the posted notification whose title matches and returns its tap intent. contentEquals
     * compares the String with the CharSequence title, and an unknown title fails the test.
     */
    private Intent tapOn(String title) {
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            if (title.contentEquals(shown.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                return tapIntent(shown);
            }
        }
        throw new AssertionError(title);
    }
}
